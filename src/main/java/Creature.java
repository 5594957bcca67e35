import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box: labels, menu items, dialog and help texts. The text is drawn with the MIDP system
 * font; the font sprite (RICApp.menuScreen, resource /3) gives the line height (gridSize). A box
 * that wraps (linked != null) breaks its text into rows at its width; '|' and '\n' always break.
 * Texts are bytes, one character each (ISO-8859-1), as the string tables hold them.
 */
public class Creature extends Sprite {
    static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public Sprite frame;
    public byte[] chars;
    public int textLength;
    public int color = 0xFFFFFF;
    public int scaleX, scaleY;
    public int animFirst, animLast;
    public Object linked;
    public Sprite listener;
    public int rows;
    private boolean multiLine;
    private int[] rowStart = new int[4];
    private int[] rowEnd = new int[4];
    private int scrollX, scrollY;

    // A label in the menu font.
    public Creature() {
        this(RICApp.instance.menuScreen, false);
    }

    public Creature(Sprite font, boolean multiLine) {
        this.typeId = 0;
        this.frame = font;
        this.multiLine = multiLine;
    }

    // The text of the string table entry id (none for -1), wrapped if the box is multi-line.
    public final void setId(int id) {
        this.setSequence(RICApp.readBlock(id), this.multiLine);
    }

    public final void setValue(int value) {
        this.setSequence(RICApp.intToAsciiBytes(value), false);
    }

    public final void setText(String text, boolean wrap) {
        this.setSequence(RICApp.stringToBytes(text), wrap);
    }

    public final void setSequence(byte[] text, boolean wrap) {
        this.chars = text;
        this.textLength = RICApp.cStringLength(text);
        this.linked = wrap || this.multiLine ? text : null;
        this.layoutChildren();
    }

    // Makes the box multi-line: texts set later wrap at its width.
    public final void activate() {
        this.multiLine = true;
    }

    public final void attachMenu(Sprite font) {
        this.frame = font;
    }

    // Scrolls the text inside the box by (dx, dy) pixels.
    public final void moveTo(int dx, int dy) {
        this.scrollX = dx;
        this.scrollY = dy;
    }

    // Breaks the text into rows at the box width (when it wraps).
    public final void layoutChildren() {
        // 0 means no width limit: rows then break only at '|' and '\n'.
        int max = this.linked != null ? this.width >> 12 : 0;
        int start = 0;
        int space = -1;
        int lineWidth = 0;
        this.rows = 0;
        // i also visits textLength, which reads as '\n', so the last row is closed. Empty text
        // gives no rows.
        for (int i = 0; this.textLength > 0 && i <= this.textLength; i++) {
            int c = i < this.textLength ? this.chars[i] & 0xff : '\n';
            if (c == '\n' || c == '|') {
                this.addRow(start, i);
                start = i + 1;
                space = -1;
                lineWidth = 0;
            } else {
                if (c == ' ') {
                    space = i;
                }
                lineWidth += FONT.charWidth((char) c);
                // i > start keeps at least one character in each row, so a character wider than
                // the box cannot loop forever.
                if (max > 0 && lineWidth > max && i > start) {
                    // Breaks at the row's last space, which is dropped, else before the character
                    // that overflowed. i = start - 1 makes the loop resume measuring at start.
                    this.addRow(start, space > start ? space : i);
                    start = space > start ? space + 1 : i;
                    i = start - 1;
                    space = -1;
                    lineWidth = 0;
                }
            }
        }
    }

    private void addRow(int start, int end) {
        if (this.rows == this.rowStart.length) {
            // Doubles the row arrays; they start with 4 entries, so they never double from 0.
            int[] starts = new int[this.rows * 2];
            int[] ends = new int[this.rows * 2];
            System.arraycopy(this.rowStart, 0, starts, 0, this.rows);
            System.arraycopy(this.rowEnd, 0, ends, 0, this.rows);
            this.rowStart = starts;
            this.rowEnd = ends;
        }
        this.rowStart[this.rows] = start;
        this.rowEnd[this.rows++] = end;
    }

    // Wraps the text at the box width, then fits the box to it.
    public final void prepare() {
        this.layoutChildren();
        // The height is rows * pitch pixels: 3 rows at pitch 11 give 33 px.
        this.setSize(this.getExtent() << 12, this.rows * this.pitch() << 12, 0);
    }

    // Fits the box to its text, wrapped at the screen width.
    public final void refresh() {
        // The width must be set before prepare, since the wrap reads it; prepare then replaces the
        // height.
        this.linked = this.chars;
        this.setSize(RICApp.instance.getUsableWidthFixed(), this.height, 0);
        this.prepare();
    }

    // Width in pixels of the widest row.
    public final int getExtent() {
        int extent = 0;
        for (int r = 0; r < this.rows; r++) {
            extent = Math.max(extent, this.rowWidth(r));
        }
        return extent;
    }

    private int rowWidth(int row) {
        int w = 0;
        for (int i = this.rowStart[row]; i < this.rowEnd[row]; i++) {
            w += FONT.charWidth((char) (this.chars[i] & 0xff));
        }
        return w;
    }

    private int pitch() {
        // Rows are gridSize + 1 px apart, or gridSize + scaleY with flag 1 << 20.
        return this.frame.gridSize + ((this.flags & 1 << 20) != 0 ? this.scaleY : 1);
    }

    public void paint(Graphics g) {
        int x = this.canvasX();
        int y = this.canvasY();
        int w = this.width >> 12;
        int h = this.height >> 12;
        // The caller's clip is saved here and restored after the rows. A box without size draws
        // unclipped.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (w > 0 && h > 0) {
            g.clipRect(x, y, w, h);
        }
        // the layout's alignment (animFirst: 1 left, 2 right), else the label's direction (0 left, 2 right, else centred)
        int align = this.animFirst == 1 ? 0 : this.animFirst == 2 ? 2 : this.direction;
        int pitch = this.pitch();
        // Centres the rows vertically ((h - rows * pitch) >> 1); text taller than the box starts
        // at its top. A 40 px box with 2 rows of pitch 11 gives 9.
        int rowY = y + this.scrollY + Math.max(0, h - this.rows * pitch >> 1);
        g.setFont(FONT);
        g.setColor(this.color);
        for (int r = 0; r < this.rows; r++, rowY += pitch) {
            char[] line = new char[this.rowEnd[r] - this.rowStart[r]];
            for (int i = 0; i < line.length; i++) {
                line[i] = (char) (this.chars[this.rowStart[r] + i] & 0xff);
            }
            // Right alignment starts at w minus the row width; centred starts at half of that.
            int rowX = align == 0 ? 0 : align == 2 ? w - this.rowWidth(r) : w - this.rowWidth(r) >> 1;
            g.drawChars(line, 0, line.length, x + this.scrollX + rowX, rowY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
