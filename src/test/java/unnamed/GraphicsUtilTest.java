/*
 * Checks GraphicsUtil's text and drawing helpers on the emulator's font and images. wrapText must
 * keep each line within a pixel width and drop only its break characters, and split must keep
 * empty pieces. drawRegion must draw only the part of a region that lies inside its source. The
 * drawing test paints an 8x8 half red, half blue source into a 20x20 image and reads pixels back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

/** GraphicsUtil's wrapping, splitting and drawing of regions that reach outside their image. */
public class GraphicsUtilTest {
    @BeforeClass
    public static void phone() {
        // Fonts.font and Image need the emulator's device, which building a Phone sets up.
        new Phone();
    }

    @Test
    public void wrapTextFillsEachLineToTheWidthAndBreaksAtTheBreakCharacters() {
        Font font = Fonts.font;
        String text = "\u7b2c\u4e8c\u6b21\u4e16\u754c\u5927\u6218\u671f\u95f4\uff0c\u65e5\u672c\u5e1d\u56fd\u4e3b\u4e49\u4e3a\u4e86"
                + "#\u72ec\u9738\u4e9a\u6d32\r\nA$B";
        // Only '#' breaks here, so the '$' in A$B stays inside a line.
        String[] lines = GraphicsUtil.wrapText(text, font, new char[] {'#'}, 60);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
            all.append(lines[i]);
        }
        // Joined, the lines give the text minus the '#' and the CR LF, so nothing else is lost or
        // added.
        assertEquals("\u7b2c\u4e8c\u6b21\u4e16\u754c\u5927\u6218\u671f\u95f4\uff0c\u65e5\u672c\u5e1d\u56fd\u4e3b\u4e49\u4e3a\u4e86"
                + "\u72ec\u9738\u4e9a\u6d32A$B", all.toString());
        assertTrue("the first line takes all that fits", font.stringWidth(lines[0] + lines[1].charAt(0)) > 60);
        assertEquals("\u4e3a\u4e86", lines[lines.length - 3].substring(lines[lines.length - 3].length() - 2));
        assertEquals("\u72ec\u9738\u4e9a\u6d32", lines[lines.length - 2]);
        assertEquals("A$B", lines[lines.length - 1]);
        // Without a break set, '$' breaks, and '$$' gives an empty line between a and b.
        assertArrayEquals("'$' breaks by default, an empty line between two", new String[] {"a", "", "b"},
                GraphicsUtil.wrapText("a$$b", font, 100));
    }

    @Test
    public void splitKeepsEveryPieceIncludingEmptyOnes() {
        // A trailing '$' still yields an empty last piece.
        assertArrayEquals(new String[] {"a", "", "b c", ""}, GraphicsUtil.split("a$$b c$", '$'));
        assertArrayEquals(new String[] {"abc"}, GraphicsUtil.split("abc", '$'));
        assertNull(GraphicsUtil.split(null, '$'));
    }

    private static int[] pixels(Image img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < px.length; i++) {
            // Masks off the alpha byte so pixels compare as plain RGB.
            px[i] &= 0xffffff;
        }
        return px;
    }

    @Test
    public void regionsReachingOutsideTheImageDrawOnlyWhatIsInsideIt() {
        Image src = Image.createImage(8, 8);
        Graphics s = src.getGraphics();
        s.setColor(0xff0000);
        s.fillRect(0, 0, 4, 8);
        s.setColor(0x0000ff);
        s.fillRect(4, 0, 4, 8);
        Image dst = Image.createImage(20, 20);
        Graphics g = dst.getGraphics();
        // The clip leaves out row 0 and column 0.
        g.setClip(1, 1, 19, 19);

        // Region x 6 to 16 of an 8-wide source: only columns 6 and 7, blue, land at x 2 and 3,
        // rows 2 to 5.
        GraphicsUtil.drawRegion(g, 2, 2, src, 6, 0, 10, 4, Graphics.TOP | Graphics.LEFT);
        // The red block at x 0 to 3, y 4 to 7, anchored bottom-right at (20, 20), fills x and y 16
        // to 19.
        GraphicsUtil.drawRegion(g, 20, 20, src, 0, 4, 4, 4, Graphics.BOTTOM | Graphics.RIGHT);
        // A region wholly below the source draws nothing and leaves the clip restored.
        GraphicsUtil.drawRegion(g, 0, 0, src, 0, 450, 30, 15, Graphics.TOP | Graphics.LEFT);
        assertEquals("the caller's clip comes back", 19, g.getClipWidth());
        // With the transform form, the region from (6, 2) keeps only a blue 2x6 block, at x 10 and
        // 11, rows 2 to 7.
        GraphicsUtil.drawRegion(g, src, 6, 2, 10, 10, Sprite.TRANS_NONE, 10, 2, Graphics.TOP | Graphics.LEFT);
        // Starting at x 9, the region lies wholly outside, so mirroring draws nothing; (1, 1)
        // stays white.
        GraphicsUtil.drawRegion(g, src, 9, 0, 4, 4, Sprite.TRANS_MIRROR, 0, 0, Graphics.TOP | Graphics.LEFT);

        int[] px = pixels(dst);
        assertEquals(0x0000ff, px[2 * 20 + 2]);
        assertEquals(0x0000ff, px[5 * 20 + 3]);
        assertEquals(0xffffff, px[2 * 20 + 4]);
        assertEquals(0xffffff, px[6 * 20 + 2]);
        assertEquals(0xff0000, px[16 * 20 + 16]);
        assertEquals(0xff0000, px[19 * 20 + 19]);
        assertEquals(0xffffff, px[15 * 20 + 16]);
        assertEquals(0x0000ff, px[2 * 20 + 10]);
        assertEquals(0x0000ff, px[7 * 20 + 11]);
        assertEquals(0xffffff, px[2 * 20 + 12]);
        assertEquals(0xffffff, px[8 * 20 + 10]);
        assertEquals(0xffffff, px[1 * 20 + 1]);
    }
}
