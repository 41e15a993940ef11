import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules that play rests on: keys, collision codes and the obstacles' own moves.
 */
public class GameRulesTest extends GameDriver {

    @Test
    public void onlySingleKeysMoveAndAnyReleaseStopsAll() throws Exception {
        startRace();
        takeClock();
        // key, then the inputDir (1 accelerate, 6 brake) and steerDir (2 left, 5 right) it gives
        int[][] keys = {
                {Canvas.KEY_NUM1, 1, 2}, {Canvas.KEY_NUM3, 1, 5}, {Canvas.KEY_NUM7, 6, 2},
                {Canvas.KEY_NUM9, 6, 5}, {Canvas.KEY_NUM4, 0, 2}, {LEFT, 0, 2}, {Canvas.KEY_NUM6, 0, 5},
                {RIGHT, 0, 5}, {Canvas.KEY_NUM2, 1, 0}, {UP, 1, 0}, {Canvas.KEY_NUM8, 6, 0}, {DOWN, 6, 0},
                {Canvas.KEY_NUM5, 6, 0}, {FIRE, 6, 0}, {Canvas.KEY_NUM0, 0, 0}};
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i][0]);
            assertEquals("input of key " + keys[i][0], keys[i][1], canvas.inputDir);
            assertEquals("steering of key " + keys[i][0], keys[i][2], canvas.steerDir);
            // Releasing any key clears keyState and both directions.
            canvas.keyReleased(keys[i][0]);
            assertEquals(0, canvas.keyState);
            // Neither is ever negative here, so a sum of 0 means both are 0.
            assertEquals(0, canvas.inputDir + canvas.steerDir);
        }
        // A second key held with the first adds nothing, and letting go of either stops both
        canvas.keyPressed(Canvas.KEY_NUM4);
        canvas.keyPressed(Canvas.KEY_NUM2);
        // The first key wins; a second held key leaves its directions as they were.
        assertEquals(0, canvas.inputDir);
        assertEquals(2, canvas.steerDir);
        canvas.keyReleased(Canvas.KEY_NUM2);
        assertEquals(0, canvas.keyState);
        assertEquals(0, canvas.steerDir);
    }

    @Test
    public void collisionCodesFollowTheCornersOffTheRoad() {
        startRace();
        // The race starts on section 0, whose road runs from x 40 to 134; rows below the road
        // sections and far above the screen are outside every bitmap.
        assertEquals(0, canvas.checkCollision(70, 150, 20, 30, 0));
        assertEquals(1, canvas.checkCollision(30, 150, 130, 30, 0));
        assertEquals(8, canvas.checkCollision(30, 150, 20, 30, 0));
        assertEquals(4, canvas.checkCollision(125, 150, 20, 30, 0));
        assertEquals(9, canvas.checkCollision(30, 150, 20, 200, 0));
        assertEquals(5, canvas.checkCollision(125, 150, 20, 200, 0));
        // With the rectangle running far above the screen, steering into the edge it is off gives
        // 6 on the right and 10 on the left; steering away gives 0.
        assertEquals(6, canvas.checkCollision(125, -1000, 20, 1150, 8));
        assertEquals(10, canvas.checkCollision(30, -1000, 20, 1150, -8));
        assertEquals(0, canvas.checkCollision(125, -1000, 20, 1150, -8));
    }

    @Test
    public void obstaclesCollideAndMoveByTheirOwnRules() {
        startRace();
        RoadObject o = new RoadObject(new int[]{2, 1000, 50, 12}, 0, canvas);
        // Speed 12 is under 15, so this one does not weave; 15 does.
        assertEquals(0, o.state);
        assertEquals(10, new RoadObject(new int[]{2, 1000, 50, 15}, 0, canvas).state);
        // It enters at the top when the car's distance reaches its own, then drives on
        assertTrue(o.update(1000));
        // At equal distances y is minus the height, 30 for type 2.
        assertEquals(-30, o.y);
        // It drove on by its speed of 12.
        assertEquals(1012, o.distance);
        o.y = 100;
        assertEquals(0, o.collide(70, 100, 20, 30, 8));
        // A side overlap within the step 8 counts as from the side; the same overlap with dx 0 is
        // head-on.
        assertEquals(1, o.collide(66, 100, 20, 30, 8));
        assertEquals(2, o.collide(66, 100, 20, 30, 0));
        // Across its full width but only five rows deep: still code 2.
        assertEquals(2, o.collide(50, 125, 20, 30, 8));
        // Speed heads for the target at the acceleration, without overshooting
        o.setTarget(15, 200);
        o.dx = 3;
        o.update(1000);
        // Step 200 / 100 = 2: 12 becomes 14, then stops at 15 instead of 16.
        assertEquals(14, o.speed);
        // dx 3 moves x from 50 to 53.
        assertEquals(53, o.x);
        o.update(1000);
        assertEquals(15, o.speed);
        // A wreck stays put and plays its three frames once
        o.state = 11;
        int distance = o.distance;
        o.update(1000);
        o.update(1000);
        o.update(1000);
        assertEquals(distance, o.distance);
        // Three updates, but the frame stops at 2.
        assertEquals(2, o.wreckFrame);
        // Gone once wholly below or above the screen
        assertFalse(o.update(distance + (canvas.getHeight() + 30) * 10));
        // Ten units behind it, y is -31, one row above -height.
        assertFalse(o.update(distance - 10));
    }
}
