/*
 * Wraps an Image with a drawing offset, so it is drawn relative to an anchor point, and can cut
 * sub-images out of another Sprite's image. setAnchor and alignInBox set offsetX and offsetY,
 * which drawAt and drawRegion add to every draw position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int width, height;
    public int offsetX, offsetY;
    public Image image;
    
    public Sprite(String file) {
        image = loadImage(file);
        width = image.getWidth();
        height = image.getHeight();
    }
    
    /**
     * Gives null instead of throwing when the image cannot be loaded.
     */
    private static Image  loadImage(String file) {
        Image image = null;
        try {
            image = Image.createImage(file);
        } catch (Throwable t) {}
        return image;
    }

    public Sprite(Sprite sprites, int x, int y, int w, int h) {
        this(sprites.image, x, y, w, h, 0);
    }
    
    /**
     * Crops the requested rectangle to the source image's size; an empty result keeps a null image
     * and zero size.
     */
    private Sprite(Image img, int x, int y, int w, int h, int transform) {
        int iw = img.getWidth();
        int ih = img.getHeight();
        if (w + x > iw) w = iw - x;
        if (h + y > ih) h = ih - y;
        if (w == 0 || h == 0) {
            width = w; height = h;
        } else {
            image = Image.createImage(img, x, y, w, h, transform);
            width = image.getWidth(); height = image.getHeight();
        }
    }
    
    public Sprite(Sprite sprites, int x, int y, int w, int h, int transform) {
        this(sprites.image, x, y, w, h, transform);
    }
    
    /**
     * Makes the sprite's own box sit around the draw point; a 20-wide sprite with HCENTER gets
     * offsetX -10.
     */
    public final void setAnchor(int ax, int ay) {
        alignInBox(ax, ay, width, height, 0, 0);
    }
    
    /**
     * An anchor value other than the three handled on an axis leaves that axis's offset unchanged.
     */
    public final void alignInBox(int fx, int fy, int bw, int bh, int x, int y) {
        switch (fx) {
            case Graphics.HCENTER: offsetX = x - (bw >> 1); break;
            case Graphics.LEFT:    offsetX = x;             break;
            case Graphics.RIGHT:   offsetX = x - bw;        break;
        }
        switch (fy) {
            case Graphics.VCENTER: offsetY = y - (bh >> 1); break;
            case Graphics.TOP:     offsetY = y;             break;
            case Graphics.BOTTOM:  offsetY = y - bh;        break;
        }
    }
    
    public final void drawAt(Graphics g, int x, int y) {
        g.drawImage(image, x+offsetX, y+offsetY, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * A request for the full image uses drawAt; a partial region is placed at its own position
     * within the sprite, so it lines up with a full draw.
     */
    public final void drawRegion(Graphics g, int x, int y, int sx, int sy, int w, int h) {
        if (sx == 0 && sy == 0 && w == width && h == height)
            drawAt(g, x, y);
        else
            g.drawRegion(image, sx, sy, w, h, 0, x+offsetX+sx, y+offsetY+sy, Graphics.TOP | Graphics.LEFT);
    }
}
