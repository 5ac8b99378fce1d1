/*
 * Shows a centered text box on a 176x208 screen: showSized wraps text into lines by pixel width
 * and at '$' marks, paint draws frame, text and buttons, and keyPressed passes the chosen button
 * bit to the Listener with the owner id, then hides the box. Overflowing text scrolls up by itself
 * after a delay, or moves a page per press of key -1 or -2 when flag bit 1 is set.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PopupDialog {
    private int  ownerId;
    private String[] lines;
    private int  buttonFlags;
    private Listener listener;
    private boolean  visible;
    private int width;
    private int height;
    /** 屏幕维度 */
    private static int SCREEN_WIDTH = 176;
    private static int SCREEN_HEIGHT = 208;
    private static Font font= Fonts.defaultFont;
    private static int lineHeight = font.getHeight();
    /** 底部按钮行的预留高度。*/
    private int       footerHeight = lineHeight+10;

    /** 格式化文本的可用区域。 */
    private int textX, textY, textWidth, textHeight;

    // ── 逐行滚动状态（按钮标志位 1）──
    private int scrollLine = 0;
    /** 文本内容的总像素高度。 */
    private int contentHeight = 999;

    // ── 像素滚动状态 ──
    public static int
            scrollY = 0;
    /** 自动滚动的延时计数。 */
    private int  scrollSpeed;

    // ==================== 显示 / 关闭 ====================

    /**
     * 使用默认的全屏尺寸来显示对话框。
     *
     * @param ownerId     所有者标识符（传递到回调中）
     * @param text        要显示的文本（支持“$”换行）
     * @param buttonFlags 按钮标志位：位 1 为逐行滚动，其余为按钮掩码
     * @param listener    关闭时的结果回调
     */
    public final void show(int ownerId, String text, int buttonFlags, Listener listener) {
        showSized(ownerId, text, buttonFlags, listener, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * 显示一个自定义尺寸的对话框（以屏幕为中心）。
     */
    public final void showSized(int ownerId, String text, int buttonFlags,
                                Listener listener, int width, int height) {
        this.ownerId     = ownerId;
        this.buttonFlags = buttonFlags;
        this.listener    = listener;
        this.width       = width;
        this.height      = height;
        // Default width 176 gives textX 8 and textWidth 160; a 120-wide box gives textX 28+8=36
        // and textWidth 104.
        this.textX       = (SCREEN_WIDTH  - width)  / 2 + 8;
        this.textY       = (SCREEN_HEIGHT - height) / 2 + 8;
        this.textWidth   = width  - 2 * 8;
        this.textHeight  = height - 2 * 8;
        // 像素宽度换行
        if (text != null) {
            // Text narrower than the area and free of '$' becomes one line without scanning.
            if (font.stringWidth(text) < textWidth && text.indexOf('$') < 0) {
                this.lines = new String[] { text };
            } else {
                ObjectPool list = new ObjectPool();
                int lineStart = 0, lineWidth = 0, i = 0;
                for (; i < text.length(); i++) {
                    // Measures characters from lineStart up to but not including i; on overshoot i
                    // steps back so the overflowing character starts the next line, and the loop
                    // increment returns to it.
                    lineWidth = font.stringWidth(text.substring(lineStart, i));
                    if (lineWidth > textWidth) { i--; }
                    String ch = text.substring(i, i + 1);
                    // For "AB$CD", the '$' at index 2 emits "AB", lineStart skips to 3 past the
                    // '$', and "CD" is added after the loop.
                    boolean isBreak = ch.equals("$") ;
                    if (lineWidth >= textWidth || isBreak) {
                        list.add(text.substring(lineStart, i));
                        lineStart = i;
                    }
                    if (isBreak) {
                        lineStart++;
                    }
                }
                // Adds the last line, which the loop emits only on overflow or '$'.
                if (lineWidth < textWidth || lineStart < i) {
                    list.add(text.substring(lineStart, i));
                }
                // An empty result leaves lines null, which paint treats as no text.
                if (list.size != 0) {
                    String[] wrapped = new String[list.size];

                    for (int j = 0; j < list.size; j++) {
                        wrapped[j] = (String) list.get(j);
                    }
                    list.clear();
                    lines = wrapped;
                } else {
                    lines = null;
                }
            }
        } else {
            lines = null;
        }
        // Each line takes the font height plus a one-pixel gap: five lines of a 12-pixel font give
        // 65.
        contentHeight = this.lines == null ? 0 : this.lines.length * (lineHeight+1);
        visible     = true;
        // 重置滚动状态
        scrollLine  = 0;
        scrollY     = 0;
        scrollSpeed = 0;
    }

    /**
     * 显示带“返回”按钮的简单文本。
     */
    public final void showText(String text, int unused, Listener listener) {
        // Flag 4 gives a Back-only box; the int argument is ignored.
        show(-1, text, 4, listener);
    }

    // ==================== 绘制 ====================

    public final boolean paint(Graphics g) {
        if (!visible) return false;
        int width = this.width;
        int height = this.height;
        int x = (SCREEN_WIDTH - width) / 2;
        int y = (SCREEN_HEIGHT - height) / 2;
        int textX = this.textX;
        int textY = this.textY;
        int textWidth = this.textWidth;
        // Excludes the footer, so centering, overflow checks and clipping below use only the area
        // above the buttons.
        int textHeight = this.textHeight - this.footerHeight;
        g.setColor(0x381E2A);
        g.fillRect(x, y, width, height);
        g.setColor(24, 23, 23);
        g.fillRect(x + 2, y + 2, width - 4, 2);
        g.setColor(102, 96, 97);
        g.fillRect(x + 2, y + 4, width - 4, 2);
        g.setColor(54, 54, 54);
        g.fillRect(x + 2, y + 8, width - 4, height - 16);
        g.setColor(24, 23, 23);
        g.fillRect(x + 2, y + height - 4, width - 4, 2);
        g.setColor(102, 96, 97);
        g.fillRect(x + 2, y + height - 6, width - 4, 2);
        g.setColor(0xffffff);
        String[] message = this.lines;
        if (message != null && message.length >= 1) {
            if (message.length == 1) {
                // A single line is horizontally centered with its top at the area's vertical
                // middle, and it never scrolls.
                g.drawString(message[0], textX + (textWidth >> 1), textY + (textHeight >> 1),
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                // Overflowing text waits 20 paints, then rises 3 pixels per paint; once the last
                // line passes above the top, it restarts from 0 with a new delay.
                if (message.length * (lineHeight + 1) > textHeight) {
                    this.scrollSpeed++;
                    if (this.scrollSpeed > 20) {
                        this.scrollY = this.scrollY-3 ;
                        scrollSpeed = 20;;
                    }
                    if (this.scrollY + message.length * (lineHeight + 1) < 0) {
                        this.scrollY = 0;
                        this.scrollSpeed = 0;
                    }
                } else {
                    // Fitting text is centered: a 100-pixel area with four 13-pixel lines gets
                    // (100-52)/2 = 24.
                    this.scrollY = (textHeight - message.length * (lineHeight + 1)) >> 1;
                }
                // Line-step mode overrides the offset above; each step moves one area height less
                // one line, so a page's last line stays visible, e.g. 137 pixels for a 150-pixel
                // area and 13-pixel lines.
                if ((this.buttonFlags & 0x1) == 1) {
                    this.scrollY = (-(textHeight - (lineHeight+1)) * this.scrollLine);
                    // If the content would end less than one line below the top, scrollLine is
                    // pulled back, bounding the increment from keyPressed.
                    if (contentHeight + this.scrollY < (lineHeight+1)) {
                        this.scrollLine--;
                        this.scrollY = (-(textHeight - (lineHeight+1)) * this.scrollLine);
            
                    }
                }
                g.setClip(textX, textY, textWidth, textHeight);
                g.setFont(font);
                for (int i = 0; i < message.length; i++) {
                    int currentY = textY + i * (lineHeight + 1) + this.scrollY;
                    // Lines more than 30 pixels above the area are skipped; the loop stops at the
                    // first line below it, since later lines lie lower.
                    if (currentY >= textY - 30) {
                        if (currentY > textY + textHeight) {
                            break;
                        }
                        g.drawString(message[i], textX,
                                (currentY), Graphics.LEFT | Graphics.TOP);
                    }
                }
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            }
        }
        drawDialogButtons(g, x, y, width, height);
        return true;
    }

    /**
     * 绘制底部按钮（是 / 否 / 返回 / 关闭）。
     */
    private void drawDialogButtons(Graphics g, int dialogX, int dialogY, int dialogW, int dialogH) {
        int fgColor     = 0x381E2A;
        int       bgColor     = 0xFCC917;
        // Yes sits bottom-left; No, Back and Close share one bottom-right anchor, so setting
        // several draws them overlapping.
        if ((buttonFlags & 0x8) == 8) {
            drawOutlined(g, fgColor, bgColor, "是", dialogX + 10, dialogY + dialogH - 10, Graphics.BOTTOM | Graphics.LEFT);
        }
        if ((buttonFlags & 0x10) == 16) {
            drawOutlined(g, fgColor, bgColor, "否", dialogX + dialogW - 10, dialogY + dialogH - 10, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if ((buttonFlags & 0x4) == 4) {
            drawOutlined(g, fgColor, bgColor, "返回", dialogX + dialogW - 10, dialogY + dialogH - 10, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if ((buttonFlags & 0x2) == 2) {
            drawOutlined(g, fgColor, bgColor, "关闭", dialogX + dialogW - 10, dialogY + dialogH - 10, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // ==================== 输入 ====================

    public final boolean keyPressed(int keyCode) {
        if (!visible) return false;
        // consumed only decides hiding; every key returns true while the box is visible.
        boolean consumed = true;
        switch (keyCode) {
            case -6:   
                // Reports 8 only if Yes is enabled; visibility is cleared after the listener
                // returns, so a box re-shown inside onChange is hidden again.
                if ((this.buttonFlags & 0x8) == 8) {
                    this.listener.onChange(this.ownerId, 8);
                } else {
                    consumed = false;
                }
                this.visible = !consumed; 
                break;
            case -7:   
                // Exactly one result is reported, preferring No (16), then Back (4), then Close
                // (2).
                if ((this.buttonFlags & 0x10) == 16) {
                    this.listener.onChange(this.ownerId, 16);
                } else if ((this.buttonFlags & 0x4) == 4) {
                    this.listener.onChange(this.ownerId, 4);
                } else if ((this.buttonFlags & 0x2) == 2) {
                    this.listener.onChange(this.ownerId, 2);
                } else {
                    consumed = false;
                }
                this.visible = !consumed; 
                break;
            case -1:   
                if ((this.buttonFlags & 0x1) == 1) {
                    this.scrollLine--;
                    if (this.scrollLine < 0) {
                        this.scrollLine = 0;
                    }
                }
                break;
            case -2:   
                if ((this.buttonFlags & 0x1) == 1) {
                    // Unbounded here; paint pulls scrollLine back once it passes the content end.
                    this.scrollLine++;
                }
                break;
        }
        return true;
    }


    
    public final boolean isVisible() { return visible; }

    
    /**
     * Drawing the text eight times offset one pixel in the outline color, then once in the text
     * color, leaves a one-pixel border.
     */
    private static void drawOutlined(Graphics g, int outlineColor, int textColor, String text, int x, int y, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

}
