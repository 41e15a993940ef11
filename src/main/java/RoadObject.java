/**
 * An obstacle on the road, made from one spawn of GameCanvas.buildSpawns. It drives at its own
 * speed and can be pushed, side-swiped, made to weave and wrecked against the road edge.
 */
public class RoadObject {

    GameCanvas canvas;
    int type;                          // Obstacle type, indexing the canvas's sprite and points tables
    int distance;                      // Road distance, in the same units as the car's
    int x;
    int y;
    int width;
    int height;
    int speed;
    int targetSpeed;                   // Speed the obstacle heads for
    /**
     * The step is acceleration / 100 whole units, so 250 gives 2 and anything under 100 gives 0.
     */
    int acceleration = 100;            // Speed change per frame, in hundredths of a speed unit
    int dx = 0;                        // Sideways movement per frame
    /**
     * 10 weaves across the road, 11 is wrecked.
     */
    int state = 0;
    int wreckRow;
    int wreckFrame = 0;

    public RoadObject(int[] spawnData, int offset, GameCanvas canvas) {
        this.canvas = canvas;
        type = spawnData[offset];
        distance = spawnData[offset + 1];
        x = spawnData[offset + 2];
        speed = spawnData[offset + 3];
        targetSpeed = speed;
        width = canvas.spriteImages[type].getWidth();
        height = canvas.spriteImages[type].getHeight();
        // Spawn speeds run from 5 to 19; the fastest third of the obstacles weave.
        if (speed >= 15) {
            state = 10;
        }
        wreckRow = type % 3;
    }

    /*
     * Moves the obstacle for one frame; returns false once it has left the screen.
     */
    public boolean update(int distance) {
        // The road scrolls one pixel per 10 distance units, and an obstacle enters at the top of
        // the screen when the car's distance passes its own.
        y = (distance - this.distance) / 10 - height;
        if (state == 11) {
            // A wreck stays where it crashed and plays its frames once.
            if (wreckFrame < 2) {
                wreckFrame++;
            }
        } else {
            // Its own distance grows by its speed, so an obstacle as fast as the car keeps its y.
            this.distance += speed;
            adjustTo(targetSpeed, acceleration);
            x += dx;
        }
        // Kept while any of its rows is on the screen.
        return y >= -height && y < canvas.getHeight();
    }

    /**
     * Codes: 0 the rectangle does not touch the obstacle, 1 it came in from the side by no more
     * than its sideways step dx, 2 it hit head-on or from behind.
     */
    public int collide(int x, int y, int w, int h, int dx) {
        int overlapX = Math.min(x + w, this.x + width) - Math.max(x, this.x);
        int overlapY = Math.min(y + h, this.y + height) - Math.max(y, this.y);
        if (overlapX <= 0 || overlapY <= 0) {
            return 0;
        }
        // A side overlap no wider than the sideways step means the rectangle moved in from the
        // side this frame; with dx 0 every touch is code 2.
        if (overlapX <= Math.abs(dx)) {
            return 1;
        }
        return 2;
    }

    /*
     * The car, faster, shoves the obstacle from behind up to its own speed.
     */
    public void push(int speed) {
        this.speed = speed;
    }

    public void setTarget(int speed, int acceleration) {
        targetSpeed = speed;
        this.acceleration = acceleration;
    }

    /*
     * Heads for targetSpeed and moves the speed one frame's step toward it.
     */
    public void adjustTo(int targetSpeed, int acceleration) {
        setTarget(targetSpeed, acceleration);
        int step = acceleration / 100;
        if (speed < targetSpeed) {
            // Min and max stop at the target: from 12 toward 15 with step 2 the speed goes 14,
            // then 15.
            speed = Math.min(speed + step, targetSpeed);
        } else {
            speed = Math.max(speed - step, targetSpeed);
        }
    }
}
