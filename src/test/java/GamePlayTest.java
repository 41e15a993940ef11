/*
 * Drives a running GameMidlet through GameDriver, one scenario per test: the splash, the carousel,
 * the toggles, race loading, the road edge, obstacles, stages and levels, time-out, high scores,
 * the help and score screens, leaving a race and exiting. Most race tests call takeClock after
 * startRace and then advance with frames, each a 100 ms update, so timers and positions can be
 * checked as exact numbers. obstacle() builds a spawn record that the next update places at chosen
 * screen coordinates, so collisions can be set up directly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Plays each part of the game once, from the splash to the exit.
 */
public class GamePlayTest extends GameDriver {

    @Test
    public void splashGivesWayToMenu() {
        assertEquals(0, midlet.screen);
        waitFor("the canvas", () -> current() == canvas);
        // A null introThread shows the splash thread ended once the menu took over.
        waitFor("the menu", () -> midlet.screen == 1 && canvas.menuThread != null);
        assertNull(canvas.introThread);
    }

    @Test
    public void carouselMovesAndWraps() {
        waitFor("the menu", () -> midlet.screen == 1);
        // This first key only reveals the carousel; the selection stays on item 0, as the next
        // asserts check.
        press(RIGHT);
        assertTrue(canvas.menuVisible);
        assertEquals(0, canvas.selectedIndex);
        int centre = ((AnimSprite) canvas.items.elementAt(0)).getX();
        turn(RIGHT);
        assertEquals(1, canvas.selectedIndex);
        assertEquals(centre, ((AnimSprite) canvas.items.elementAt(1)).getX());
        turn(LEFT);
        // Two steps left from item 1 pass item 0 and wrap to item 6, the last of the seven, which
        // then sits at the same centre x.
        turn(LEFT);
        assertEquals(6, canvas.selectedIndex);
        assertEquals(centre, ((AnimSprite) canvas.items.elementAt(6)).getX());
        assertSame(canvas.commands[6], canvas.selectedCommand);
        assertEquals("Exit", canvas.selectedCommand.getLabel());
        turn(RIGHT);
        assertEquals(0, canvas.selectedIndex);
        assertEquals(centre, ((AnimSprite) canvas.items.elementAt(0)).getX());
        assertEquals("New game", canvas.selectedCommand.getLabel());
    }

    @Test
    public void togglesFlipFlagsAndFrames() {
        // Frame 1 shows an option as on and frame 0 as off, as the asserts after each toggle
        // check; with the default settings, sound starts on.
        AnimSprite sound = (AnimSprite) canvas.items.elementAt(canvas.firstItemIndex);
        AnimSprite vibra = (AnimSprite) canvas.items.elementAt(canvas.firstItemIndex + 1);
        AnimSprite light = (AnimSprite) canvas.items.elementAt(canvas.firstItemIndex + 2);
        assertEquals(1, sound.frame);
        select(3);
        assertFalse(midlet.soundEnabled);
        assertEquals(0, sound.frame);
        select(4);
        assertFalse(midlet.vibraEnabled);
        assertEquals(0, vibra.frame);
        select(5);
        assertFalse(midlet.backlightOn);
        assertEquals(0, light.frame);
        // Turning the backlight off sets the emulated light level to 0, and turning it back on
        // sets it to 99.
        assertEquals(0, DeviceControl.lightLevel);
        select(5);
        assertEquals(1, light.frame);
        assertEquals(99, DeviceControl.lightLevel);
    }

