import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real GameMidlet, from the built JAD's properties, in MicroEmulator's headless device
 * and drives it as a player does: keys on the canvas, menu commands through the carousel, time.
 */
public abstract class GameDriver {

    /**
     * Key codes the canvas takes as the arrows, fire and the left soft key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6;

    GameMidlet midlet;
    GameCanvas canvas;

    @Before
    public void startMidlet() {
        // The "jad" system property must name the built JAD file.
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", System.getProperty("jad"),
                "GameMidlet"});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
    }

    @After
    public void stopMidlet() {
        midlet.destroyApp(true);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Fails the test after 10 seconds instead of waiting forever.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /* What the display shows; it changes screens on its own event thread */
    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    void press(int key) {
        // A press is a down and an up, so no key stays held afterward.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /* The menu, after the splash, with the carousel shown */
    void menu() {
        waitFor("the menu", () -> midlet.screen == 1 && canvas.menuThread != null);
        if (!canvas.menuVisible) {
            // A key press shows a hidden carousel without moving the selection.
            press(Canvas.KEY_NUM0);
        }
    }

    /* Moves the carousel one item and waits until it stops sliding */
    void turn(int key) {
        press(key);
        waitFor("the carousel to stop", () -> canvas.moveDir == 0);
    }

    /* Turns the carousel to the item (0 new game .. 6 exit) and selects it */
    void select(int item) {
        menu();
        // Matches by priority, since left-out items shift the positions.
        while (canvas.commands[canvas.selectedIndex].getPriority() != item) {
            turn(RIGHT);
        }
        press(FIRE);
    }

    /* Starts a race from the menu; its thread runs until GET READY shows */
    void startRace() {
        select(0);
        waitFor("GET READY", () -> canvas.phase == 1 && !canvas.loading);
    }

    /* Stops the game thread, so that the test moves time with frames() */
    void takeClock() throws InterruptedException {
        Thread thread = canvas.gameThread;
        canvas.gameThread = null;
        // Waits until the thread has ended, so no frame runs alongside frames().
        thread.join();
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each frame counts as 100 ms; ten frames take 1000 from timeRemaining.
            canvas.updateGame(100);
        }
    }
}
