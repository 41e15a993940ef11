import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite whose image holds its frames side by side; one frame is drawn at a time.
 */
public class AnimSprite {

    Image image;
    int frameWidth;
    int frameHeight;
    int frame = 0;                     // Frame drawn, counted from the left of the image
    int x = 0;
    int y = 0;

    public AnimSprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void setFrame(int f) {
        frame = f;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getHeight() {
        return frameHeight;
    }

    /*
     * Draws the current frame at the sprite's position moved by (x, y).
     */
    public void draw(Graphics g, int x, int y) {
        // clipRect only narrows the clip already set, so the old clip is kept here and put back
        // after the draw; otherwise everything drawn later would stay inside this frame.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Graphics has no drawRegion here: the clip shows one frame of the whole image, which is
        // drawn shifted left by the frames before it.
        g.clipRect(this.x + x, this.y + y, frameWidth, frameHeight);
        // With frameWidth 16 and frame 2 at x 10, the image starts at -22, so its columns 32 to 47
        // fill the clip at 10 to 25.
        g.drawImage(image, this.x + x - frame * frameWidth, this.y + y,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
