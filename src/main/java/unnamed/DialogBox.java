/*
 * A single shared dialog box that steps through a script one line per confirm press. open stores
 * the text and lazily loads the four portraits. drawBubble, called each frame, finds the
 * lineIndex-th non-empty CRLF-separated line, splits off its [speaker] prefix, and draws the
 * panel, the portrait and the word-wrapped text inside a two-line clip. It also records whether
 * the text overflows. onKey then either scrolls overflowing text by two rows, or advances
 * lineIndex and clears currentLine so the next draw parses the next line. When the script runs
 * out, drawBubble switches the view state instead of drawing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox
{
    private int lineIndex;
    private String text;
    private int scrollOffset;
    /**
     * Static, like scrollDirection, so the scroll state is shared by the class. It is the vertical
     * shift applied to the wrapped text and is reset to 0 whenever a new line starts.
     */
    private static int textOffset;
    private String speaker, currentLine;
    private boolean overflowing;
    private static int scrollDirection;
    /**
     * Indexed in step with imageFiles, so the speaker name found here selects the portrait at the
     * same index.
     */
    private static final String[] speakerNames =
    {
        "美士兵", "美将军", "日士兵", "日将军"
    };

    private static final String[] imageFiles =
    {
        "msb.png", "mjj.png", "rsb.png", "rjj.png"
    };
    private static final Image[] images = new Image[imageFiles.length];

    private static DialogBox instance;

    public static DialogBox getInstance()
    {
        if (instance == null)
            instance = new DialogBox();

        return instance;
    }


    private DialogBox()
    {
        this.lineIndex = 0;
    }

    public final void open(final String text)
    {

        // Images that are already loaded are kept. A failed load leaves that slot null.
        for (int i = 0; i < imageFiles.length; ++i)
            try
            {
                if (images[i] == null)
                    images[i] = Image.createImage("/conversation/" + imageFiles[i]);
            }
            catch (IOException e)
            {
            }

        this.text = text;
        this.scrollOffset = 0;
        this.lineIndex = 0;
        this.currentLine = null;
    }

    public final void drawBubble(final Graphics g, final GameView view)
    {
        // currentLine is null only right after open or after advancing, so the script is re-parsed
        // only then, not on every frame.
        if (this.currentLine == null)
        {
            int end = 0, begin = 0, i = 0;

            while (begin < this.text.length())
            {
                // An empty line, where CRLF sits directly at begin, is skipped without being
                // counted.
                if ((end = this.text.indexOf("\r\n", begin)) - begin == 0)
                {
                    begin = end + 2;

                    continue;
                }

                // When there is no further CRLF, end is -1, and the rest of the text becomes the
                // last line.
                if (begin >= end && end < this.text.length())
                    end = this.text.length();

                if (i >= this.lineIndex)
                    break;

                i++;
                begin = end + 2;
            }

            // The script is exhausted here; for example, with "[美士兵]a\r\n[日将军]b" and lineIndex 2,
            // the loop counts both lines and leaves begin past end.
            if (begin >= end)
            {
                // The portraits are dropped here so that the next open reloads them.
                if (view.currentWave == 0 && !view.talking)
                {
                    view.changeState(10);

                    for (i = 0; i < imageFiles.length; ++i)
                        images[i] = null;
                }
                else
                {
                    // In stage 0, each finished dialog counts as one tutorial step.
                    if (view.stageId == 0)
                    {
                        view.tutorialStep++;

                        if (view.tutorialStep == 9)
                            view.marchPlaying = true;
                    }

                    view.changeState(1);
                }
                return;
            }

            this.currentLine = this.text.substring(begin, end);

            // 行首 "[说话人]" 部分
            if ((i = this.currentLine.indexOf(']')) >= 0)
            {
                // Assumes the line opens with '['; the speaker name runs from index 1 up to the
                // closing bracket.
                this.speaker = this.currentLine.substring(1, i);
                this.currentLine = this.currentLine.substring(i + 1);
            }
            else
            {
                // A line without ']' is shown with the default speaker and an ellipsis in place of
                // its text.
                this.speaker = "日士兵";
                this.currentLine = "……";
            }

        }

        int clipTop = 0, height = 0;
        height = GameView.PANEL_HEIGHT;
        int dialogHeight = 50;

        g.setColor(0x545454);
        // The panel is 50 px tall and sits just above the bottom panel on a 176x208 screen, with
        // its top at 208 - PANEL_HEIGHT - 50.
        g.fillRect(0, 208 - height - dialogHeight, 176, dialogHeight);

        g.setColor(30, 28, 33);
        g.drawRect(0, 208 - height - dialogHeight, 176, dialogHeight);

        g.setColor(0x666262);
        g.drawRect(1, 208 - height - dialogHeight + 1, 176 - 2, dialogHeight - 2);

        // The text clip is two line heights plus 2 px tall and starts one pixel above that
        // two-line band.
        clipTop = 208 - height - (Fonts.lineHeight << 1) - 1;
        int idx = 0;

        // An unknown speaker runs idx up to 4, which the modulo below maps back to portrait 0.
        for (; idx < speakerNames.length && !speakerNames[idx].equals(this.speaker); idx++)
            ;

        int imgWidth = images[idx % speakerNames.length].getWidth();
        int imgHeight = images[idx % speakerNames.length].getHeight();
        int clipLeft = imgWidth + 4;


        g.drawImage(DialogBox.images[idx %= speakerNames.length], 1, 208 - height - imgHeight, 0);


        g.setColor(0xFFFFFF);
        int clipWidth = 176 - imgWidth - 15;
        int clipHeight = (Fonts.lineHeight << 1) + 2;

        g.setClip(clipLeft, clipTop, clipWidth, clipHeight);

        // A pending scroll moves the text up by two row pitches in one step. That step already
        // exceeds 2 * lineHeight, so scrollOffset resets on the same frame.
        if (DialogBox.scrollDirection != 0)
        {
            DialogBox.textOffset += DialogBox.scrollDirection * (Fonts.lineHeight + 1 << 1);
            this.scrollOffset += (Fonts.lineHeight + 1 << 1);

            if (this.scrollOffset >= (Fonts.lineHeight << 1))
            {
                this.scrollOffset = 0;
                DialogBox.scrollDirection = 0;
            }
        }

        DialogBox.scrollDirection = 0;
        g.setFont(Fonts.font);


        int lineWidth = 0, lineCount = 0, lineStart = 0, charIndex = 0;

        // Greedy wrap: the prefix since lineStart grows one character at a time. Once it is wider
        // than the clip, the last character is pushed back and the row is drawn. A prefix of
        // exactly the clip width is drawn as it is.
        for (; charIndex < this.currentLine.length(); charIndex++)
        {
            lineWidth = Fonts.font.stringWidth(this.currentLine.substring(lineStart, charIndex));

            if (lineWidth > clipWidth)
                charIndex--;

            if (lineWidth >= clipWidth)
            {
                g.drawString(this.currentLine.substring(lineStart, charIndex), clipLeft, clipTop + lineCount * (Fonts.lineHeight + 1) + DialogBox.textOffset, Graphics.TOP | Graphics.LEFT);
                lineStart = charIndex;
                lineCount++;
            }
        }

        // Draws the remainder that did not fill a whole row.
        if (lineWidth < clipWidth)
        {
            g.drawString(this.currentLine.substring(lineStart, charIndex), clipLeft, clipTop + lineCount * (Fonts.lineHeight + 1) + DialogBox.textOffset, Graphics.TOP | Graphics.LEFT);
            lineCount++;
        }

        g.setClip(0, 0, 176, 208);
        // Overflowing means the drawn rows, shifted by textOffset, reach past the two visible
        // rows. For example, 3 rows at offset 0 overflow, but after one scroll of -2 pitches they
        // no longer do.
        this.overflowing = lineCount * (Fonts.lineHeight + 1) + DialogBox.textOffset > (Fonts.lineHeight + 1 << 1);
    }

    
    public final void onKey(final int keyCode)
    {
        switch (keyCode)
        {
        // Key -5 falls through to -6, and both act like KEY_NUM5: they scroll overflowing text, or
        // otherwise advance to the next line.
        case -5:

        case -6:
            // A new scroll request is ignored while one is still pending.
            if (this.overflowing)
            {
                if (DialogBox.scrollDirection == 0)
                    DialogBox.scrollDirection = -1;
            }
            else
            {
                this.currentLine = null;
                DialogBox.textOffset = 0;
                this.lineIndex++;
            }
            return;
        default:
        	break;
        case Canvas.KEY_NUM5:
            if (this.overflowing)
            {
                if (DialogBox.scrollDirection == 0)
                    DialogBox.scrollDirection = -1;
            }
            else
            {
                this.currentLine = null;
                DialogBox.textOffset = 0;
                this.lineIndex++;
            }
            return;
        }
    }
}