    @Test
    public void newGameLoadsAndStartsRace() throws Exception {
        startRace();
        takeClock();
        assertNotNull(canvas.carImage);
        for (int i = 0; i < 11; i++) {
            assertNotNull(canvas.roadImages[i]);
            // Every road tile's bitmap is expected to be exactly 240 bytes.
            assertEquals(240, ((byte[]) canvas.tileBytes.elementAt(i)).length);
        }
        for (int i = 0; i < 7; i++) {
            assertNotNull(canvas.spriteImages[i]);
            // The loop covers wreck slots [0][0] to [2][0], and the next line adds the last slot
            // [2][2].
            assertNotNull(canvas.wreckImages[i / 3][i % 3]);
        }
        assertNotNull(canvas.wreckImages[2][2]);
        for (int i = 0; i < 5; i++) {
            assertNotNull(canvas.numberImages[i]);
            assertNotNull(canvas.segmentTimes[i]);
        }
        assertEquals(0, canvas.levelIndex);
        assertEquals("GET READY", canvas.message);
        // In phase 1, the first key moves the race to phase 2 and shows GO!.
        press(Canvas.KEY_NUM2);
        assertEquals(2, canvas.phase);
        assertEquals("GO!", canvas.message);
        // press has already released the key, so it is pressed again to stay held while the frames
        // run.
        canvas.keyPressed(Canvas.KEY_NUM2);
        long time = canvas.timeRemaining;
        int roadY = canvas.yTop;
        frames(10);
        assertTrue(canvas.speed > 0);
        assertTrue(canvas.distance > 0);
        assertTrue(canvas.yTop > roadY);
        // Ten frames of 100 ms take exactly 1000 from the timer.
        assertEquals(time - 1000, canvas.timeRemaining);
        // Past the road pattern's last entries the road starts it again, and the frame goes on
        canvas.roadIdx = canvas.roadPatterns[0].length - 3;
        canvas.yTop = canvas.getHeight();
        frames(1);
        assertEquals(0, canvas.roadIdx);
        // The frame that restarts the road pattern still takes its 100 ms, for 1100 in all.
        assertEquals(time - 1100, canvas.timeRemaining);
    }

    @Test
    public void roadEdgeHoldsCarBack() throws Exception {
        startRace();
        takeClock();
        canvas.keyPressed(Canvas.KEY_NUM2);
        frames(5);
        assertEquals(0, canvas.collisionCode);
        canvas.keyReleased(Canvas.KEY_NUM2);
        canvas.keyPressed(Canvas.KEY_NUM4);
        int speed;
        int x;
        // The loop steers left until the edge is hit and keeps the speed and x from the frame
        // before, so the hit can be compared against them.
        do {
            speed = canvas.speed;
            x = canvas.carX;
            frames(1);
        } while (canvas.collisionCode == 0 && canvas.carX > 0);
        assertEquals(8, canvas.collisionCode);
        // The edge hit, code 8, cuts the speed to nine tenths and leaves carX where it was.
        assertEquals(speed * 9 / 10, canvas.speed);
        assertEquals(x, canvas.carX);
    }

    @Test
    public void obstaclesSpawnInLanesHitAndWreck() throws Exception {
        startRace();
        takeClock();
        // Spawn records are four ints: type, distance, x and speed. Each record's left and right
        // edges, halved, must fall on clear bits in row 0 of the road tile found at that spawn's
        // distance.
        for (int i = 0; i < canvas.spawnData.length; i += 4) {
            byte[] road = (byte[]) canvas.tileBytes.elementAt(
                    canvas.roadPatterns[0][canvas.spawnData[i + 1] / canvas.distanceUnit]);
            int left = canvas.spawnData[i + 2];
            int right = left + canvas.spriteImages[canvas.spawnData[i]].getWidth();
            assertTrue(left >= 0 && right <= canvas.getWidth());
            assertFalse(canvas.testBitmap(road, left >> 1, 0) || canvas.testBitmap(road, right >> 1, 0));
        }
        // Rear-ended: the car, faster, shoves it and slows down
        RoadObject ahead = obstacle(canvas.carX, canvas.carY + 5 - 30);
        // The car is set to 100 against the obstacle's 10, and the asserted 55 equals (100 + 10) /
        // 2.
        canvas.speed = 100;
        canvas.updateSpawns();
        assertEquals(100, ahead.speed);
        assertEquals(55, canvas.speed);
        assertEquals(55, ahead.targetSpeed);
        assertEquals(canvas.bonusTable[0], canvas.score);
        assertEquals(-(canvas.carY + 5) * 10 + 10 + 50, ahead.distance);
        // Side-swiped while steering right: both give way and it drifts on
        canvas.activeSprites.removeAllElements();
        RoadObject beside = obstacle(canvas.carX + 16, canvas.carY);
        int carX = canvas.carX;
        // The obstacle sits 16 pixels right of the car, and steering right by 8 makes the overlap
        // small enough to count as a side hit.
        canvas.deltaX = 8;
        canvas.updateSpawns();
        // The obstacle ends 4 pixels further right and the car 4 pixels left, and the speed drops
        // from 55 to 49.
        assertEquals(carX + 20, beside.x);
        assertEquals(carX - 4, canvas.carX);
        assertEquals(49, canvas.speed);
        assertEquals(8, beside.dx);
        // Against the road edge: wrecked, and scored once
        canvas.activeSprites.removeAllElements();
        // x 30 lies left of the road on section 0, which starts at 40. Of the two updates, only
        // one may add the type's points.
        RoadObject wreck = obstacle(30, 100);
        int score = canvas.score;
        canvas.updateSpawns();
        canvas.updateSpawns();
        assertEquals(11, wreck.state);
        assertEquals(score + canvas.pointsTable[0], canvas.score);
        // Past the bottom of the screen: dropped
        RoadObject gone = obstacle(80, canvas.getHeight());
        canvas.updateSpawns();
        assertFalse(canvas.activeSprites.contains(gone));
    }

