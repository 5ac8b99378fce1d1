/*
 * Shared static helpers for a MIDP game. They start the game through the stored midlet, load
 * images and whole resources into memory, split text and wrap it by pixel width, draw clipped
 * image regions, digit strips and framed boxes, and do small integer sums for random picks and
 * percentage bonuses. The constructor must run before start or getCurrentScreen, because it sets
 * the static midlet they use. The clipping helpers save the caller's clip, narrow it, draw, then
 * restore it. A missing image from loadImage comes back as null, which the drawRegion variants
 * skip without drawing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameMIDlet;

/**
 * 游戏的启动，以及资源读取、绘图、文字排版和数值计算的公共方法
 */
public final class GraphicsUtil {
    /**
     * Set by the constructor and static, so every static helper reaches the same midlet; it is
     * null until a GraphicsUtil has been constructed.
     */
    private static GameMIDlet midlet;
    /**
     * One generator shared by random and sampleIndices.
     */
    private static final Random random = new Random();

    public GraphicsUtil(GameMIDlet m) {
        midlet = m;
    }

    /**
     * 建立游戏（画布、数据、各界面），然后显示启动画面
     */
    public final void start() {
        midlet.restartGame();
        midlet.resumeAfterPause();
    }

    public static Displayable getCurrentScreen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static Image loadImage(String path) {
        try {
            // Any IOException is printed and turned into null, so callers must accept a null
            // image.
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("image " + path + ": " + e);
            return null;
        }
    }

