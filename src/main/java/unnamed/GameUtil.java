/*
 * Static helpers for a MIDP game: reading nibble-swapped text resources as arrays of lines, saving
 * and loading a single record in an RMS store, wrapping text for a fixed-advance bitmap font, and
 * drawing that font and tiled sprites. loadSprites must run before wrapText, wrapLines,
 * drawString, getHeight or getAdvance, because those read the spriteSets, advances and heights
 * arrays it fills by set number. Text from readLines can be passed to wrapLines, and drawString
 * then draws each resulting row glyph by glyph through drawChar.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
    // button labels: can override default OK / BACK
    public static String okLabel = "OK";
    public static String backLabel = "BACK";

    public static void setLabels(String ok, String back) { okLabel = ok; backLabel = back; }
    /**
     * A missing resource gives an empty array, because parseLines catches the failure caused by a
     * null stream.
     */
    public static String[] readLines(String file) { return parseLines(openResource(file)); }
 
    public static InputStream openResource(String file) {
    // Looks the path up through a system class's getResourceAsStream, which returns null when no
    // resource matches.
    return Runtime.getRuntime().getClass().getResourceAsStream(file);
    }

    // resource text is stored with the nibbles of each byte swapped; lines starting with '#' are skipped
    private static String[] parseLines(InputStream input) {
        Vector vector = new Vector();
        StringBuffer buffer = new StringBuffer();
        try {
            byte[] read = new byte[256];
            int readMore = 0;
            // Stays set while skipping a line that began with '#', so such lines add nothing to
            // the result, not even an empty entry.
            int inComment = 0;
            while ((readMore = input.read(read)) != -1) {
                for (int i = 0; i < readMore; i++) {
                    byte c = swapNibbles(read[i]);
                    // Carriage returns are dropped, so CRLF and LF text split into the same lines.
                    if (c == 0xd) continue;
                    else if (c == 0xa) {
                        if (inComment > 0) {
                            inComment = 0;
                            continue;
                        }
                        // Blank lines are kept as empty strings, unlike comment lines.
                        if (buffer.length() > 0) {
                            if (buffer.charAt(0) != '#')
                                vector.addElement(buffer.toString());
                            buffer.setLength(0);
                        } else {
                            vector.addElement("");
                        }
                        continue;
                    }
                    if (inComment > 0) continue;
                    // '#' marks a comment only as the first character of a line; anywhere else it
                    // is kept as text.
                    if (c == 0x23 && buffer.length() == 0) {
                        inComment++;
                        continue;
                    }
                    buffer.append((char)c);
                }
            }
            // Keeps a final line that has no trailing newline.
            if (buffer.length() > 0)
                vector.addElement(buffer.toString());
            input.close();
        } catch (Throwable t) {}
        return toArray(vector);
    }

    private static byte swapNibbles(byte o) {
        int i = o;
        // Exchanges the high and low four bits, so 0x12 becomes 0x21; masking with 0xf0 drops the
        // sign extension of negative bytes.
        i = (i & 0xf) << 4 | (i & 0xf0) >> 4;
        return (byte)i;
    }

    public static void drawBox(Graphics g, int color, int x, int y, int w, int h, boolean fill) {
        g.setColor(color);
        if (fill) g.fillRect(x, y, w, h);
        else g.drawRect(x, y, w, h);
    }
    
    /**
     * Covers a w by h area with copies of the sprite, cropping the last column and row; with a
     * 16-wide sprite and w 40, tiles start at 0, 16 and 32 with widths 16, 16 and 8.
     */
    public static void drawTiled(Graphics g, Sprite s, int x0, int y0, int w, int h) {
        int sw = s.width;
        int sh = s.height;
        for (int y = 0; y < h; y += Math.min(sh, h-y)) {
            int th = Math.min(sh, h-y);
            for (int x = 0; x < w; x += Math.min(sw, w-x)) {
                int tw = Math.min(sw, w-x);
                s.drawRegion(g, x0+x, y0+y, 0, 0, tw, th);
            }
        }
    }

    static private String[] toArray(Vector v) {
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }
    
    static
    public boolean saveRecord(byte[] buffer, String rs) {
        RecordStore save = null;
        try {
            // The store name is rs with a fixed suffix, and the store is created if it does not
            // exist.
            save = RecordStore.openRecordStore(rs+"PelviVan", true);
            
            // Keeps only one record: record 1 is overwritten once any record exists, and the first
            // save adds it to the empty store.
            if (save.getNumRecords() != 0)
                save.setRecord(1, buffer, 0, buffer.length);
            else
                save.addRecord(buffer, 0, buffer.length);
            save.closeRecordStore();
            return true;
        } catch (Throwable t) {
            if (save != null) try {
                save.closeRecordStore();
            } catch (Throwable t1) {}
        }
        
        // Reached only after a failure; it shows an error alert on the midlet's display and
        // reports false.
        Alert alert = new Alert("SAVE ERROR", "Dati non salvati! Liberare spazio in memoria.", null, AlertType.ERROR);
        Display.getDisplay(MainCanvas.midlet).setCurrent(alert);
        return false;
    
    }
    static
    public byte[] loadRecord(String rs) {
        byte[] buffer = null;
        RecordStore save = null;
        try {
            // The store is not created here, so a missing store throws and the method returns
            // null, as it does for an empty store.
            save = RecordStore.openRecordStore(rs+"PelviVan", false);
            if (save.getNumRecords() != 0)
                buffer = save.getRecord(1);
            save.closeRecordStore();
        } catch (Throwable t) {
            if (save != null) try {
                save.closeRecordStore();
            } catch (Throwable t1) {}
        }
        
        return buffer;
    }

    /**
     * Returns null when the resource is absent; otherwise reads it whole in 128-byte blocks, and
     * any IOException reaches the caller.
     */
    public static byte[] readResource(String file) throws IOException {
        byte[] b = null;
        InputStream in = openResource(file);
        if (in == null)
            return null;
        byte[] block = new byte[128];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bytes = 0;
        while ((bytes = in.read(block)) != -1)
            out.write(block, 0, bytes);
        in.close();
        b = out.toByteArray();
        out.close();
        return b;
    }

    public static String[] wrapText(String text, int width, int font) {
        Vector v = new Vector();
        // The font has a fixed advance, so the line width in pixels becomes a character count;
        // width 100 with advance 8 gives 12 characters.
        addWrapped(v, text, width / getAdvance(font));
        return toArray(v);
    }

    public static String[] wrapLines(String[] text, int width, int font) {
        Vector v = new Vector();
        int maxChars = width / getAdvance(font);
        for (int i = 0; i < text.length; i++) {
            addWrapped(v, text[i], maxChars);
        }
        return toArray(v);
    }

    private static void addWrapped(Vector v, String line, int maxChars) {
        while (line.length() > maxChars) {
            // Breaks after the last space at index maxChars-1 or earlier, or cuts hard at maxChars
            // if there is none. With maxChars 8, "hello world foo" gives "hello", then "world",
            // then "foo".
            int l = line.lastIndexOf(32, maxChars-1);
            if (l == -1) l = maxChars;
            else l++;
            v.addElement(line.substring(0, l).trim());
            line = line.substring(l);
        }
        
        if (line.length() <= maxChars) {
            v.addElement(line.trim());
        }
    }

    public static Sprite[][] spriteSets;
    public static int[] advances;
    public static int[] heights;
    /**
     * Entry i of each array comes from sprites[i], so that index is the font set number used by
     * every text method; each sheet is aligned left-top before its frames are taken.
     */
    public static void loadSprites(SpriteSheet[] sprites) {
        spriteSets = new Sprite[sprites.length][];
        advances = new int[sprites.length];
        heights = new int[sprites.length];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].align(Graphics.LEFT, Graphics.TOP);
            spriteSets[i] = sprites[i].frames;
            advances[i] = sprites[i].width;
            heights[i] = sprites[i].height;
        }
    }
    
    public static int getHeight(int set) {
        return heights[set];
    }

    public static int getAdvance(int set) {
        return advances[set];
    }
    
    private static void drawChar(Graphics g, char c, int set, int x, int y, int cutter) {
        // Glyphs cover the 64 characters from '!' onward; space and anything outside that range
        // draw nothing but still take an advance in drawString.
        int ch_index = c - 0x21;
        if (ch_index < 0 || ch_index >= 64) return;
        Sprite ch = spriteSets[set][ch_index];
        int ch_h = ch.height;
        int ch_y = ch.offsetY;
        // cutter 0 draws the whole glyph. A negative cutter keeps only the rows above -cutter,
        // measured from the glyph's offsetY origin. A positive cutter keeps only the rows from
        // cutter down. With offsetY 0, height 10 and cutter -4, rows 0 to 3 are drawn.
        if (cutter < 0) {
            cutter = -cutter;
            if (cutter > ch_y + ch_h) ch.drawAt(g, x, y);
            else if (cutter > ch_y) ch.drawRegion(g, x, y, 0, 0, ch.width, cutter-ch_y);
        }
        else if (cutter != 0 && cutter > ch_y) {
            // A positive cutter at or below the glyph's bottom hides the glyph entirely.
            if (cutter < ch_y + ch_h) {
                int ch_cut = Math.max(cutter - ch_y, 0);
                ch.drawRegion(g, x, y, 0, ch_cut, ch.width, ch.height-ch_cut);
            }
        }
        else ch.drawAt(g, x, y);
    }

    public static void drawString(Graphics g, String text, int set, int ax, int ay, int anchor, int cutter) {
        int l = text.length();
        int w = advances[set] * l;
        // anchor 0 left-aligns, 1 centres and 2 right-aligns the string at ax; 5 characters with
        // advance 8 and anchor 1 start at ax-20.
        int x = anchor * w / 2;
        for (int i = 0; i < l; i++) {
            drawChar(g, text.charAt(i), set, ax+i*advances[set]-x, ay, cutter);
        }
    }
    
    public static void drawString(Graphics g, String text, int set, int ax, int ay, int anchor) {
        drawString(g, text, set, ax, ay, anchor, 0);
    }

}
