/*
 * Runs the whole of a Nokia full-screen driving game: a splash image, a rotating menu carousel, a
 * scrolling high-score list, a scrolling help text, and the race itself. Each of those five
 * screens loops on its own thread, and the single run() method picks the loop by comparing the
 * current thread with the stored thread fields; setting a field to null ends its loop after the
 * current pass. Key events are folded into the keyState bitmask and handed to handleKeyState,
 * which drives both menu navigation and steering. During play, gameLoop calls updateGame once per
 * frame, which moves the car, scrolls three stacked road strips, spawns and collides road objects
 * and draws into backBuffer, and paint copies the result to the screen. loadGame must run before
 * the first level, because it loads the road tables, sprites and collision bitmaps that startLevel
 * and updateGame index.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    /* ---------------------------------------------------------------------- */
    /* Core rendering resources                                               */
    /* ---------------------------------------------------------------------- */
    Image buffer = null;               // Off-screen buffer for the current frame
    /**
     * Set by attachHost; settings, images, texts, the screen number and the sound, vibration and
     * backlight flags are all read through it, so it must be set before any loop thread starts.
     */
    public GameMidlet host;            // The owning MIDlet
    /**
     * Indexed by the value addLayer returns; each element is a Vector of AnimSprite that drawLayer
     * paints in insertion order, so later sprites end up on top.
     */
    Vector layers = new Vector();      // List of drawable layers (each layer is a Vector)
    Vector currentLayer;               // Most recently created layer
    /**
     * playSound appends to soundIds and soundChannels together, and a cached id's position in
     * soundIds is then used to read soundChannels and sounds.
     */
    Vector sounds = new Vector();      // Cached sound objects
    Vector soundIds = new Vector();    // IDs that correspond to cached sounds
    Vector soundChannels = new Vector(); // Channel types associated with cached sounds

    /* ---------------------------------------------------------------------- */
    /* Threads and timing                                                    */
    /* ---------------------------------------------------------------------- */
    public Thread gameThread = null;   // Dedicated render/update thread
    /**
     * Set to 1000 / fps by setFrameDelay, so loadGame's setFrameDelay(10) gives 100 ms; gameLoop
     * sleeps only the part of it that the frame did not use.
     */
    int frameDelay = 0;                // Millisecond delay between frames (derived from FPS)
    /**
     * When true, keyPressed maps the arrow and fire game actions to the BIT_ALT_* bits instead of
     * the keypad digit bits 4, 6, 2, 8 and 5.
     */
    boolean altKeyMode = false;        // Flag indicating an alternate key set is active

    /* ---------------------------------------------------------------------- */
    /* Bitmasks and helper constants                                          */
    /* ---------------------------------------------------------------------- */
    public byte[] sineTable;         // Pre-computed sine wave for effects
    /**
     * Each key owns one bit, so several held keys combine in the long keyState; handleKeyState
     * compares the whole mask for equality, so two keys held together match none of its steering
     * cases.
     */
    public static final int BIT_NUM0 = 1;
    public static final int BIT_NUM1 = 2;
    public static final int BIT_NUM2 = 4;
    public static final int BIT_NUM3 = 8;
    public static final int BIT_NUM4 = 16;
    public static final int BIT_NUM5 = 32;
    public static final int BIT_NUM6 = 64;
    public static final int BIT_NUM7 = 128;
    public static final int BIT_NUM8 = 256;
    public static final int BIT_NUM9 = 512;
    public static final int BIT_STAR = 1024;
    public static final int BIT_POUND = 2048;
    public static final int FLAG_4096 = 4096;
    public static final int FLAG_8192 = 8192;
    public static final int BIT_EXTRA0 = 16384;
    public static final int BIT_EXTRA1 = 32768;
    public static final int FLAG_65536 = 65536;
    public static final int FLAG_131072 = 131072;
    public static final int FLAG_262144 = 262144;
    public static final int FLAG_524288 = 0x80000;
    public static final int FLAG_1048576 = 0x100000;
    public static final int FLAG_2097152 = 0x200000;
    public static final int BIT_ALT_LEFT = 0x400000;
    public static final int BIT_ALT_RIGHT = 0x800000;
    public static final int BIT_ALT_UP = 0x1000000;
    public static final int BIT_ALT_DOWN = 0x2000000;
    public static final int BIT_ALT_FIRE = 0x4000000;
    public static final int MODE_2 = 2;
    /**
     * Filled by initAssets from settings 5000 and 5001 minus 65536; keyPressed compares raw key
     * codes with them only after every keypad code has failed to match.
     */
    int[] extraKeys = new int[2];      // Platform-specific extra keys (e.g., soft keys)

    /**
     * Bits use the BIT_* constants: keypad digits 0-9 map to BIT_NUM0..BIT_NUM9, star and pound to
     * BIT_STAR/BIT_POUND, the extra keys to BIT_EXTRA0/BIT_EXTRA1, and game actions in alt mode
     * to the BIT_ALT_* bits.
     */
    protected long keyState; // holding current keys pressed
    public static final int CONST_7 = 7;
    public static final int CONST_20 = 20;

    /* ---------------------------------------------------------------------- */
    /* Menu threads and carousel state                                        */
    /* ---------------------------------------------------------------------- */
    Thread menuThread = null;          // Thread for running the menu/animation loop
    Thread scrollThread = null;        // Thread for high score scrolling
    Thread introThread = null;         // Thread for splash screen
    Thread textThread = null;          // Thread for rendering long text (help/instructions)

    /**
     * Percentage of the bottom loading bar that paintPhase draws on screen 1: the filled width is
     * getWidth() * menuProgress / 100.
     */
    int menuProgress = 0;              // Progress indicator used by loading bar
    /**
     * Wraps between 0 and itemCount - 1 in handleMenuInput and also indexes commands, so commands
     * needs at least itemCount entries.
     */
    int selectedIndex = 0;             // Currently selected item in the carousel
    /**
     * DIR_UP makes textLoop scroll back 8 pixels per tick and 6 scrolls forward; other values hold
     * the text still, and resetMove sets it to 0 on key release.
     */
    int scrollDir = 0;                 // Scroll direction on the text screen
    Image menuBackground = null;
    Image menuBackgroundStriped = null;
    Image frameImage = null;
    Command[] commands;
    Command selectedCommand;
    /**
     * Shared by menuLoop and scrollScores, each of which resets it to 0 before its loop.
     */
    long tickCount = 0;                // Frame counter for animations
    /**
     * Start of a carousel transition; menuLoop divides the time since then by 20, so a full move
     * takes ten 20 ms steps, or 200 ms.
     */
    long moveStartTime = -1;           // Timestamp used to time carousel transitions
    /**
     * 5 moves every item one spacing to the right and 2 moves them to the left; 0 means no
     * transition, and handleMenuInput ignores keys while it is non-zero.
     */
    int moveDir = 0;
    int itemCount;                     // Number of menu items currently in the carousel
    /**
     * The first key pressed on screen 1 only sets this to true, so the carousel and its label
     * appear without that key moving or selecting anything.
     */
    boolean menuVisible = false;
    Font smallFont;

    /* ---------------------------------------------------------------------- */
    /* Carousel items and positions                                           */
    /* ---------------------------------------------------------------------- */
    Vector items;
    /**
     * Snapshot of each item's x taken when a transition starts, so menuLoop interpolates from
     * fixed origins instead of adding up rounding errors frame by frame.
     */
    int[] startX;
    /**
     * Items that end a transition beyond leftLimit or rightLimit jump to the opposite limit, which
     * makes the carousel wrap around.
     */
    int leftLimit;
    int rightLimit;
    /**
     * Twice the width of an item image; buildLayout overwrites it for every item, so the last
     * loaded item's width decides it.
     */
    int itemSpacing;
    int firstItemIndex;
    /**
     * Layer that holds the menu items; menuLoop draws it into frameImage each tick.
     */
    int layerIndex;

    /* ---------------------------------------------------------------------- */
    /* Text / progress rendering helpers                                      */
    /* ---------------------------------------------------------------------- */
    int textColor = 0;
    /**
     * Background colour packed as 0xRRGGBB from settings 5006 to 5008 in buildLayout; textColor is
     * packed the same way from 5003 to 5005.
     */
    int bgColor = 0;
    /**
     * Computed from the canvas size when the object is created; 6 pixels are kept free for the
     * scrollbar on the right of the text screen.
     */
    int textMaxWidth = getWidth() - 6;
    /**
     * The text area starts at y 16, below the title bar, so 26 rows of the screen are outside it.
     */
    int textAreaHeight = getHeight() - 26;
    int lineWidth;
    int lineHeight;
    int textY = 2;
    /**
     * textPos, lineEnd, breakIdx and spaceIdx are the word-wrap cursors of prepareText; textLoop
     * reuses breakIdx as the index of the first visible line.
     */
    int textPos;
    int lineEnd;
    int breakIdx;
    int spaceIdx;
    /**
     * (lines + 1) * lineHeight - textAreaHeight; for example 20 lines of 12 pixels in a 150-pixel
     * area give (21 * 12) - 150 = 102 pixels of scrolling.
     */
    int maxScroll = 0;
    Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    String fullText;

    String remainingText;
    String lineText;  // Temp buffers used while wrapping strings
    String titleText;
    Vector lines; // the txt separate in lines
    /**
     * Kept between 0 and maxScroll by textLoop.
     */
    int scrollOffset = 0; // how many pixels scrolled off the top of the text

    // Direction constants used by the scroll engine
    static final int DIR_UP = 1;
    static final int DIR_TWO = 2;
    static final int DIR_FOUR = 4;
    static final int DIR_EIGHT = 8;
    /**
     * Four ints per obstacle in this order: type, distance, x and speed; built by buildSpawns and
     * read by RoadObject from offset spriteCounter * 4.
     */
    int[] spawnData;
    boolean gameOver;

    /* ---------------------------------------------------------------------- */
    /* Gameplay state                                                        */
    /* ---------------------------------------------------------------------- */
    boolean loading = false;
    boolean paused;
    /**
     * Never reset, so each buildSpawns call continues the sequence left by the previous one and
     * the spawns of a level depend on what ran before it.
     */
    int rngState = 22741;        // Pseudo-random generator state
    int scoreBase = 0;         // Score at the start of the level
    Image backBuffer;   // Off-screen buffer used while compositing the scene
    Image carImage;           // Sprite for the player vehicle
    int spriteCount = 7;           // Number of obstacle sprite images
    int spriteCounter = 0;         // Cursor into spawnData
    Image[] spriteImages = new Image[spriteCount];
    Image[][] wreckImages = new Image[3][3]; // images for wrecked obstacles
    Vector activeSprites = new Vector();
    long lastTimeMs; // set at level start and while a message blinks
    long stamp;
    long unusedTimer;
    long timeRemaining; // current countdown in ms
    int secondsLeft;            // Whole seconds remaining for HUD display
    /**
     * Cap in milliseconds applied to timeRemaining each time a stage adds time.
     */
    int maxTime = 59000;          // Cap on remaining timer when awarding bonuses
    /**
     * Values seen in this class: 0 no message, 1 GET READY, 2 GO!, 3 stage message, 4 game over, 5
     * win, 104 level complete, 999 final image; drawGame treats values above 100 as a fixed
     * banner.
     */
    int phase; // Message phase of the playfield
    /**
     * Counts drawGame frames since the current message started; the blink, the switch to idle and
     * the end-of-game steps are all timed on it.
     */
    int phaseTimer;

    /**
     * Starts at 1; segmentLengths[level][stageIndex] * distanceUnit is the distance where the
     * current stage ends, and entry 0 of segmentTimes holds the level's starting seconds.
     */
    int stageIndex = 1; // Index of the current stage within the level
    int lineStage; // Stage whose finish line is drawn next
    /**
     * 2 or 4 pixels per frame, or 4 or 8 when setting 1 is 1; the larger value applies when
     * prevKeys is non-zero.
     */
    int stepDelta; // Sideways step of the car for this frame
    int bottomMargin;
    int loadProgress = 0;      // Percent used while painting the loading bar
    /**
     * -1 makes the first startLevel load the road images; afterwards they are reloaded only when
     * the level differs from this one.
     */
    int loadedLevel = -1; // Level whose road images are loaded
    /**
     * Cycles from 1 to 8 in updateSpawns; randomOffsets is rebuilt each time it reads 1, so once
     * every eight frames.
     */
    int frameCounter = 1;
    /**
     * keyMask as it stood at the start of the previous frame; a non-zero value doubles the
     * sideways step.
     */
    long prevKeys = 0;     // state from previous frame
    boolean wasStarted = false;
    /**
     * Set when an obstacle breaks and cleared by updateGame once allowReset holds and cooldown has
     * counted down to 0.
     */
    boolean pendingBonus = false;
    boolean bumped = false; //  Indicates the player collided this frame
    boolean allowReset = true;
    boolean spareFlag = true;
    /**
     * 100 jitter values from buildRandomOffsets, indexed by a sprite's position in activeSprites.
     */
    int[] randomOffsets = null;
    AnimSprite[] carSprites; // Car sprites: straight, steering left, steering right
    /**
     * Acceleration passed to RoadObject.setTarget when the car runs into an obstacle from behind.
     */
    int recoverSpeed = 200;
    String message = ""; // Status message displayed on the playfield
    /**
     * Exact key mask of the current press; 0 after any release, which handleKeyState uses to tell
     * a first press from a held key.
     */
    long keyMask = 0; // hold state about last key pressed

    long lastTick = 0;
    Image splashImage;
    Image finalImage;
    Image[] numberImages = new Image[5];
    int score = 0;
    /**
     * Indexed by obstacle type; added to score in the frame in which updateSpawns marks that
     * obstacle BROKEN.
     */
    final int[] pointsTable = new int[]{
            400, 750, 700, 1500, 600, 2500, 5000
    };
    /**
     * Indexed by obstacle type; awarded on a car-to-obstacle hit whose speed difference is more
     * than 10.
     */
    final int[] bonusTable = new int[]{
            100, 50, 70, 30, 120, 20, 10
    };

    /**
     * Obstacle types are drawn with nextRandom(i, typesPerLevel[lvl]), so level 0 uses types 0 to
     * 2 and level 4 uses all seven.
     */
    final int[] typesPerLevel = new int[]{3, 4, 5, 6, 7}; // Number of obstacle types per level
    boolean needsLevelStart = false;
    boolean needsEndSwitch;
    int carX = 30; //Player X position
    int carY = 30;   //Player Y position (low on the screen)
    /**
     * Grows by speed each frame; compared with segmentEnd for stage ends and with each spawn's
     * distance to release obstacles.
     */
    int distance = 0; //   Distance travelled down the road in units
    int prevDistance = 0;
    /**
     * Distance units per frame; it also scrolls the road by speed / 10 pixels, and the HUD shows
     * speed * 3 or speed * 3 / 2 depending on setting 1.
     */
    int speed = 6;
    int deltaX = 0;
    int spareValue = 0;
    /**
     * 2 steers left, 5 steers right and 0 goes straight; it also picks which car sprite drawGame
     * uses.
     */
    int steerDir = 0;
    /**
     * 1 accelerates, 6 brakes and 0 does neither.
     */
    int inputDir = 0;
    /**
     * Set to 20 frames at stage ends and at game over; updateGame counts it down by one per frame.
     */
    int cooldown = 0;
    boolean firstRun = true;
    /**
     * While true, updateGame skips movement, collisions and the countdown; handleKeyState clears
     * it on a press made when no key was held.
     */
    boolean waitingStart = true;
    /**
     * Set when the last stage of a level is passed; it stops collisions and scrolling until
     * startLevel runs again.
     */
    boolean levelDone = false;
    RoadObject nextSpawn;
    Font hudFont;

    /* ---------------------------------------------------------------------- */
    /* Road rendering and level definitions                                   */
    /* ---------------------------------------------------------------------- */
    int imageCount = 11;           // Number of road section images
    Image[] roadImages = new Image[imageCount];
    Vector tileBytes = new Vector();
    /**
     * Position in roadPatterns[level]: the top strip shows entry roadIdx, the middle strip roadIdx
     * + 1 and the bottom strip roadIdx + 2.
     */
    int roadIdx;
    /**
     * Remainder of speed in tenths of a pixel, carried between frames so slow speeds still scroll
     * the road.
     */
    int fractionalDist;
    boolean topRoadVisible;
    boolean bottomRoadVisible;
    Image roadTop;             // Texture strips used when laying out road segments
    Image roadMid;
    Image roadBottom;
    int yTop;
    int yMid;
    int yBottom;
    int levelIndex;
    int levelCount = 5;
    int segmentEnd; // Distance at which the current stage ends

    /* Lane boundaries used to place spawned obstacles */
    int[] laneLow = new int[]{
            23, 23, 8, 23, 38, 38, 38, 23057, 8057, 23057, 38
    };
    int[] laneHigh = new int[]{
            77, 62, 62, 62, 77, 92, 77, 43077, 43092, 43077, 62
    };
    int distanceUnit = 0;
    /**
     * Layer used to draw the chosen car sprite when setting 1 is 2; drawGame adds and removes the
     * sprite each frame.
     */
    public int carSpriteId = -1; // Layer identifier for drawing the composite car
    /**
     * Per level: roadPatterns lists road image numbers in order, segmentLengths holds stage end
     * points as multiples of distanceUnit, and segmentTimes holds seconds per stage.
     */
    byte[][] roadPatterns = new byte[6][];
    byte[][] segmentLengths = new byte[6][];
    byte[][] segmentTimes = new byte[6][];

    /* ---------------------------------------------------------------------- */
    /* Collision bookkeeping                                                 */
    /* ---------------------------------------------------------------------- */
    int collisionCode = 0;
    int rowsMoved;             // Pixel rows the road scrolls this frame
    /**
     * Reset to 0 when a stage starts; when setting 1 is 2, updateGame stops sounds as it reaches
     * 3.
     */
    int stepCounter = 0;

    /**
     * Creates buffer at the canvas size; paint renders every frame into it before copying it to
     * the screen.
     */
    public void attachHost(GameMidlet host) {
        this.host = host;
        buffer = Image.createImage(getWidth(), getHeight());
    }

    /*
     * Initialize a new layer.
     *
     * Returns a layer index to use with addToLayer(), drawLayer() and
     * removeFromLayer().
     */
    public int addLayer() {
        // The returned index stays valid because layers are only ever appended to in this class.
        currentLayer = new Vector();
        layers.addElement(currentLayer);
        return layers.size() - 1;
    }

    /*
     * Draws the frame into the off-screen buffer and copies it to the screen.
     */
    public void paint(Graphics g) {
        // Drawing into buffer first and copying the whole image keeps a half-drawn frame off the
        // screen.
        paintFrame(buffer.getGraphics());
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Play a sound, caching it for later use.
     *
     * @param id id of sound
     */
    public void playSound(int id) {
        // Returns at once when sound is off. Any playing sound is stopped first so only one plays
        // at a time; a cached id replays its Sound once, and a new id is loaded from resource
        // bytes and built as a tone when the host reports type 2 or as WAV when it reports 4.
        if (!host.soundEnabled) return;
        stopSounds();
        Sound s = null;
        int channel = 0;
        if (soundIds.indexOf(new Integer(id)) > -1) {
            channel = ((Integer) soundChannels.elementAt(soundIds.indexOf(new Integer(id)))).intValue();
            try {
                s = (Sound) sounds.elementAt(soundIds.indexOf(new Integer(id)));
                s.play(1);
            } catch (Exception e) {
            }
        } else {
            // The sound id doubles as the resource number passed to loadBytes.
            byte[] samples = GameMidlet.loadBytes(id);
            channel = host.getSoundType();
            soundIds.addElement(new Integer(id));
            soundChannels.addElement(new Integer(channel));
            if (channel == 2) { // tone
                s = new Sound(samples, Sound.FORMAT_TONE);
                try {
                    sounds.addElement(s);
                    s.play(1);
                } catch (Exception e) {
                    System.out.println("PS: " + e);
                }
            } else if (channel == 4) {
                s = new Sound(samples, Sound.FORMAT_WAV);
                try {
                    sounds.addElement(s);
                    s.play(1);
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }
    }

    public void stopSounds() {
        // Stops every cached Sound, whether or not it is playing.
        for (int i = 0; i < sounds.size(); i++) {
            ((Sound) sounds.elementAt(i)).stop();
        }
    }

    /*
     * Add a sprite to the specified layer.
     */
    public void addToLayer(int ix, AnimSprite sprite) {
        ((Vector) layers.elementAt(ix)).addElement(sprite);
    }

    /**
     * Vector.removeElement removes only the first matching entry, compared with equals.
     */
    public void removeFromLayer(int ix, AnimSprite sprite) {
        ((Vector) layers.elementAt(ix)).removeElement(sprite);
    }

    /**
     * Indices at or past the end are ignored; a negative index still reaches removeElementAt.
     */
    public void removeFromLayerAt(int ix, int num) {
        Vector tmp = (Vector) layers.elementAt(ix);
        if (num < tmp.size()) {
            tmp.removeElementAt(num);
        }
    }

    /*
     * Draw the specified layer.
     */
    public void drawLayer(int ix, Graphics g, int x, int y) {
        // x and y are passed unchanged to each sprite's draw, which is how drawGame places the car
        // sprite at carX, carY.
        Vector tmp = (Vector) layers.elementAt(ix);
        for (int i = 0; i < tmp.size(); i++) {
            ((AnimSprite) tmp.elementAt(i)).draw(g, x, y);
        }
    }

    /**
     * Vibrates at a fixed level of 50 for ms milliseconds, only when the host has vibration
     * enabled.
     */
    public void vibrate(long ms) {
        if (host.vibraEnabled) {
            DeviceControl.startVibra(50, ms);
        }
    }

    public void setLights(boolean b) {
        // Backlight 0 is set to level 99 when b is true and to 0 when false.
        DeviceControl.setLights(0, b ? 99 : 0);
    }

    /**
     * Called from buildLayout, so the host, frame buffer, sineTable and extraKeys exist before the
     * menu starts.
     */
    public void initAssets(GameMidlet m) {
        attachHost(m);
        sineTable = GameMidlet.loadBytes(5);
        for (int i = 0; i < extraKeys.length; i++) {
            extraKeys[i] = m.getSetting(5000 + i) - 65536;
        }
    }

    /**
     * fps of 0 throws ArithmeticException; values above 1000 give a delay of 0, and gameLoop then
     * sleeps its 5 ms minimum.
     */
    public void setFrameDelay(int fps) {
        frameDelay = 1000 / fps;
    }


    /*
     * This is the main thread of the game.
     */
    public void gameLoop() {
        // elapsed is wall-clock time between frame starts and is passed to updateGame, which
        // subtracts it from the race timer.
        int elapsed;
        long lastFrameTime = System.currentTimeMillis();
        int minInterval = 5;
        // The loop ends once gameThread is replaced or cleared by stopThreads, after finishing the
        // current pass.
        while (Thread.currentThread() == gameThread && gameThread != null) {
            long frameStart = System.currentTimeMillis();
            elapsed = (int) (frameStart - lastFrameTime);
            lastFrameTime = frameStart;
            updateGame(elapsed);
            repaint();
            // serviceRepaints waits for the pending paint, so the frame is copied out before the
            // next updateGame draws into backBuffer again.
            serviceRepaints();
            try {
                // Sleeps the unused rest of frameDelay with a 5 ms floor: with frameDelay 100 and
                // a 30 ms frame it sleeps 70 ms, with a 98 ms frame it sleeps 5 ms.
                Thread.sleep(Math.max(minInterval, frameDelay - (System.currentTimeMillis() - frameStart)));
            } catch (Exception e) {
            }
        }
    }

    /*
     * Use this key types:
     *
     * KEY_NUM0 .. KEY_NUM9 KEY_STAR KEY_POUND UP DOWN LEFT RIGHT FIRE
     */
    public final void keyPressed(int keyCode) {
        // The game action is tested first and the raw key code after it, so one key can set a bit
        // through both paths; bits add up until a release clears them.
        int g = getGameAction(keyCode);
        if (g == Canvas.LEFT) {
            if (altKeyMode) keyState |= BIT_ALT_LEFT;
            else keyState |= BIT_NUM4;
        } else if (g == Canvas.RIGHT) {
            if (altKeyMode) keyState |= BIT_ALT_RIGHT;
            else keyState |= BIT_NUM6;
        } else if (g == Canvas.UP) {
            if (altKeyMode) keyState |= BIT_ALT_UP;
            else keyState |= BIT_NUM2;
        } else if (g == Canvas.DOWN) {
            if (altKeyMode) keyState |= BIT_ALT_DOWN;
            else keyState |= BIT_NUM8;
        } else if (g == Canvas.FIRE) {
            if (altKeyMode) keyState |= BIT_ALT_FIRE;
            else keyState |= BIT_NUM5;
        }
        // These checks run even when a game action matched above, so a digit key that is also a
        // game action sets its digit bit either way.
        if (keyCode == KEY_NUM0) {
            keyState |= BIT_NUM0;
        } else if (keyCode == KEY_NUM1) {
            keyState |= BIT_NUM1;
        } else if (keyCode == KEY_NUM2) {
            keyState |= BIT_NUM2;
        } else if (keyCode == KEY_NUM3) {
            keyState |= BIT_NUM3;
        } else if (keyCode == KEY_NUM4) {
            keyState |= BIT_NUM4;
        } else if (keyCode == KEY_NUM5) {
            keyState |= BIT_NUM5;
        } else if (keyCode == KEY_NUM6) {
            keyState |= BIT_NUM6;
        } else if (keyCode == KEY_NUM7) {
            keyState |= BIT_NUM7;
        } else if (keyCode == KEY_NUM8) {
            keyState |= BIT_NUM8;
        } else if (keyCode == KEY_NUM9) {
            keyState |= BIT_NUM9;
        } else if (keyCode == KEY_POUND) {
            keyState |= BIT_POUND;
        } else if (keyCode == KEY_STAR) {
            keyState |= BIT_STAR;
        } else if (keyCode == extraKeys[0]) {
            keyState |= BIT_EXTRA0;
        } else if (keyCode == extraKeys[1]) {
            keyState |= BIT_EXTRA1;
        }
        // handleKeyState receives the accumulated mask of all keys pressed since the last release.
        handleKeyState(keyState);
    }

    public final void keyReleased(int keyCode) {
        // Clearing the whole mask here means any release drops all held keys, and
        // onKeyReleasedState receives 0.
        keyState = 0;
        int g = getGameAction(keyCode);
        if (g == Canvas.LEFT) {
            if (altKeyMode) keyState &= ~BIT_ALT_LEFT;
            else keyState &= ~BIT_NUM4;
        } else if (g == Canvas.RIGHT) {
            if (altKeyMode) keyState &= ~BIT_ALT_RIGHT;
            else keyState &= ~BIT_NUM6;
        } else if (g == Canvas.UP) {
            if (altKeyMode) keyState &= ~BIT_ALT_UP;
            else keyState &= ~BIT_NUM2;
        } else if (g == Canvas.DOWN) {
            if (altKeyMode) keyState &= ~BIT_ALT_DOWN;
            else keyState &= ~BIT_NUM8;
        } else if (g == Canvas.FIRE) {
            if (altKeyMode) keyState &= ~BIT_ALT_FIRE;
            else keyState &= ~BIT_NUM5;
        }
        if (keyCode == KEY_NUM0) {
            keyState &= ~BIT_NUM0;
        } else if (keyCode == KEY_NUM1) {
            keyState &= ~BIT_NUM1;
        } else if (keyCode == KEY_NUM2) {
            keyState &= ~BIT_NUM2;
        } else if (keyCode == KEY_NUM3) {
            keyState &= ~BIT_NUM3;
        } else if (keyCode == KEY_NUM4) {
            keyState &= ~BIT_NUM4;
        } else if (keyCode == KEY_NUM5) {
            keyState &= ~BIT_NUM5;
        } else if (keyCode == KEY_NUM6) {
            keyState &= ~BIT_NUM6;
        } else if (keyCode == KEY_NUM7) {
            keyState &= ~BIT_NUM7;
        } else if (keyCode == KEY_NUM8) {
            keyState &= ~BIT_NUM8;
        } else if (keyCode == KEY_NUM9) {
            keyState &= ~BIT_NUM9;
        } else if (keyCode == KEY_POUND) {
            keyState &= ~BIT_POUND;
        } else if (keyCode == KEY_STAR) {
            keyState &= ~BIT_STAR;
        } else if (keyCode == extraKeys[0]) {
            keyState &= ~BIT_EXTRA0;
        } else if (keyCode == extraKeys[1]) {
            keyState &= ~BIT_EXTRA1;
        }
        onKeyReleasedState(keyState);
    }

    /*---------- menu ----------*/
    public void buildLayout(GameMidlet m) {
        // Builds the carousel from item images 6 to 12, skipping item 1 when skipSecondItem is set
        // and items 3 to 5 when settingsHidden is set, then lays the items out in a wrapping row
        // and reads the text and background colours from settings.
        initAssets(m);
        layerIndex = addLayer();
        items = new Vector();
        AnimSprite menuItem = null;
        int xPos = 0, i = 0;
        for (int j = 0; j < 7; j++) {
            if (j == 1 && m.skipSecondItem) continue;
            if (j == 3) {
                if (m.settingsHidden) {
                    // j += 2 followed by continue's j++ moves j from 3 to 6, skipping the three
                    // toggle items.
                    j += 2;
                    continue;
                }
                // Marks the first of the three toggles whose frame setCommands sets from the
                // sound, vibration and backlight settings.
                firstItemIndex = i;
            }
            Image itemImage = m.loadImage(6 + j);
            // Frames are squares of the image's shorter side, so a 64 by 32 image gives two 32 by
            // 32 frames side by side, which setCommands picks with setFrame.
            menuItem = new AnimSprite(itemImage, Math.min(itemImage.getWidth(), itemImage.getHeight()), Math.min(itemImage.getWidth(), itemImage.getHeight()));
            items.addElement(menuItem);
            // Each item is centred horizontally; the value left after the loop becomes the centre
            // slot for the layout below.
            xPos = (getWidth() - itemImage.getWidth()) / 2;
            itemSpacing = itemImage.getWidth() * 2;
            addToLayer(layerIndex, menuItem);
            i++;
        }
        itemCount = i;
        // For 7 items, leftLimit is 3 spacings left of centre and rightLimit 3 to the right; for 4
        // items they are 2 spacings left and 1 spacing right.
        leftLimit = xPos - (itemCount / 2) * itemSpacing;
        rightLimit = xPos + ((itemCount - 1) - (itemCount / 2)) * itemSpacing;
        // Item 0 sits at the centre and later items fill slots to the right; past rightLimit the
        // next item wraps to leftLimit, so the last items sit left of centre.
        for (int sprIdx = 0; sprIdx < itemCount; sprIdx++) {
            menuItem = (AnimSprite) items.elementAt(sprIdx);
            // The row's y is setting 5002.
            menuItem.setPosition(xPos, m.getSetting(5002));
            xPos += itemSpacing;
            if (xPos > rightLimit) {
                xPos = leftLimit;
            }
        }
        // Packs three setting values as 0xRRGGBB: 255, 128 and 0 give 0xFF8000.
        textColor = (m.getSetting(5003) << 16)
                + (m.getSetting(5004) << 8)
                + (m.getSetting(5005));
        bgColor = (m.getSetting(5006) << 16)
                + (m.getSetting(5007) << 8)
                + (m.getSetting(5008));
    }

    /**
     * Shows the current sound, vibration and backlight flags as frame 1 or 0 on the three toggle
     * items, and selects the command under selectedIndex.
     */
    public void setCommands(Command[] mc) {
        commands = mc;
        if (!host.settingsHidden) {
            ((AnimSprite) items.elementAt(firstItemIndex)).setFrame((host.soundEnabled ? 1 : 0));
            ((AnimSprite) items.elementAt(firstItemIndex + 1)).setFrame((host.vibraEnabled ? 1 : 0));
            ((AnimSprite) items.elementAt(firstItemIndex + 2)).setFrame((host.backlightOn ? 1 : 0));
        }
        selectedCommand = commands[selectedIndex];
    }

    public void startGameThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * The loops compare their own thread with these fields, so clearing them ends each loop after
     * its current pass and sleep; no thread is interrupted.
     */
    public void stopThreads() {
        textThread = null;
        scrollThread = null;
        gameThread = null;
        introThread = null;
        menuThread = null;

    }

    //************************************************** Menu
    public void run() {
        // One Runnable serves five threads; the thread's identity decides which loop it runs, so
        // each start method must store its thread before calling start.
        Thread r = Thread.currentThread();
        if (r == introThread) {
            showSplash();
        } else if (r == menuThread) {
            menuLoop();
        } else if (r == gameThread) {
            gameLoop();
        } else if (r == scrollThread) {
            scrollScores();
        } else if (r == textThread) {
            textLoop();
        }
    }

    public void startIntroThread() {
        introThread = new Thread(this);
        introThread.start();
    }

    /**
     * Shows image 0 for two seconds and then switches to screen 1; exceptions are swallowed, so
     * the switch happens even when the image fails to load.
     */
    public void showSplash() {
        try {
            frameImage = host.loadImage(0);
            if (frameImage != null) {
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        // Cleared before switching, so screen 1 draws nothing from frameImage until menuLoop
        // creates its own frame.
        frameImage = null;
        host.showScreen(1);
    }

    public void startMenuThread() {
        menuThread = new Thread(this);
        menuThread.start();
    }

    /**
     * Every 50 ms draws the background, advances any carousel transition, draws the items, two
     * circling trails of dots and the selected command's label into frameImage, then requests a
     * repaint.
     */
    public void menuLoop() {
        final int SCREEN_WIDTH = getWidth();
        final int SCREEN_HEIGHT = getHeight();
        Graphics frameGraphics;
        int xCenter = getWidth() / 2;
        // yCenter is the vertical middle of the item row and xCenter the screen middle, so the
        // dots circle the centred item.
        int yCenter = host.getSetting(5002) + ((AnimSprite) items.elementAt(0)).getHeight() / 2;
        int radius = Math.min(SCREEN_WIDTH, SCREEN_HEIGHT) / 4;
        tickCount = 0;
        // The striped copy is built only once and kept across menu visits; it overlays every other
        // pixel in bgColor.
        if (menuBackground == null) {
            menuBackground = host.loadImage(2);
            menuBackgroundStriped = Image.createImage(menuBackground.getWidth(), menuBackground.getHeight());
            Graphics graphics = menuBackgroundStriped.getGraphics();
            graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(bgColor);
            for (int row = 0; row < getHeight(); row++) {
                // Starting each row at row % 2 shifts alternate rows by one pixel, which gives a
                // checkerboard.
                for (int col = (row % 2); col < getWidth(); col += 2) {
                    graphics.drawLine(col, row, col, row);
                }
            }
        }
        frameImage = Image.createImage(getWidth(), getHeight());
        frameGraphics = frameImage.getGraphics();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        while (menuThread != null) {
            frameGraphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (menuVisible) {
                // Input is ignored while moveDir is non-zero, so a transition always runs to its
                // end before the next one starts.
                if (moveDir != 0) {
                    int moveDelta = -1;
                    if (moveDir == 5) {
                        moveDelta = 1;
                    }
                    // At timeDelta 5 each item sits at startX + moveDelta * itemSpacing * 5 / 10,
                    // half a spacing from where it began.
                    int timeDelta = (int) ((System.currentTimeMillis() - moveStartTime) / 20);
                    if (timeDelta <= 10) {
                        int k = 0;
                        while (k < itemCount) {
                            AnimSprite spr = (AnimSprite) items.elementAt(k);
                            spr.setPosition(startX[k] + moveDelta * itemSpacing * timeDelta / 10, spr.getY());
                            k++;
                        }
                    } else {
                        int l = 0;
                        while (l < itemCount) {
                            AnimSprite spr = (AnimSprite) items.elementAt(l);
                            if (spr.getX() < leftLimit) {
                                spr.setPosition(rightLimit, spr.getY());
                            } else if (spr.getX() > rightLimit) {
                                spr.setPosition(leftLimit, spr.getY());
                            } else {
                                spr.setPosition(startX[l] + moveDelta * itemSpacing, spr.getY());
                            }
                            l++;
                        }
                        moveDir = 0;
                    }
                }
                drawLayer(layerIndex, frameGraphics, 0, 0);
                // tickCount * 4 mod 256 walks the 256-entry table 4 steps per tick, so a full turn
                // takes 64 ticks.
                int sinIndex = (int) ((tickCount * 4) % 256);
                int sinOffset = sinIndex;
                int i = 0;
                // Two trails half a period (128 entries) apart; each has five dots spaced 10
                // entries apart that grow from 2 to 6 pixels.
                while (i < 2) {
                    for (int j = 0; j < 5; j++) {
                        // Grey rises by 32 per dot from 0x7F, so the fifth dot (j = 4) is
                        // 0xFFFFFF.
                        frameGraphics.setColor((0x7F + j * 32) << 16 | (0x7F + j * 32) << 8 | (0x7F + j * 32));
                        // x reads the table 64 entries, a quarter of the 256 period, ahead of y,
                        // and both are scaled by radius / 127 around the centre.
                        frameGraphics.fillArc(sineTable[(sinIndex + 64) % 256] * radius / 127 + xCenter - 1 - j / 2, sineTable[sinIndex] * radius / 127 + yCenter - 1 - j / 2, 2 + j, 2 + j, 0, 360);
                        sinIndex = (sinIndex + 10) % 256;
                    }
                    sinIndex = (sinOffset + 128) % 256;
                    i++;
                }
                // The label strip sits at the bottom of the screen, in the same place where
                // paintPhase draws the loading bar.
                int textY = getHeight() - smallFont.getHeight() - 1;
                frameGraphics.setFont(smallFont);
                String text = commands[selectedIndex].getLabel();
                frameGraphics.setColor(bgColor);
                frameGraphics.fillRect(0, textY - 1, getWidth(), smallFont.getHeight());
                frameGraphics.setColor(textColor);
                frameGraphics.drawString(text, SCREEN_WIDTH / 2, textY, Graphics.TOP | Graphics.HCENTER);
            }
            // Only repaint is requested here, so painting happens on the UI thread while this loop
            // sleeps.
            repaint();
            tickCount++;
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                System.out.println("menuRun: " + e);
            }

        }
    }

    //******************************************** scores screen








    public void startScrollThread() {
        scrollThread = new Thread(this);
        scrollThread.start();
    }

    /**
     * Builds three strings per saved score (rank, name, value) in a 25-slot array, or two halves
     * of a message when no scores exist, then draws them every 100 ms, scrolling the list upward
     * inside a clipped area.
     */
    public void scrollScores() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int w = getWidth();
        int h = getHeight();
        int lineHeight = font.getHeight();
        int endY = 10000;
        Graphics g = frameImage.getGraphics();
        g.setFont(font);
        int pos = 0;
        String[] text = new String[25];
        if (host.scoreCount != 0) {
            for (int i = 0; i < host.scoreCount; i++) {
                text[pos++] = "" + (i + 1);
                // Names longer than 12 characters are cut to 10 and given "..", so the longest
                // shown name is 12 characters.
                if (host.scoreNames[i].length() > 12) {
                    text[pos++] = host.scoreNames[i].substring(0, 10) + "..";
                } else {
                    text[pos++] = host.scoreNames[i];
                }

                text[pos++] = "" + host.scoreValues[i];
            }
        } else {
            String scores = host.getText(29);

            // Splits at the first space at or after the middle: with "NO SCORES YET" (13
            // characters) the search starts at 5, finds the space at 9 and gives "NO SCORES" and
            // "YET".
            int spacePos = scores.indexOf(' ', scores.length() / 2 - 1);
            if (spacePos != -1) {
                text[pos++] = scores.substring(0, spacePos);
                text[pos++] = scores.substring(spacePos + 1);

            } else {
                text[pos++] = scores;
                text[pos++] = "";
            }
        }
        int y;
        tickCount = 0;
        int scrolled = 0;
        int marginLeft = 5;
        int textAreaWidth = w - 10;
        int marginTop = 10;
        int textAreaHeight = h - 20;
        while (scrollThread != null) {
            g.setColor(bgColor);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setClip(marginLeft, marginTop, textAreaWidth, textAreaHeight);
            g.setColor(textColor);
            int i = 0;
            // Scrolling starts after 50 ticks, about five seconds, and only when scores exist;
            // otherwise the two message lines stay still.
            if (host.scoreCount > 0 && tickCount > 50) {
                // scrolled moves one pixel per tick until the list has passed the top, then
                // restarts at -textAreaHeight so the list enters again from below.
                if (scrolled < endY + h + marginTop) {
                    scrolled++;
                } else {
                    scrolled = -textAreaHeight;
                }
            }
            y = marginTop + lineHeight - scrolled;
            if (host.scoreCount != 0) {
                // Each score uses two lines: rank right-aligned at x 15 and name from x 25, then
                // the value right-aligned on the next line.
                for (int sy = 0; sy < host.scoreCount; sy++) {
                    g.setColor(textColor);
                    g.drawString(text[i++], marginLeft + 10, y, Graphics.RIGHT | Graphics.BASELINE);
                    g.drawString(text[i++], marginLeft + 20, y, Graphics.LEFT | Graphics.BASELINE);
                    y += lineHeight;
                    g.drawString(text[i++], marginLeft + textAreaWidth, y, Graphics.RIGHT | Graphics.BASELINE);
                    y += lineHeight;
                }
            } else {
                g.drawString(text[i++], w / 2, y, Graphics.BASELINE | Graphics.HCENTER);
                y += lineHeight;
                g.drawString(text[i++], w / 2, y, Graphics.BASELINE | Graphics.HCENTER);
            }
            // endY shrinks to the lowest y drawn, which sets where the list wraps.
            if (y < endY) {
                // endY starts at 10000 so the first frame's last line position replaces it.
                endY = y;
            }
            g.setClip(0, 0, w, h);
            repaint();
            tickCount++;
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }

    //*********************** text screen
    public void prepareText() {
        // Builds the help text from text 200, the version prefix and the MIDlet-Version property,
        // wraps it into lines no wider than textMaxWidth, computes maxScroll and starts
        // textThread.
        lines = new Vector();
        fullText = host.getText(200) + host.versionPrefix
                + host.getAppProperty("MIDlet-Version");
        titleText = host.getText(2);
        lineHeight = boldFont.getHeight();
        // Backslashes in the text resources act as line breaks.
        fullText = fullText.replace('\\', '\n');
        textPos = 0;
        while (textPos < fullText.length()) {
            lineWidth = 0;
            remainingText = fullText.substring(textPos);
            // When a newline exists and the text before it fits in bold, the line ends there and
            // lineEnd++ consumes the newline.
            if ((breakIdx = remainingText.indexOf('\n')) != -1
                    && (lineWidth = boldFont.stringWidth(remainingText.substring(0, breakIdx))) <= textMaxWidth) {
                lineEnd = breakIdx;
                lineText = remainingText.substring(0, lineEnd);
                lineEnd++;
            } else {
                // Otherwise the line grows word by word: lineEnd marks the last break that fitted
                // and breakIdx the end of the next word with its space; with "ab cd ef" where only
                // "ab cd " fits, lineEnd stops at 6 and the line is "ab cd " with its trailing
                // space.
                if ((breakIdx = remainingText.indexOf(' ')) != -1) {
                    do {
                        lineEnd = breakIdx;
                        if (breakIdx >= remainingText.length()
                                || (spaceIdx = remainingText.substring(breakIdx).indexOf(' ')) == -1) {
                            breakIdx = remainingText.length();
                        } else {
                            breakIdx += spaceIdx + 1;
                        }
                    } while (lineEnd < remainingText.length()
                            && smallFont.stringWidth(remainingText
                            .substring(0, breakIdx)) <= textMaxWidth);
                } else {
                    // Text with no space is cut character by character; lineEnd starts at 1, so
                    // each pass takes at least one character and the outer loop always advances.
                    lineEnd = 0;
                    do {
                        lineEnd++;
                    } while ((lineEnd < remainingText.length()
                            && remainingText.charAt(lineEnd - 1) == '\\')
                            || (lineEnd < remainingText.length()
                            && smallFont.stringWidth(remainingText
                            .substring(0, lineEnd)) <= textMaxWidth));
                }
                lineText = remainingText.substring(0, lineEnd);
            }
            lines.addElement(lineText);
            textPos += lineEnd;
        }
        // The extra line keeps the last line fully visible at the bottom of the area.
        maxScroll = (lines.size() + 1) * lineHeight - textAreaHeight;
        textThread = new Thread(this);
        textThread.start();
    }










    /**
     * Runs until textThread is replaced; each 50 ms tick applies scrollDir, draws the title bar,
     * scrollbar and visible lines into frameImage, and requests a repaint.
     */
    public void textLoop() {
        Graphics g = frameImage.getGraphics();
        while (textThread == Thread.currentThread()) {
            g.setColor(bgColor);
            g.fillRect(0, 0, getWidth(), getHeight());
            // Moves 8 pixels per tick, held between 0 and maxScroll.
            if (scrollDir == DIR_UP) {
                scrollOffset = Math.max(0, scrollOffset - 8);
            } else if (scrollDir == 6) {
                scrollOffset = Math.min(maxScroll, scrollOffset + 8);
            }
            g.setColor(textColor);
            g.setFont(boldFont);
            g.setClip(0, 0, getWidth(), getHeight());
            // The title bar is inverted: filled with the text colour and the title drawn in the
            // background colour.
            g.fillRect(0, 0, getWidth(), boldFont.getHeight() + 1);
            g.setColor(bgColor);
            g.drawString(titleText, 2, 2,
                    Graphics.LEFT | Graphics.TOP);
            g.setColor(textColor);
            // A 4-pixel track on the right; the 16-pixel thumb sits at 16 + scrollOffset *
            // (textAreaHeight - 16) / maxScroll, for example 16 + 51 * 134 / 102 = 83 for offset
            // 51, maxScroll 102 and area 150.
            g.drawRect(getWidth() - 6, 16, 4, textAreaHeight);
            g.fillRect(getWidth() - 6, 16 + (scrollOffset * (textAreaHeight - 16) / maxScroll),
                    4, 16);
            g.setClip(2, 16, textMaxWidth, textAreaHeight);
            textY = 16;
            // Drawing always starts at y 16 with the first visible line, so the text moves in
            // whole lines whenever scrollOffset crosses a multiple of lineHeight.
            breakIdx = scrollOffset / lineHeight;
            g.setFont(plainFont);
            while (textY < 16 + textAreaHeight
                    && breakIdx < lines.size()) {
                g.drawString((String) lines.elementAt(breakIdx++), 2,
                        textY, Graphics.LEFT | Graphics.TOP);
                textY += lineHeight;
            }
            g.setClip(0, 0, getWidth(), getHeight());
            repaint();
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
    }

    //****************************************

    public void setMenuProgress(int mp) {
        // serviceRepaints paints at once, so the bar updates while loadGame is still busy on the
        // calling thread.
        menuProgress = mp;
        repaint();
        serviceRepaints();
    }

    /**
     * Screens 0, 1, 3 and 4 show frameImage, which the splash, menu, score or text loop fills;
     * screen 1 also gets the loading bar along the bottom label strip.
     */
    public void paintPhase(Graphics g) {
        int y;
        int screen = host.screen;
        if (screen == 0 && frameImage != null) {
            g.drawImage(frameImage, 0, 0, 0);
        } else {
            if (screen == 1 && frameImage != null) {
                g.drawImage(frameImage, 0, 0, 0);
                y = getHeight() - smallFont.getHeight() - 1;
                // With progress above 0 the strip is first cleared to bgColor; at 0 only a
                // zero-width fill is drawn.
                if (menuProgress > 0) {
                    g.setColor(bgColor);
                    g.fillRect(0, y - 1, getWidth(), smallFont.getHeight());
                }
                g.setColor(textColor);
                g.fillRect(0, y - 1, getWidth() * menuProgress / 100, smallFont.getHeight());
            } else {
                if ((screen == 3 || screen == 4 || screen == 0) && frameImage != null) {
                    g.drawImage(frameImage, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Runs for every key press, during play too, so its early returns keep menu actions away from
     * the game screen.
     */
    public void handleMenuInput(long keys) {
        if (!menuVisible && host.screen == 1) {
            menuVisible = true;
            return;
        }
        // Keys pressed during a carousel transition are dropped.
        if (moveDir != 0) {
            return;
        }
        // BIT_EXTRA0 (the first extra key) on the game screen goes back to the menu;
        // keyReleased(0) clears the held keys so the game does not act on them.
        if ((keys & BIT_EXTRA0) > 0 && host.screen == 2) {
            host.showScreen(1);
            keyReleased(0);
            return;
        }
        // On the game screen every other key is left to handleKeyState's steering code.
        if (host.screen == 2) {
            return;
        }
        // Left, up or alt-left moves the carousel to the previous item on screen 1, wrapping from
        // 0 to the last item, and scrolls the text back on screen 4.
        if ((keys & BIT_NUM4) > 0 || (keys & BIT_NUM2) > 0 || (keys & BIT_ALT_LEFT) > 0) {
            if (host.screen == 1) {
                moveDir = 5;
                if (selectedIndex == 0) {
                    selectedIndex = itemCount - 1;
                } else {
                    selectedIndex--;
                }
            } else {
                if (host.screen == 4) {
                    scrollDir = DIR_UP;
                }
            }
        } else if ((keys & BIT_NUM6) > 0 || (keys & BIT_NUM8) > 0 || (keys & BIT_ALT_RIGHT) > 0) {
            if (host.screen == 1) {
                moveDir = 2;
                if (selectedIndex == itemCount - 1) {
                    selectedIndex = 0;
                } else {
                    selectedIndex++;
                }
            } else {
                if (host.screen == 4) {
                    scrollDir = 6;
                }
            }
            // Clearing keys after a forward move means a combination that also holds fire or a
            // soft key does not select in the same press.
            keys = 0;
        }
        // Records the new command and each item's x with the start time; menuLoop then animates
        // from these values.
        if (moveDir > 0) {
            selectedCommand = commands[selectedIndex];
            startX = new int[itemCount];
            moveStartTime = System.currentTimeMillis();
            for (int i1 = 0; i1 < itemCount; i1++) {
                startX[i1] = ((AnimSprite) items
                        .elementAt(i1)).getX();
            }
        }
        // Fire, alt-fire or either extra key selects: while the score or text thread field is set
        // it returns to the menu, otherwise it runs the selected command through the host.
        if ((keys & BIT_NUM5) > 0 || (keys & BIT_ALT_FIRE) > 0 || (keys & BIT_EXTRA0) > 0 || (keys & BIT_EXTRA1) > 0) {
            // stopThreads is what clears these fields, so they must be cleared when those screens
            // are left for this test to pick the menu action.
            if (scrollThread != null || textThread != null) {
                host.showScreen(1);
                keyReleased(0);
            } else {
                host.commandAction(selectedCommand, this);
                keyReleased(0);
            }
        }
    }

    /**
     * Any key release stops the text screen's scrolling.
     */
    public void resetMove(long keys) {
        scrollDir = 0;
    }

    public void vibrateIfEnabled(long ms) {
        if (host.vibraEnabled) vibrate(ms);
    }

    public void playSoundIfEnabled(int id) {
        if (host.soundEnabled) playSound(id);
    }
    //***** game

    public GameCanvas(GameMidlet midlet) {
        // Building the menu here means items exist before setCommands is first called.
        buildLayout(midlet);
        // hudFont is a bold monospace font used for all text drawn into backBuffer.
        hudFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * <p>
     * <code>loadGame</code> is called when the MIDlet starts the game
     * engine. Place here any first-time setup code that is to be run before the
     * game first begins.
     * </p>
     */
    public void loadGame() {
        // Loads tables, sprites and collision bitmaps only on the first call; every call ends with
        // beginPlay, so later calls only restart the game.
        if (firstRun) {
            distanceUnit = host.getSetting(2);
            int layout = host.getSetting(1);
            // When setting 1 is 1, the lane ranges are replaced by wider ones using the same
            // packing of two ranges above 1000.
            if (layout == 1) {
                laneLow[0] = 40;
                laneLow[1] = 40;
                laneLow[2] = 14;
                laneLow[3] = 40;
                laneLow[4] = 66;
                laneLow[5] = 66;
                laneLow[6] = 66;
                laneLow[7] = 40099;
                laneLow[8] = 14099;
                laneLow[9] = 40099;
                laneLow[10] = 66;

                laneHigh[0] = 134;
                laneHigh[1] = 108;
                laneHigh[2] = 108;
                laneHigh[3] = 108;
                laneHigh[4] = 134;
                laneHigh[5] = 161;
                laneHigh[6] = 134;
                laneHigh[7] = 75134;
                laneHigh[8] = 75161;
                laneHigh[9] = 75134;
                laneHigh[10] = 108;
            }
            try {
                setFrameDelay(10);
                carSpriteId = addLayer();
                backBuffer = Image.createImage(getWidth(),
                        getHeight());
                levelIndex = 0;
                for (int k = 0; k < levelCount; k++) {
                    numberImages[k] = host.loadImage(49 + k);
                }
                System.gc();
                // Resource 96 is read straight through: five road patterns, then five length
                // tables, then five time tables, so each readBytes length must match the resource
                // layout because every read continues where the previous one stopped.
                InputStream stream = GameMidlet.openStream(96);
                roadPatterns[0] = readBytes(stream, 42);
                roadPatterns[1] = readBytes(stream, 47);
                roadPatterns[2] = readBytes(stream, 63);
                roadPatterns[3] = readBytes(stream, 68);
                roadPatterns[4] = readBytes(stream, 67);
                // Level slot 5 gets small fixed tables, so indexing with levelIndex equal to
                // levelCount after the last level still finds entries.
                roadPatterns[5] = new byte[]{0, 0};
                segmentLengths[0] = readBytes(stream, 7);
                segmentLengths[1] = readBytes(stream, 8);
                segmentLengths[2] = readBytes(stream, 8);
                segmentLengths[1][1]++;
                segmentLengths[3] = readBytes(stream, 7);
                segmentLengths[4] = readBytes(stream, 10);
                segmentLengths[5] = new byte[]{0, 100};
                segmentTimes[0] = readBytes(stream, 7);
                segmentTimes[1] = readBytes(stream, 8);
                segmentTimes[2] = readBytes(stream, 8);
                segmentTimes[3] = readBytes(stream, 7);
                segmentTimes[4] = readBytes(stream, 10);
                segmentTimes[5] = new byte[]{0, 10};
                // When setting 1 is 1 every stage time becomes three quarters: 40 seconds becomes
                // 40 * 3 / 4 = 30.
                if (host.getSetting(1) == 1) {
                    for (int h1 = 0; h1 < 7; h1++) {
                        segmentTimes[0][h1] = (byte) (segmentTimes[0][h1] * 3 / 4);
                    }
                    for (int h2 = 0; h2 < 8; h2++) {
                        segmentTimes[1][h2] = (byte) (segmentTimes[1][h2] * 3 / 4);
                    }
                    for (int h3 = 0; h3 < 8; h3++) {
                        segmentTimes[2][h3] = (byte) (segmentTimes[2][h3] * 3 / 4);
                    }
                    for (int h4 = 0; h4 < 7; h4++) {
                        segmentTimes[3][h4] = (byte) (segmentTimes[3][h4] * 3 / 4);
                    }
                    for (int h5 = 0; h5 < 10; h5++) {
                        segmentTimes[4][h5] = (byte) (segmentTimes[4][h5] * 3 / 4);
                    }
                }
                stream.close();
                // With loading true, paintFrame shows the loading screen while the steps below
                // report progress.
                loading = true;
                setMenuProgress(1);
                carImage = host.loadImage(42); // load car
                // The three steering sprites are built only when setting 1 is 2, and drawGame uses
                // them only in that mode.
                if (host.getSetting(1) == 2) {
                    carSprites = new AnimSprite[3];
                    carSprites[0] = new AnimSprite(carImage,
                            carImage.getWidth(), carImage.getHeight());
                    carSprites[1] = new AnimSprite(host.loadImage(45),
                            carImage.getWidth(), carImage.getHeight());
                    carSprites[2] = new AnimSprite(host.loadImage(43),
                            carImage.getWidth(), carImage.getHeight());
                }
                setMenuProgress(5);
                /* Load dynamic sprites */
                for (int h = 0; h < spriteCount; h++) {
                    spriteImages[h] = host.loadImage(32 + h);
                }
                setMenuProgress(15);
                /* Load images for wrecked obstacles */
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        wreckImages[i][j] = host.loadImage(16 + i * 3 + j);
                    }
                }
                System.gc();
                // Collision bitmaps 64 to 74 line up with road images /_s0.png to /_s10.png by
                // index.
                for (int m = 0; m < imageCount; m++) {
                    byte[] b = GameMidlet.loadBytes(64 + m);
                    tileBytes
                            .addElement(b);
                }
                GameMidlet.closeResources();
                System.gc();
            } catch (Exception e) {
            }
            // The car is placed bottomMargin pixels above the bottom of the screen.
            bottomMargin = carImage.getHeight() + 10;
            carY = getHeight() - bottomMargin;
            setMenuProgress(3 * 10);
            loading = false;
            repaint();
        }
        beginPlay();
    }

    /**
     * <p>
     * <code>beginPlay</code> is called when a new game begins or when a game is
     * restarted from the beginning.
     */
    public void beginPlay() {
        // Only flags the level start; the next updateGame on the game thread calls startLevel for
        // level 0.
        needsLevelStart = true;
        levelIndex = 0;
        score = 0;
    }

    /**
     * percentage used while painting the loading bar
     */
    public void setLoadingProgress(int lp) {
        // Repaints at once and sleeps 50 ms so each progress step stays visible; startLevel calls
        // it on the game thread.
        loadProgress = lp;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(50);
        } catch (Exception e) {
        }
    }

    /**
     * Issues a single read of num bytes into a new array and returns it.
     */
    private byte[] readBytes(InputStream stream, int num)
            throws IOException {
        byte[] b = new byte[num];
        stream.read(b);
        return b;
    }

    /*
     * Releases the loading and final-screen images and resets the game.
     */
    public void releaseImages() {
        splashImage = null;
        finalImage = null;
        backBuffer.getGraphics().setFont(hudFont); // set font in drawing context
        beginPlay();
    }

    public void startGame() {
        startGameThread();
    }

    /**
     * stopThreads also clears gameThread, so gameLoop exits; waitingStart makes play wait for a
     * key once the thread restarts.
     */
    public void pauseGame() {
        stopThreads();
        waitingStart = true;
        if (host.getSetting(1) == 2) {
            stopSounds();
        }
    }

    public int getScore() {
        return score;
    }

    /*----------- game update and drawing ----------*/

    /* Advances the game state by the elapsed milliseconds */
    public void updateGame(long elapsed) {
        // Each frame first handles pending level starts and end switches, then, while play is
        // active, applies input, speed and stage progress, collisions, obstacles, the timer check
        // and road scrolling, draws the frame and finally charges the elapsed time to the
        // countdown.
        final int PHASE_IDLE = 0;
        final int PHASE_READY = 1;
        final int PHASE_GO = 2;
        final int PHASE_GAME_OVER = 4;
        final int PHASE_FINAL = 5;
        final int PHASE_FINISHED = 999;
        final int RESPAWN_DELAY_TICKS = 20;
        try {
            // Starting the level here keeps the loading and table setup on the game thread.
            if (needsLevelStart) {
                startLevel(levelIndex);
                needsLevelStart = false;
            }
            // Set by drawGame after the final image has shown for 30 frames, or by handleKeyState
            // on a key press during it.
            if (needsEndSwitch) {
                needsEndSwitch = false;
                finalImage = null;
                System.gc();
                host.endGame();
                phase = PHASE_IDLE;
            }

            if (bumped) {
                vibrateIfEnabled(20);
                bumped = false;
            }
            // pendingBonus lasts until the cooldown from a stage end or game over has run out.
            if (pendingBonus && allowReset && cooldown == 0) {
                pendingBonus = false;
            }
            if (cooldown > 0) {
                cooldown--;
            }

            // Nothing moves after game over, while waiting for a key, or during messages from
            // phase 4 upward.
            if (!gameOver && !waitingStart
                    && phase < PHASE_GAME_OVER) {
                if (host.getSetting(1) == 2
                        && stepCounter == 3) {
                    stopSounds();
                }
                // During GET READY no score, steering or speed changes happen; distance still adds
                // speed, which startLevel set to 0.
                if (phase != PHASE_READY) {
                    // Score rises by the current speed every moving frame, so driving faster
                    // scores faster.
                    score += speed;
                    deltaX = 0;
                    // Steering needs forward speed; a stopped or reversing car cannot move
                    // sideways.
                    if (steerDir == 2) {
                        if (speed > 0) {
                            if (host.getSetting(1) == 1) {
                                if (prevKeys == 0) {
                                    stepDelta = 4;
                                } else {
                                    stepDelta = 8;
                                }
                            } else {
                                if (prevKeys == 0) {
                                    stepDelta = 2;
                                } else {
                                    stepDelta = 4;
                                }
                            }
                            carX -= stepDelta;
                            deltaX = -stepDelta;
                        }
                    } else if (5 == steerDir) {
                        if (speed > 0) {
                            if (host.getSetting(1) == 1) {
                                if (prevKeys == 0) {
                                    stepDelta = 4;
                                } else {
                                    stepDelta = 8;
                                }
                            } else {
                                if (prevKeys == 0) {
                                    stepDelta = 2;
                                } else {
                                    stepDelta = 4;
                                }
                            }
                            carX += stepDelta;
                            deltaX = stepDelta;
                        }
                    }

                    // When setting 1 is 2, speed gains 3 - speed / 50 per frame up to 68 and then
                    // jumps to 70; otherwise it gains 6 - speed / 50 up to 136 and then 140, so
                    // speed 100 gains 4.
                    if (1 == inputDir) {
                        if (host.getSetting(1) == 2) {
                            if (speed < 68) {
                                speed += 3 - (speed / 50);
                            } else {
                                speed = 70;
                            }
                        } else {
                            if (speed < 136) {
                                speed += 6 - (speed / 50);
                            } else {
                                speed = 140;
                            }
                        }
                    } else if (6 == inputDir) {
                        // Braking takes 3 per frame while speed is above -10, so from 0 the car
                        // reverses to -12.
                        if (speed > -10) {
                            speed -= 3;
                        }
                    }
                }
                // prevKeys is updated before the next frame reads it, so holding a key doubles the
                // step from the second frame on.
                prevKeys = keyMask;
                prevDistance = distance;
                distance += speed;
                if (distance >= segmentEnd) {
                    // The time of the entry at the old stageIndex is added before the increment;
                    // timeRemaining is then capped at maxTime.
                    timeRemaining += 1000 * segmentTimes[levelIndex][stageIndex]; // add the next stage's time
                    if (timeRemaining > maxTime) {
                        timeRemaining = maxTime;
                    }
                    stageIndex++;
                    cooldown = RESPAWN_DELAY_TICKS;
                    // Passing the last stage ends the level: remaining milliseconds become score
                    // (12,500 ms adds 12500), segmentEnd jumps 100000 ahead so this check does not
                    // fire again, and the level index moves on.
                    if (stageIndex == segmentLengths[levelIndex].length) {
                        score += timeRemaining; // add remaining time
                        segmentEnd += 100000;
                        levelIndex++;
                        roadIdx = 0;
                        levelDone = true;
                        stageIndex = 1;
                        lineStage = 0;
                        playSoundIfEnabled(82);
                        // After the fifth level the player wins with 100000 extra points.
                        if (levelIndex == levelCount) {
                            score += 100000;
                            gameOver = true;
                            showMessage("YOU WIN!", PHASE_FINAL);
                        } else {
                            // Phase 104 is above 100, so showMessage also sets waitingStart and
                            // the banner stays until a key is pressed.
                            showMessage("LEVEL " + levelIndex + " COMPLETE", 104);
                            // levelIndex is already incremented, so finishing the first level adds
                            // 10000 and the second adds 20000.
                            score += levelIndex * 10000;
                        }
                    } else {
                        showMessage("STAGE " + stageIndex, 3);
                        playSoundIfEnabled(84);
                        stepCounter = 0;
                        // The new stage's end point is distanceUnit times its length entry.
                        segmentEnd = distanceUnit
                                * segmentLengths[levelIndex][stageIndex];
                    }
                }
                // Collisions, obstacles, the timer check and scrolling all stop once the level is
                // done.
                if (!levelDone) {
                    /* 0 - No collision */
                    /* 1 - Both front corners */
                    /* 4 - Right side */
                    /* 5 - Front right corner */
                    /* 6 - Rear right corner while steering right */
                    /* 8 - Left side */
                    /* 9 - Front left corner */
                    /* 10 - Rear left corner while steering left */
                    collisionCode = checkCollision(carX, carY,
                            carImage.getWidth(), carImage.getHeight(), deltaX);
                    /* If car collides with road */
                    if (collisionCode != 0) {
                        // Codes come from checkCollision on the car's four corners against the
                        // road bitmaps.
                        bumped = true;
                        // Both front corners blocked: the frame's forward move is undone, the car
                        // stops and the sideways step is reversed.
                        if (collisionCode == 1) {
                            if (speed > 0) {
                                distance -= speed; // undo this frame's movement
                                speed = 0;
                            }
                            carX -= deltaX;
                            deltaX = 0;
                        } else if ((collisionCode & 14) == collisionCode) {
                            speed = speed * 9 / 10;
                            carX -= deltaX;
                            deltaX = 0;
                        } else if (collisionCode == 9) {
                            speed = speed << 3;
                            speed = speed / 10;
                            carX += speed / 10;
                            deltaX = speed / 10;
                        } else if (collisionCode == 5) {
                            speed = speed << 3;// * 8
                            speed = speed / 10;
                            carX -= speed / 10;
                            deltaX = -speed / 10;
                        }
                    }
                    /* Check collision with each sprite */
                    updateSpawns();
                    // Integer division drops partial seconds, so 999 ms left already shows 0 and
                    // ends the game.
                    secondsLeft = (int) timeRemaining / 1000;
                    if (secondsLeft <= 0 && !gameOver) {
                        secondsLeft = 0;
                        gameOver = true;
                        showMessage("GAME OVER", PHASE_GAME_OVER);
                        playSoundIfEnabled(83);
                        cooldown = RESPAWN_DELAY_TICKS;
                    }

                    /* Increase roadside movement according to speed */
                    fractionalDist += speed;
                    // Scroll pixels are speed / 10 with the remainder carried: speed 37 from 0
                    // moves 3 rows and keeps 7, and the next speed 37 gives 44, moving 4 and
                    // keeping 4.
                    rowsMoved = fractionalDist / 10;
                    fractionalDist -= rowsMoved * 10;
                    // The top strip sits lowest on screen, with the middle strip stacked above it
                    // and the bottom strip above that.
                    yTop += rowsMoved;
                    if (topRoadVisible) {
                        yMid += rowsMoved;
                    }
                    if (bottomRoadVisible) {
                        yBottom += rowsMoved;
                    }
                    // When the top strip has left the screen, each strip takes the next one's
                    // place and a new image from pattern entry roadIdx + 2 joins at the far end.
                    if (yTop >= getHeight()) {
                        roadTop = roadMid;
                        roadMid = roadBottom;
                        yTop = yMid;
                        roadIdx++;
                        // For a 42-entry pattern roadIdx runs 0 to 39 and then wraps, so roadIdx +
                        // 2 stays within the array.
                        if (roadIdx > roadPatterns[levelIndex].length - 3) {
                            roadIdx = 0;
                        }
                        roadBottom = roadImages[roadPatterns[levelIndex][roadIdx + 2]];
                        // Both flags drop so the blocks below restack the strips directly above
                        // the new top strip.
                        topRoadVisible = false;
                        bottomRoadVisible = false;
                    }
                    if (!topRoadVisible && yTop > 0) {
                        topRoadVisible = true;
                        // The middle strip is placed flush above the top strip once the top strip
                        // has moved down into view.
                        yMid = yTop - roadMid.getHeight();
                    }
                    if (!bottomRoadVisible && yMid > 0) {
                        bottomRoadVisible = true;
                        yBottom = yMid - roadBottom.getHeight();
                    }
                }
            }
            /* Here, sprite positions are updated into back buffer */
            drawGame();
            // The countdown runs on wall-clock time, but not during GET READY or while waiting for
            // a key.
            if (phase != PHASE_READY && !waitingStart) {
                timeRemaining -= elapsed;
            }
            stepCounter++;
        } catch (Exception e) {
        }
    }

    /* Prepare frame in backBuffer - including sprite positions */
    public void drawGame() {
        // Draws back to front: road strips, the next stage's finish line, obstacles, the car, the
        // speed and time HUD, then the current message and score.
        Graphics frameGc = backBuffer.getGraphics();
        int barH = 15;
        frameGc.setFont(hudFont);
        frameGc.drawImage(roadTop, 0, yTop, Graphics.TOP
                | Graphics.LEFT);
        if (topRoadVisible) {
            frameGc.drawImage(roadMid, 0, yMid,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (bottomRoadVisible) {
            frameGc.drawImage(roadBottom, 0, yBottom,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (!levelDone) {
            // The finish line sits (end distance - distance) / 10 pixels above the car: with
            // distanceUnit 1000, length 5 and distance 4200, that is carY - 80.
            int lineY = carY
                    - (distanceUnit
                    * segmentLengths[levelIndex][lineStage] - distance)
                    / 10;
            // The line runs between the x values of settings 3 and 4; once it reaches the bottom
            // of the screen, the next stage's line is used.
            if (lineY > 0) {
                frameGc.drawLine(host.getSetting(3),
                        lineY, host.getSetting(4), lineY);
                if (lineY >= getHeight()) {
                    lineStage++;
                }
            }
        }

        for (int k = 0; k < activeSprites.size(); k++) {
            RoadObject spr = (RoadObject) activeSprites.elementAt(k);
            // State 11 is BROKEN in updateSpawns; those obstacles show their wreck image instead
            // of their type sprite.
            if (spr.state == 11) {
                frameGc.drawImage(wreckImages[spr.wreckRow][spr.wreckFrame],
                        spr.x, spr.y, Graphics.TOP | Graphics.LEFT);
            } else {
                frameGc.drawImage(spriteImages[spr.type],
                        spr.x, spr.y, Graphics.TOP | Graphics.LEFT);
            }
        }
        frameGc.setColor(0, 0, 0);
        // The chosen car sprite is added, drawn and removed each frame, so the car layer holds no
        // sprite between frames.
        if (host.getSetting(1) == 2) {
            if (steerDir == 2) {
                addToLayer(carSpriteId, carSprites[1]);
                drawLayer(carSpriteId, frameGc, carX, carY);
                removeFromLayer(carSpriteId, carSprites[1]);
            } else if (steerDir == 5) {
                addToLayer(carSpriteId, carSprites[2]);
                drawLayer(carSpriteId, frameGc, carX, carY);
                removeFromLayer(carSpriteId, carSprites[2]);
            } else {
                addToLayer(carSpriteId, carSprites[0]);
                drawLayer(carSpriteId, frameGc, carX, carY);
                removeFromLayer(carSpriteId, carSprites[0]);
            }
            frameGc.drawString("" + speed * 3, getWidth(),
                    getHeight(), Graphics.BASELINE | Graphics.RIGHT);
        } else {
            frameGc.drawImage(carImage, carX, carY,
                    Graphics.TOP | Graphics.LEFT);
            frameGc.drawString("" + speed * 3 / 2, getWidth(),
                    getHeight(), Graphics.BASELINE | Graphics.RIGHT);
        }
        // Formats minutes and seconds with a zero pad: 75 seconds shows "1:15" and 65 shows
        // "1:05".
        String zero = (secondsLeft % 60 < 10 ? "0" : "");
        frameGc.drawString("" + secondsLeft / 60 + ":" + zero
                + secondsLeft % 60, getWidth(), 0, Graphics.TOP
                | Graphics.RIGHT);
        if (phase > 0) {
            final int PHASE_IDLE = 0;
            final int PHASE_READY = 1;
            final int PHASE_GO = 2;
            final int PHASE_GAME_OVER = 4;
            final int PHASE_FINAL = 5;
            final int PHASE_FINISHED = 999;
            // Loads image 80 once, shows it full screen and after 30 frames asks updateGame to end
            // the game.
            if (phase == PHASE_FINISHED) {
                phaseTimer++;
                if (finalImage == null) {
                    splashImage = null;
                    try {
                        finalImage = host.loadImage(80);
                    } catch (Exception e) {
                    }
                }
                frameGc.drawImage(finalImage, 0, 0,
                        Graphics.TOP | Graphics.LEFT);
                if (phaseTimer > 30) {
                    needsEndSwitch = true;
                }
            } else if (phase > 100) {
                frameGc.setColor(255, 255, 255);
                if (gameOver) {
                    barH += 10;
                }
                frameGc.fillRect(0, (getHeight() - barH) / 2,
                        getWidth(), barH);
                frameGc.setColor(0, 0, 0);
                frameGc.drawRect(0, (getHeight() - barH) / 2,
                        getWidth(), barH);
                frameGc.drawString(message, getWidth() / 2,
                        (getHeight() - barH) / 2 + 12,
                        Graphics.BASELINE | Graphics.HCENTER);
            } else {
                // Other messages blink on even frames below 30; GET READY starts at 10 and so
                // blinks 10 times, game over moves to the final image at frame 15, and the win
                // message ends the game at frame 20.
                phaseTimer++;
                if (phaseTimer % 2 == 0
                        && phaseTimer < 30) {
                    frameGc.drawString(message, getWidth() / 2,
                            getHeight() / 2,
                            Graphics.BASELINE | Graphics.HCENTER);
                    // lastTimeMs is refreshed each time the message is drawn.
                    lastTimeMs = System.currentTimeMillis();
                }
                if (phaseTimer == 30) {
                    phase = PHASE_IDLE;
                }
                if (phaseTimer == 15
                        && phase == PHASE_GAME_OVER) {
                    phase = PHASE_FINISHED;
                    phaseTimer = 0;
                }
                if (phaseTimer == 20
                        && phase == PHASE_FINAL) {
                    phase = PHASE_IDLE;
                    host.endGame();
                }
            }
        }
        // The live score in the corner is hidden after game over, when phase 4 shows it under the
        // message instead.
        if (!gameOver) {
            frameGc.drawString("" + score, 0, 0,
                    Graphics.LEFT | Graphics.TOP);
        }
        if (phase == 4) {
            frameGc.drawString("Score: " + score, getWidth() / 2,
                    getHeight() / 2 + 12,
                    Graphics.BASELINE | Graphics.HCENTER);
        }
        repaint();
    }

    /* Message Functions */
    private void showMessage(String s, int repaintEvent) {
        // Restarts the blink counter; phases above 100 also set waitingStart, so play halts until
        // a key is pressed.
        message = s;
        phaseTimer = 0;
        phase = repaintEvent;
        if (phase > 100) {
            waitingStart = true;
        }
    }

    /**
     * Resets the car, distance, speed, stage and timer for level lvl, reloads road images when the
     * level changed, builds the spawn list, stacks the first road strips and shows GET READY;
     * waitingStart stays true, so the first key press starts play.
     */
    public void startLevel(int lvl) {
        loading = true;
        levelDone = false;
        setLoadingProgress(10);
        roadTop = null;
        roadMid = null;
        roadBottom = null;
        // The car starts centred horizontally.
        carX = (getWidth() - carImage.getWidth()) / 2;
        distance = 0;
        speed = 0;
        stageIndex = 1;
        lineStage = 0;
        spriteCounter = 0;
        scoreBase = score;
        // Entry 0 of the level's time table is its starting time in seconds.
        secondsLeft = segmentTimes[lvl][0];
        timeRemaining = segmentTimes[lvl][0] * 1000;
        stamp = 0;
        if (loadedLevel != lvl) {
            loadRoadImages(lvl);
            loadedLevel = lvl;
            if (host.getSetting(1) == 2) {
                stopSounds();
            }
        }
        firstRun = false;
        lastTimeMs = System
                .currentTimeMillis();
        buildSpawns(lvl);
        if (host.getSetting(1) == 2) {
            stopSounds();
        }
        activeSprites.removeAllElements();
        // The first pending obstacle is read from offset 0 of spawnData.
        nextSpawn = new RoadObject(spawnData, 0, this);
        showMessage("GET READY", 1);
        segmentEnd = distanceUnit
                * segmentLengths[lvl][stageIndex];
        // Starting at 10 shortens the GET READY blink.
        phaseTimer = 10;
        setLoadingProgress(95);
        gameOver = false;

        roadIdx = 0;
        /* Prepare road attributes */
        topRoadVisible = false;
        // The first three pattern entries fill the strips; the top strip sits on the bottom edge
        // and the middle strip directly above it.
        roadTop = roadImages[roadPatterns[lvl][roadIdx]];
        roadMid = roadImages[roadPatterns[lvl][roadIdx + 1]];
        roadBottom = roadImages[roadPatterns[lvl][roadIdx + 2]];
        yTop = getHeight() - roadTop.getHeight();
        // yBottom is set later by updateGame, once the middle strip has moved down into view.
        yMid = yTop - roadMid.getHeight();
        fractionalDist = 0;
        topRoadVisible = true;
        bottomRoadVisible = false;
        if (host.getSetting(1) == 2) {
            stopSounds();
        }
        waitingStart = true;
        System.gc();
        stopSounds();
        loading = false;
    }

    /* Load the road section images */
    void loadRoadImages(int lvl) {
        // Loads /_s0.png to /_s10.png; progress goes 10 + i * 90 / 11, so image 5 reports 50. An
        // exception ends the loop silently and leaves the remaining entries as they were.
        try {
            for (int i = 0; i < imageCount; i++) {
                roadImages[i] = Image
                        .createImage("/_s" + i + ".png");
                setLoadingProgress(10 + (i * 90) / imageCount);
                if (host.getSetting(1) == 2 && i / 3 == 0) {
                    stopSounds();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds 1 + max to the state, then returns (time + state) * 17 + state modulo max: from 22741
     * with max 3 and time 0 the state becomes 22745 and 409410 % 3 gives 0. Once the int product
     * wraps it can be negative and % then returns a value between -(max - 1) and 0; max 0 throws
     * ArithmeticException.
     */
    public int nextRandom(int time, int max) {
        rngState += 1 + max;
        int result = (time + rngState) * 17 + rngState;
        return result % max;
    }

    /**
     * Fills spawnData with (5 + lvl) * pattern length / 4 obstacles spread evenly along the level,
     * each with a random type, distance jitter, lane position and speed.
     */
    public void buildSpawns(int lvl) {
        int low;
        int high;
        int spawnAt = 500;
        int count = (5 + lvl) * roadPatterns[lvl].length / 4;
        // For level 0 with 42 pattern entries there are 5 * 42 / 4 = 52 spawns, spaced (42 *
        // distanceUnit - 1000) / 52 apart from distance 500.
        int gap = ((roadPatterns[lvl].length * distanceUnit - 1000) / count);
        int section = 0;
        spawnData = null;
        spawnData = new int[count * 4]; /* per spawn: sprite type, distance, x position and a speed from 5 to 19 */
        for (int i = 0; i < spawnData.length / 4; i++) {
            spawnData[i * 4] = nextRandom(i, typesPerLevel[lvl]);
            // Each spawn lands 0 to 399 units past its slot.
            spawnData[i * 4 + 1] = spawnAt + nextRandom(i, 400);
            // The spawn distance picks the pattern entry below it, and that entry's road image
            // selects the lane range.
            section = spawnData[i * 4 + 1] / distanceUnit;
            section = roadPatterns[lvl][section];
            low = laneLow[section];
            high = laneHigh[section];
            // Packed ranges are chosen by a coin flip: the thousands part or the remainder.
            if (low > 1000) {
                if (nextRandom(spawnAt, 2) == 1) {
                    low = low / 1000;
                    high = high / 1000;
                } else {
                    low = low % 1000;
                    high = high % 1000;
                }
            }
            // Subtracting the sprite width keeps the whole obstacle inside the lane range.
            spawnData[i * 4 + 2] = low
                    + nextRandom(spawnAt, high
                    - low - spriteImages[spawnData[i * 4]].getWidth());
            // Speed is 5 to 19 when nextRandom returns a non-negative value.
            spawnData[i * 4 + 3] = nextRandom(spawnAt, 15) + 5;
            spawnAt += gap;
        }
    }

    /*
     * Draws the current screen; while a level loads, shows the loading screen.
     */
    public void paintFrame(Graphics g) {
        // Screens other than 2 are drawn by paintPhase; the game screen shows the loading screen
        // while loading is set and backBuffer otherwise.
        int gameState = host.screen;
        if (gameState != 2) {
            paintPhase(g);
            return;
        }
        // Image 2 is loaded once for the loading screen and kept until releaseImages or the final
        // image clears it.
        if (loading) {
            Graphics backBufferGc = backBuffer.getGraphics();
            if (splashImage == null) {
                finalImage = null;
                try {
                    splashImage = host.loadImage(2);
                } catch (Exception e) {
                }
            }
            backBufferGc.drawImage(splashImage, 0, 0,
                    Graphics.TOP | Graphics.LEFT);
            if (host.getSetting(1) == 1) {
                // The level label is capped at 5 by Math.min(levelIndex, 4) + 1, and its y differs
                // by two pixels depending on setting 1.
                backBufferGc.drawString("LEVEL" + (Math.min(levelIndex, 4) + 1), getWidth() / 2,
                        getHeight() / 2 - 4, Graphics.BASELINE
                                | Graphics.HCENTER);
            } else {
                backBufferGc.drawString("LEVEL" + (Math.min(levelIndex, 4) + 1), getWidth() / 2,
                        getHeight() / 2 - 6, Graphics.BASELINE
                                | Graphics.HCENTER);
            }
            backBufferGc.setColor(255, 255, 255);
            // The progress bar spans x 24 to width - 24 at the top, and its filled part grows with
            // loadProgress percent.
            backBufferGc.fillRect(24, 0,
                    getWidth() - 48, 4);
            backBufferGc.setColor(0, 0, 0);
            backBufferGc.fillRect(24, 0, (getWidth() - 48)
                    * loadProgress / 100, 4);
            g.drawImage(backBuffer, 0, 0,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(backBuffer, 0, 0,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Every key release stops steering, acceleration and text scrolling and clears keyMask.
     */
    public void onKeyReleasedState(long keyState) {
        resetMove(keyState);
        inputDir = 0;
        steerDir = 0;
        keyMask = 0;
    }

    /**
     * Menu handling runs first unless the final image is showing; the game part then starts play
     * on a first press and turns the exact key mask into steering and throttle.
     */
    public void handleKeyState(long kmask) {
        final int PHASE_FINAL = 5;
        final int PHASE_READY = 1;
        final int PHASE_GO = 2;
        final int PHASE_FINISHED = 999;
        if (phase != PHASE_FINISHED) {
            handleMenuInput(kmask);
        }
        try {
            if (gameOver) {
                return;
            }
            // keyMask is 0 only when no key was held before, so the first press after a pause
            // starts play; a finished level also gets its next level started, and GET READY turns
            // into GO!.
            if (keyMask == 0 && waitingStart) {
                waitingStart = false;
                if (levelDone) {
                    needsLevelStart = true;
                }
                if (phase == PHASE_READY) {
                    phase = PHASE_GO;
                    message = "GO!";
                    phaseTimer = 10;
                }
            } else {
                // Any other key press ends a blinking message.
                phase = 0;
            }
            // A press during the final image ends the game at the next updateGame.
            if (phase == PHASE_FINISHED) {
                needsEndSwitch = true;
            }
            // Keys are matched as the whole mask: 1 and 3 accelerate while steering, 7 and 9 brake
            // while steering, 4 and 6 only steer, 2 accelerates, and 8 or 5 brakes.
            keyMask = kmask;
            if (keyMask == BIT_NUM1) {
                inputDir = 1;
                steerDir = 2;
            } else if (keyMask == BIT_NUM3) {
                inputDir = 1;
                steerDir = 5;
            } else if (keyMask == BIT_NUM7) {
                inputDir = 6;
                steerDir = 2;
            } else if (keyMask == BIT_NUM9) {
                inputDir = 6;
                steerDir = 5;
            } else if (keyMask == BIT_NUM4) {
                steerDir = 2;
            } else if (keyMask == BIT_NUM6) {
                steerDir = 5;
            } else if (keyMask == BIT_NUM2) {
                inputDir = 1;
            } else if (keyMask == BIT_NUM8
                    || keyMask == BIT_NUM5) {
                inputDir = 6;
            }
        } catch (Exception e) {
            System.out.println("key " + e);
        }

    }

    /**
     * Tests the box corners against the road bitmaps: both top corners give 1, top-left with
     * bottom-left gives 8, top-left alone 9, top-right with bottom-right 4, top-right alone 5;
     * otherwise a bottom corner counts only on the side the car is moving toward, giving 6 or 10.
     */
    int checkCollision(int left, int top, int width, int height,
                       int delta) {
        if (isRoadPixel(left, top)) {
            if (isRoadPixel(left + width, top)) {
                return 1;
            } else if (isRoadPixel(left, top + height)) {
                return 8;
            } else {
                return 9;
            }
        } else if (isRoadPixel(left + width, top)) {
            if (isRoadPixel(left + width, top + height)) {
                return 4;
            } else {
                return 5;
            }
        } else {
            if (delta > 0) {
                if (isRoadPixel(left + width, top + height)) {
                    return 6;
                }
            } else if (delta < 0) {
                if (isRoadPixel(left, top + height)) {
                    return 10;
                }
            }
        }
        return 0;
    }

    boolean isRoadPixel(int left, int top) {
        System.out.println();
        // Picks the strip under y: below yTop the top strip, else below yMid the middle strip,
        // else the bottom strip; coordinates are halved because the bitmaps are stored at half
        // resolution.
        if (top > yTop) {
            return testBitmap((byte[]) tileBytes
                    .elementAt(roadPatterns[levelIndex][roadIdx]), left >> 1, (top - yTop) >> 1);
        } else {
            if (top > yMid) {
                return testBitmap((byte[]) tileBytes
                        .elementAt(roadPatterns[levelIndex][roadIdx + 1]), left >> 1, (top - yMid) >> 1);
            } else {
                return testBitmap((byte[]) tileBytes
                        .elementAt(roadPatterns[levelIndex][roadIdx + 2]), left >> 1, (top - yBottom) >> 1);
            }
        }
    }

    /**
     * Each bitmap row is 6 bytes, or 48 pixels, and 240 bytes give 40 rows; indices outside that
     * range count as clear.
     */
    boolean testBitmap(byte[] bmap, int left, int top) {
        int idx;
        if (host.getSetting(1) == 1
                ) {
            // When setting 1 is 1 the coordinates are first scaled by 4/7 to fit the same bitmap.
            left = left * 4 / 7;
            top = top * 4 / 7;
        }
        idx = 6 * top + left / 8;
        if (idx < 0 || idx > 239) {
            return false;
        }
        // The pixel's bit is shifted into the top position: for x 25 and y 15 the byte is 6 * 15 +
        // 3 = 93, and the shift of 25 % 8 = 1 tests that byte's second-highest bit.
        return ((bmap[idx] & 0xff) << left % 8 & 128) == 128;
    }

    /**
     * Returns 100 values of GameMidlet.randomInt(8) - 4, one per possible sprite slot.
     */
    public int[] buildRandomOffsets() {
        int[] offsets = new int[100];

        for (int i = 0; i < 100; i++) {
            offsets[i] = GameMidlet.randomInt(8) - 4;
        }

        return offsets;
    }

    /**
     * Releases at most one new obstacle per frame, refreshes the jitter every eight frames, then
     * for each obstacle applies its own update, weaving, road checks, car collisions and
     * obstacle-to-obstacle collisions.
     */
    public void updateSpawns() {
        final byte WEAVING = 10;
        final byte BROKEN = 11;
        if (distance > nextSpawn.distance) {
            activeSprites.addElement(nextSpawn);
            spriteCounter++;
            nextSpawn = new RoadObject(spawnData, spriteCounter * 4, this);
        }

        if (frameCounter == 1) {

            // Rebuilt each time frameCounter reads 1: it goes 1 to 8, is reset to 0 at 8 and
            // incremented back to 1 at the end of the call.
            randomOffsets = null;
            randomOffsets = buildRandomOffsets();

        }
        if (frameCounter == 8) {
            frameCounter = 0;
        }
        for (int i2 = 0; i2 < activeSprites.size(); i2++) {
            RoadObject spr = (RoadObject) activeSprites
                    .elementAt(i2);
            if (!spr.update(distance)) {
                activeSprites.removeElementAt(i2);
            }
            // A weaving obstacle shifts by its jitter only when the new spot is clear of road; if
            // that pushes it into the car, the shift is undone, the car is pushed by the same
            // amount when clear, and the car loses a tenth of its speed.
            if (spr.state == WEAVING) {
                if (checkCollision(spr.x + randomOffsets[i2], spr.y,
                        carImage.getWidth(), carImage.getHeight(), deltaX) == 0) {
                    spr.x += randomOffsets[i2];
                    /* check collision with car */
                    if (spr.collide(carX, carY, carImage.getWidth(),
                            carImage.getHeight(), deltaX) == 0x2) {
                        /* rollback */
                        spr.x -= randomOffsets[i2];
                        /* push car */
                        if (checkCollision(carX + randomOffsets[i2], carY,
                                carImage.getWidth(), carImage.getHeight(), deltaX) == 0) {
                            carX += randomOffsets[i2];
                        }
                        speed = speed * 9 / 10;
                        spr.dx = deltaX;
                        bumped = true;
                    }

                }
            }
            if (spr.state != BROKEN) {
                // Obstacles partly above the screen are tested only on their visible part from y 0
                // and the rest on their full box; any road hit breaks them in the else branch.
                if ((spr.y >= 0 || checkCollision(spr.x, 0, spr.width,
                        spr.height + spr.y, spr.dx) <= 0)
                        && (spr.y < 0 || checkCollision(spr.x, spr.y,
                        spr.width, spr.height, spr.dx) <= 0)) {
                    int collID = spr.collide(carX, carY,
                            carImage.getWidth(), carImage.getHeight(), deltaX);
                    /* 2 - car hits sprite */
                    if (collID == 0x2) {
                        // A hit with more than 10 speed difference, such as car 40 against
                        // obstacle 25, shakes the phone and adds the type's bonus.
                        if (Math.abs(speed - spr.speed) > 10) {
                            bumped = true;
                            score += bonusTable[spr.type];
                        }
                        // The car's top, moved on by speed / 10, is compared with the obstacle's
                        // middle: above it, the car is raised to at least the obstacle's speed;
                        // otherwise a slower obstacle is pushed, the car takes the average of its
                        // target and current speed, and the obstacle is moved forward by the
                        // overlap times 10 and told to settle at that speed.
                        if (carY + speed / 10 < spr.y
                                + spr.height / 2) {
                            if (speed < spr.speed) {
                                speed = spr.speed;
                            }
                        } else {
                            if (speed > spr.speed) {
                                spr.push(speed);
                            }
                            speed = (spr.targetSpeed + spr.speed) >> 1;
                            spr.distance += (spr.y + spr.height - carY) * 10;
                            spr.setTarget(speed, recoverSpeed);
                        }
                    }
                    /* 1 - car hits side of sprite */
                    if (collID == 0x1) {
                        // A side hit shares the sideways move: the obstacle takes half and the car
                        // gives back half, and the car loses a tenth of its speed.
                        spr.x += deltaX / 2;
                        carX -= deltaX / 2;
                        speed = speed * 9 / 10;
                        spr.dx = deltaX;
                        bumped = true;
                    }
                    /* Collision between sprites*/
                    for (int k2 = i2 + 1; k2 < activeSprites.size(); k2++) {
                        RoadObject spr2 = (RoadObject) activeSprites
                                .elementAt(k2);
                        collID = spr.collide(spr2.x, spr2.y,
                                spr2.width, spr2.height, deltaX);
                        /* Collision with side */
                        if (collID == 0x1) {
                            // A side contact hands half of the second obstacle's sideways motion
                            // to the first and halves its own.
                            spr.x += spr2.dx / 2;
                            spr2.x -= spr2.dx / 2;
                            spr.dx = spr2.dx / 2;
                            spr2.dx /= 2;
                        }
                        /* Collision with centre */
                        if (collID == 0x2) {
                            // Obstacles that meet head-on swap target speeds and accelerations;
                            // unless their states ORed together equal BROKEN, the first also
                            // adjusts to the second's target and the second copies the first's
                            // speed.
                            spr.setTarget(spr2.targetSpeed, spr2.acceleration);
                            spr2.setTarget(spr.targetSpeed, spr.acceleration);
                            if ((spr2.state | spr.state) != BROKEN
                                    ) {
                                spr.adjustTo(spr2.targetSpeed, spr2.acceleration);
                                spr2.speed = spr.speed;
                            }
                        }
                    }
                } else {
                    spr.state = BROKEN;
                }
                // Points for a broken obstacle are added only in the frame it breaks, because the
                // block above skips obstacles already BROKEN.
                if (spr.state == BROKEN) {
                    score += pointsTable[spr.type];
                    pendingBonus = true;
                }
            }
        }
        frameCounter++;
    }

}