    /**
     * @return 资源的全部内容
     */
    public static InputStream openResource(Class owner, String path) throws IOException {
        // A null stream means no resource exists at this path; it becomes an IOException carrying
        // the path, so the caller sees which file was missing.
        InputStream in = owner.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            // read returns -1 at the end of the stream, which ends the loop; each pass copies only
            // the len bytes actually read, so a final read of 300 bytes writes 300, not 1024.
            for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        // The whole content is now in memory, so available() on the returned stream reports its
        // full length, and readText relies on that to size its buffer and fill it in one read.
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * @return 按 UTF-8 读出的文本，读不到时为空串
     */
    public static String readText(Object owner, String path) {
        try {
            InputStream in = openResource(owner.getClass(), path);
            byte[] data = new byte[in.available()];
            in.read(data);
            return new String(data, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * @return 按 separator 切开的各段（保留空段）
     */
    public static String[] split(String text, char separator) {
        if (text == null) {
            return null;
        }
        Vector pieces = new Vector();
        int start = 0;
        // Each separator closes the piece before it, and the search resumes one past it. Example:
        // "a,,b" with ',' gives "a", then the empty piece between the two commas, and the tail
        // added after the loop gives "b".
        for (int end = text.indexOf(separator); end >= 0; end = text.indexOf(separator, start)) {
            pieces.addElement(text.substring(start, end));
            start = end + 1;
        }
        // The text after the last separator is always added, so a trailing separator gives a final
        // empty piece and text with no separator gives a one-element array.
        pieces.addElement(text.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    public static String[] wrapText(String text, Font font, int maxWidth) {
        // '$' is the default extra forced break, alongside the newline that always forces one.
        return wrapText(text, font, new char[] {'$'}, maxWidth);
    }

    /**
     * 按像素宽度折行，遇到 breaks 中的字符或换行符时强制换行
     */
    public static String[] wrapText(String text, Font font, char[] breaks, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A newline always forces a break and the breaks array adds more forcing characters;
            // the forcing character itself is dropped from the output.
            boolean forced = c == '\n';
            for (int j = 0; j < breaks.length; j++) {
                forced |= c == breaks[j];
            }
            if (forced) {
                // A forced break emits the current line even when it is empty, so two breaks in a
                // row produce an empty line.
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                // A character starts a new line only if appending it would pass maxWidth and the
                // line already holds something, so every line gets at least one character, even
                // one wider than maxWidth.
                if (line.length() > 0 && font.stringWidth(line.toString() + c) > maxWidth) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                line.append(c);
            }
        }
        // Only a non-empty remainder becomes a last line, so text ending in a break adds no
        // trailing empty line.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * 在 (x, y, w, h) 内用当前颜色画折行后的文字
     */
    public static void drawWrappedText(Graphics g, int x, int y, int w, int h, String text) {
        String[] lines = wrapText(text, Fonts.font, w);
        // clipRect only narrows the caller's clip, so lines that run below y + h are cut off; the
        // saved clip is put back afterwards.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int i = 0; i < lines.length; i++) {
            // Line i is drawn lineHeight * i below the top; for example, the third line is at y +
            // 2 * lineHeight.
            g.drawString(lines[i], x, y + i * Fonts.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawCenteredText(Graphics g, int x, int y, int width, String text) {
        // The text's horizontal centre sits on x + width / 2, with y as its top.
        g.drawString(text, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * 把图片中 (sx, sy, w, h) 一块按 anchor 画在 (x, y)；图片外的部分不画
     */
    public static void drawRegion(Graphics g, int x, int y, Image img, int sx, int sy, int w, int h, int anchor) {
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        // Converts the anchor to a top-left corner: for a 20×10 region, HCENTER moves x left by 10
        // and BOTTOM moves y up by 10; without these flags the point is already the left or top.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // The clip shrinks to the w×h destination box, and the whole image is drawn shifted by
        // (sx, sy), so only the wanted region falls inside the box.
        g.clipRect(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip, so later drawing is not confined to this box.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
        drawRegion(g, img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Graphics.drawRegion，区域先裁到图片之内
     */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        // MIDP's drawRegion throws IllegalArgumentException for a source area that reaches past
        // the image, so the width and height are cut to what remains from (sx, sy). Example: a
        // 64-wide image with sx 50 and w 20 draws 14 columns.
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (sx < 0 || sy < 0 || w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * 用竖排十个数字的图片画数字
     */
    public static void drawNumber(Graphics g, Image digits, String number, int x, int y, int digitW, int digitH) {
        for (int i = 0; i < number.length(); i++) {
            // Digit d is taken from the strip at source row d * digitH. Characters outside '0' to
            // '9' are not drawn but still use a slot, because x advances with i, so "1-2" leaves a
            // gap digitW wide.
            int digit = number.charAt(i) - '0';
            if (digit >= 0 && digit <= 9) {
                drawRegion(g, x + i * digitW, y, digits, 0, digit * digitH, digitW, digitH, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * 三层边框（由外向内 outer, middle, inner），不填充
     */
    public static void drawBox(int x, int y, int w, int h, Graphics g, int outer, int middle, int inner) {
        g.setColor(outer);
        // Graphics.drawRect covers width + 1 by height + 1 pixels. So this outer ring spans x - 1
        // to x + w, one pixel outside the area, the middle ring traces the area's own edge, and
        // the inner ring lies one pixel inside it.
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(middle);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(inner);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * @return [lo, hi) 内的随机整数
     */
    public static int random(int lo, int hi) {
        // hi must be greater than lo, because nextInt throws IllegalArgumentException for a bound
        // of zero or less; random(3, 5) returns 3 or 4.
        return lo + random.nextInt(hi - lo);
    }

    /**
     * @return [0, n) 内 k 个互不相同的随机下标
     */
    public static int[] sampleIndices(int n, int k) {
        int[] all = new int[n];
        for (int i = 0; i < n; i++) {
            all[i] = i;
        }
        int[] picked = new int[k];
        // Partial Fisher-Yates shuffle: position i takes a random entry from the unpicked tail
        // all[i..n-1], and all[i] moves into the vacated slot so it can still be picked. Example
        // with n = 4 and k = 2: if j is 2 first, picked[0] = 2 and all becomes {0,1,0,3}. k must
        // not exceed n, or random(i, n) gets an empty range.
        for (int i = 0; i < k; i++) {
            int j = random(i, n);
            picked[i] = all[j];
            all[j] = all[i];
        }
        return picked;
    }

    /**
     * @return value 增加 percent %
     */
    public static int applyBonus(int value, int percent) {
        // The product is formed before dividing, and the division truncates toward zero:
        // applyBonus(205, 5) is 205 + 1025 / 100 = 215. value * percent is int arithmetic and
        // wraps if it passes the int range.
        return value + value * percent / 100;
    }

    public static int div(int a, int b) {
        // Integer division truncating toward zero; a b of zero throws ArithmeticException.
        return a / b;
    }
}
