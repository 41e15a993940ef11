/*
 * Loads two id-keyed resource tables, one of settings and one of texts, when constructed, and
 * reads the high-score table from the "scores" RecordStore. On its first startApp it builds one
 * Command per visible menu item and hands them to a new GameCanvas. showScreen is the route
 * between screens: it first calls pauseApp to pause the race or stop the running screen thread,
 * then records the new screen number and starts that screen's work on the canvas. commandAction
 * dispatches carousel commands by priority. For the OK command of the name box that endGame opens,
 * it inserts the pending score and rewrites the whole table as one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Owns the GameCanvas: switches its screens, carries out the menu commands, keeps the high-score
 * table and serves the settings, texts and resources by id.
 */
public class GameMidlet extends MIDlet implements CommandListener {

    static Random random = new Random();
    /**
     * openStream adds each stream it returns here, and closeResources closes and clears them all,
     * so loading code can open several streams and release them in one call.
     */
    static Vector openStreams = new Vector(); // Streams opened while loading, until closeResources()

    /* Settings and texts are "id=value" lines */
    Hashtable settings = readTable("/settings.txt");
    Hashtable texts = readTable("/texts.txt");

    GameCanvas canvas;
    /**
     * One command per carousel item, in the order GameCanvas.buildLayout loads the items; the
     * priority is the item's number, 0 new game to 6 exit.
     */
    Command[] commands;
    Command okCommand;
    int newScore;                      // Score that waits for the player's name

    public int screen = 0;             // 0 splash, 1 menu, 2 race, 3 high scores, 4 help
    /**
     * Field initializers run in declaration order, after settings has been filled above, so
     * getSetting can already read it here; an id missing from the table reaches parseInt as null
     * and throws during construction.
     */
    public boolean soundEnabled = getSetting(10) == 1;
    public boolean vibraEnabled = getSetting(11) == 1;
    public boolean backlightOn = getSetting(12) == 1;
    public boolean settingsHidden = getSetting(13) == 1;
    public boolean skipSecondItem = getSetting(14) == 1;
    public String versionPrefix = "\\Version ";

    /* High-score table, highest first */
    public int scoreCount = 0;
    /**
     * Both arrays hold at most eight entries, and only the first scoreCount slots are meaningful;
     * slot 7 always holds the lowest score of a full table.
     */
    public String[] scoreNames = new String[8];
    public int[] scoreValues = new int[8];

