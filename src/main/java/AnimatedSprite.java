/*
 * Draws one frame at a time from a strip image whose frames are stacked vertically, each as tall
 * as the image height divided by the frame count. Callers pick the frame with setFrame, place the
 * sprite with setPosition and then call draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
    protected int drawX;
    protected int drawY;
    protected boolean visible = true;
    protected boolean hidden;
    protected int frameIndex;
    public int frameHeight;
    public int frameWidth;
    private int frameCount;
    Image image;

    AnimatedSprite(Image image, int frameCount) {
        this.frameCount = frameCount;
        // A frameCount of zero throws ArithmeticException here; a 120-pixel-tall image with 12
        // frames gives 10-pixel frames.
        this.frameHeight = image.getHeight() / frameCount;
        this.frameWidth = image.getWidth();
        this.image = image;
    }

    void setFrame(int frame) {
        // Wraps large indices, so frame 13 of 12 frames shows frame 1.
        this.frameIndex = frame % this.frameCount;
    }

    void setPosition(int x, int y) {
        this.drawX = x;
        this.drawY = y;
        if (y > 128 || y + this.frameHeight < 0) {
            hidden = true;
        } else {
            hidden = false;
        }
        hidden=false;
    }

    void draw(Graphics g) {
        if (visible && !hidden) {
            g.setClip(this.drawX, this.drawY, this.frameWidth, this.frameHeight);
            // The clip exposes one frame; shifting the image up frameIndex*frameHeight puts that
            // frame at drawY.
            g.drawImage(this.image, this.drawX, this.drawY - this.frameIndex * this.frameHeight, Graphics.TOP | Graphics.LEFT);
            // Restores a 128 by 128 clip so later drawing is not limited to this sprite's frame.
            g.setClip(0, 0, 128, 128);
        }
    }

    Image getImage() {
        return image;
    }
}