    /* A slow obstacle of type 0 that the next update puts at (x, y), with the car at distance 0 */
    RoadObject obstacle(int x, int y) {
        // update computes y as (0 - distance) / 10 - height, so this distance gives y + 30 -
        // height, which equals y for a sprite 30 pixels high.
        RoadObject o = new RoadObject(new int[]{0, -(y + 30) * 10, x, 10}, 0, canvas);
        canvas.activeSprites.addElement(o);
        return o;
    }

    @Test
    public void stagesAndLevelsEndInWin() throws Exception {
        startRace();
        takeClock();
        press(Canvas.KEY_NUM2);
        // A speed of 10 and a distance one short of segmentEnd let a single frame cross the stage
        // end.
        canvas.speed = 10;
        canvas.timeRemaining = 55000;
        canvas.distance = canvas.segmentEnd - 1;
        frames(1);
        assertEquals("STAGE 2", canvas.message);
        assertEquals(59000 - 100, canvas.timeRemaining);
        toLastStageEnd(0);
        canvas.timeRemaining = 20000;
        int score = canvas.score;
        frames(1);
        assertEquals("LEVEL 1 COMPLETE", canvas.message);
        assertEquals(score + 10 + 20000 + 1000 * canvas.segmentTimes[0][6] + 10000, canvas.score);
        // After a level, the race waits for a key before loading the next one.
        assertTrue(canvas.waitingStart);
        press(Canvas.KEY_NUM2);
        frames(1);
        assertEquals(1, canvas.levelIndex);
        assertEquals("GET READY", canvas.message);
        assertEquals(1000 * canvas.segmentTimes[1][0], canvas.timeRemaining);
        press(Canvas.KEY_NUM2);
        // Jumping straight to level 4, the last, means finishing its last stage wins the game.
        canvas.levelIndex = 4;
        toLastStageEnd(4);
        canvas.speed = 10;
        frames(1);
        assertEquals("YOU WIN!", canvas.message);
        assertTrue(canvas.gameOver);
        // The ending runs on for these frames, and then the name box appears on the display
        // thread, hence the waitFor.
        frames(20);
        waitFor("the name box", () -> current() instanceof TextBox);
    }

    /* Puts the car just short of the end of the level's last stage */
    void toLastStageEnd(int level) {
        // This selects the level's last stage, whose end is distanceUnit times its length.
        canvas.stageIndex = canvas.segmentLengths[level].length - 1;
        canvas.segmentEnd = canvas.distanceUnit * canvas.segmentLengths[level][canvas.stageIndex];
        canvas.distance = canvas.segmentEnd - 1;
    }

    @Test
    public void timeOutEndsInGameOver() throws Exception {
        startRace();
        takeClock();
        press(Canvas.KEY_NUM2);
        canvas.timeRemaining = 500;
        frames(1);
        assertEquals("GAME OVER", canvas.message);
        assertTrue(canvas.gameOver);
        frames(15);
        // After 15 more frames the race reaches phase 999 with finalImage prepared, and 32 frames
        // later the name box is shown.
        assertEquals(999, canvas.phase);
        assertNotNull(canvas.finalImage);
        frames(32);
        waitFor("the name box", () -> current() instanceof TextBox);
    }