    public GameMidlet() {
        try {
            // Opening with true creates the store if needed. The whole table lives in record 1 as
            // scoreCount followed by name and score pairs, in the order commandAction writes them.
            RecordStore store = RecordStore.openRecordStore("scores", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                scoreCount = in.readInt();
                for (int i = 0; i < scoreCount; i++) {
                    scoreNames[i] = in.readUTF();
                    scoreValues[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("scores: " + e);
        }
    }

    public void startApp() {
        // canvas is only created by the first startApp, so a non-null canvas means the midlet is
        // resuming.
        if (canvas != null) {
            // Resumes after pauseApp on the screen that was shown
            showScreen(screen);
            return;
        }
        Vector items = new Vector();
        // Items 0 to 6 take their labels from text ids 10 to 16. With settingsHidden set, only
        // items 0, 1, 2 and 6 get commands, and their priorities still carry the item numbers.
        for (int j = 0; j < 7; j++) {
            // The same items buildLayout leaves out
            if ((j == 1 && skipSecondItem) || (j >= 3 && j <= 5 && settingsHidden)) continue;
            items.addElement(new Command(getText(10 + j), Command.SCREEN, j));
        }
        commands = new Command[items.size()];
        items.copyInto(commands);
        // commandAction compares against this exact instance, so the same object must be added to
        // every name box.
        okCommand = new Command(getText(31), Command.OK, 0);
        canvas = new GameCanvas(this);
        canvas.setCommands(commands);
        showScreen(0);
    }

    public void pauseApp() {
        // Leaving the race pauses it; any other screen just stops its thread.
        if (screen == 2) {
            // showScreen also comes through here before every switch, so the previous screen's
            // thread is stopped before the next one starts.
            canvas.pauseGame();
        } else {
            canvas.stopThreads();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopThreads();
        }
    }

    public void showScreen(int s) {
        // pauseApp reads screen, so it must run before screen is overwritten; otherwise it would
        // pause the new screen instead of the old one.
        pauseApp();
        screen = s;
        Display.getDisplay(this).setCurrent(canvas);
        if (s == 0) {
            canvas.startIntroThread();
        } else if (s == 1) {
            canvas.startMenuThread();
        } else if (s == 2) {
            canvas.startGame();
        } else if (s == 3) {
            canvas.startScrollThread();
        } else if (s == 4) {
            canvas.prepareText();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // Lower scores move down one place; the eighth drops off a full table.
            int i = scoreCount < 8 ? scoreCount++ : 7;
            // The strict comparison places a tie below the existing score. For example, with 900,
            // 700, 500 and a new 700, 500 moves down and the new name lands at index 2.
            while (i > 0 && scoreValues[i - 1] < newScore) {
                scoreNames[i] = scoreNames[i - 1];
                scoreValues[i] = scoreValues[i - 1];
                i--;
            }
            scoreNames[i] = ((TextBox) d).getString();
            scoreValues[i] = newScore;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(scoreCount);
                for (i = 0; i < scoreCount; i++) {
                    out.writeUTF(scoreNames[i]);
                    out.writeInt(scoreValues[i]);
                }
                byte[] data = bytes.toByteArray();
                RecordStore store = RecordStore.openRecordStore("scores", true);
                // A fresh store has no records, and addRecord then creates record id 1, which
                // setRecord rewrites on every later save.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                store.closeRecordStore();
            } catch (Exception e) {
                System.out.println("scores: " + e);
            }
            canvas.releaseImages();
            showScreen(3);
            return;
        }
        // Dispatching on the priority rather than the position in commands keeps each item working
        // when hidden items shift the positions.
        int item = c.getPriority();
        if (item == 0) {
            canvas.loadGame();
            canvas.setMenuProgress(0);
            showScreen(2);
        } else if (item == 1) {
            showScreen(3);
        } else if (item == 2) {
            showScreen(4);
        } else if (item == 3) {
            soundEnabled = !soundEnabled;
        } else if (item == 4) {
            vibraEnabled = !vibraEnabled;
        } else if (item == 5) {
            backlightOn = !backlightOn;
            canvas.setLights(backlightOn);
        } else if (item == 6) {
            destroyApp(true);
            notifyDestroyed();
        }
        // The toggle items show their new frames.
        canvas.setCommands(commands);
    }

    /*
     * Called from the race when it ends: asks for a name when the score earns a place in the
     * table, then shows the high scores.
     */
    public void endGame() {
        canvas.pauseGame();
        newScore = canvas.getScore();
        // A full table admits only a score strictly above the eighth; an equal score goes straight
        // to the high scores without asking for a name.
        if (scoreCount < 8 || newScore > scoreValues[7]) {
            TextBox nameBox = new TextBox(getText(30), "", 20, TextField.ANY);
            nameBox.addCommand(okCommand);
            nameBox.setCommandListener(this);
            Display.getDisplay(this).setCurrent(nameBox);
        } else {
            canvas.releaseImages();
            showScreen(3);
        }
    }

    public int getSetting(int id) {
        // readTable stores Integer keys, so the id must be boxed for the Hashtable lookup to
        // match.
        return Integer.parseInt((String) settings.get(new Integer(id)));
    }

    public String getText(int id) {
        return (String) texts.get(new Integer(id));
    }

    /*
     * The format of sounds 82-84: 2 tone sequence, 4 WAV.
     */
    public int getSoundType() {
        return 4;
    }

    public static int randomInt(int n) {
        // The unsigned shift clears the sign bit, so the remainder falls in 0 to n-1; an n of 0
        // throws ArithmeticException.
        return (random.nextInt() >>> 1) % n;
    }

    public Image loadImage(int id) {
        try {
            return Image.createImage("/" + id + ".png");
        } catch (IOException e) {
            System.out.println("image " + id + ": " + e);
            return null;
        }
    }

    public static InputStream openStream(int id) {
        InputStream in = GameMidlet.class.getResourceAsStream("/" + id + ".bin");
        openStreams.addElement(in);
        return in;
    }

    public static byte[] loadBytes(int id) {
        return readAll(openStream(id));
    }

    public static void closeResources() {
        for (int i = 0; i < openStreams.size(); i++) {
            try {
                ((InputStream) openStreams.elementAt(i)).close();
            } catch (IOException e) {
            }
        }
        openStreams.removeAllElements();
    }

    static byte[] readAll(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int b;
            // Reads byte by byte. An IOException ends the loop, and the bytes collected so far are
            // still returned.
            while ((b = in.read()) != -1) {
                out.write(b);
            }
        } catch (IOException e) {
            System.out.println("read: " + e);
        }
        return out.toByteArray();
    }

    static Hashtable readTable(String name) {
        Hashtable table = new Hashtable();
        InputStream in = GameMidlet.class.getResourceAsStream(name);
        String text;
        try {
            text = new String(readAll(in), "UTF-8");
            in.close();
        } catch (IOException e) {
            return table;
        }
        int start = 0;
        while (start < text.length()) {
            // Lines end at '\n' only, so a '\r' before it stays at the end of the value.
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            // The '=' counts only if it comes before the line end, so a line without one is
            // skipped instead of pairing with the next line. For example, in "10=1\n11=0" the
            // first line gives end 4 and split 2, so key 10 gets "1", and the next line starts at
            // 5.
            int split = text.indexOf('=', start);
            if (split != -1 && split < end) {
                // The key text must be a bare integer; spaces around it make parseInt throw.
                table.put(new Integer(Integer.parseInt(text.substring(start, split))),
                        text.substring(split + 1, end));
            }
            // An empty line has end equal to start, holds no '=', and is stepped over.
            start = end + 1;
        }
        return table;
    }
}