    @Test
    public void highScoresAskForNameKeepOrderAndLast() throws Exception {
        startRace();
        takeClock();
        // While the table has room, each of these eight mixed scores enters, and insertion sorts
        // them highest first.
        int[] scores = {500, 900, 700, 100, 300, 800, 200, 600};
        for (int i = 0; i < scores.length; i++) {
            finish(scores[i], "P" + scores[i]);
        }
        assertEquals(8, midlet.scoreCount);
        assertEquals("P900", midlet.scoreNames[0]);
        assertEquals(800, midlet.scoreValues[1]);
        assertEquals(100, midlet.scoreValues[7]);
        // Too low for the table: no name asked
        canvas.score = 50;
        midlet.endGame();
        // The pause lets any pending display change happen; the canvas must still be current,
        // showing the scores, with no name box.
        Thread.sleep(300);
        assertSame(canvas, current());
        assertEquals(3, midlet.screen);
        assertEquals(100, midlet.scoreValues[7]);
        // A new best pushes the lowest out
        finish(1000, "Best");
        assertEquals("Best", midlet.scoreNames[0]);
        // 1000 goes to the top, 100 drops off, and 200 becomes the lowest.
        assertEquals(200, midlet.scoreValues[7]);
        // A new start reads the table back from the RecordStore
        GameMidlet again = new GameMidlet();
        MIDletBridge.setThreadMIDletContext(null);
        assertEquals(8, again.scoreCount);
        assertEquals("Best", again.scoreNames[0]);
        assertEquals(200, again.scoreValues[7]);
    }

    /* Ends a race with the score and enters the name it asks for */
    void finish(int score, String name) throws InterruptedException {
        canvas.score = score;
        midlet.endGame();
        waitFor("the name box", () -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        // Typing takes a while: the score screen's stopped thread ends meanwhile
        Thread.sleep(150);
        box.setString(name);
        // The OK command is delivered directly, as the name box would deliver it.
        midlet.commandAction(midlet.okCommand, box);
        assertEquals(3, midlet.screen);
    }

    @Test
    public void scoresAndHelpScreensOpenAndReturn() {
        select(1);
        assertEquals(3, midlet.screen);
        assertNotNull(canvas.scrollThread);
        press(FIRE);
        assertEquals(1, midlet.screen);
        select(2);
        assertEquals(4, midlet.screen);
        for (int i = 0; i < canvas.lines.size(); i++) {
            // Every wrapped help line must fit within textMaxWidth in the small font.
            assertTrue(canvas.smallFont.stringWidth((String) canvas.lines.elementAt(i)) <= canvas.textMaxWidth);
        }
        assertEquals("Version 1.0.0", canvas.lines.lastElement());
        canvas.keyPressed(DOWN);
        // Holding DOWN keeps scrolling until the offset reaches maxScroll, and holding UP brings
        // it back to 0.
        waitFor("the end of the text", () -> canvas.scrollOffset == canvas.maxScroll);
        assertTrue(canvas.maxScroll > 0);
        canvas.keyReleased(DOWN);
        canvas.keyPressed(UP);
        waitFor("the top of the text", () -> canvas.scrollOffset == 0);
        canvas.keyReleased(UP);
        press(FIRE);
        assertEquals(1, midlet.screen);
    }

    @Test
    public void softKeyLeavesRaceForMenu() {
        startRace();
        // The left soft key leaves the race for the menu: the game thread is stopped and the menu
        // progress is reset to 0.
        canvas.keyPressed(SOFT1);
        assertEquals(1, midlet.screen);
        assertNull(canvas.gameThread);
        assertNotNull(canvas.menuThread);
        assertEquals(0, canvas.menuProgress);
    }

    @Test
    public void exitEndsMidlet() {
        select(6);
        // Exit calls notifyDestroyed, so the emulator no longer reports this midlet as current,
        // and destroyApp has already stopped the menu thread.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertNull(canvas.menuThread);
    }
}
