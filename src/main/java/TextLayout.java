/*
 * Wraps a string into lines that fit a pixel width and draws them with an optional icon. The
 * constructor decodes style into a font index and flags, reserves space for the icon and calls
 * layoutLines, which fills the parallel lineStarts and lineLengths arrays and sets width and
 * height. When flowing is set the first lines sit beside the icon with less width; otherwise the
 * icon sits above all the text. drawLines then anchors each stored line by the alignment bits of
 * style.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLayout
{

    public TextLayout(String aText, int width, int fontId, int someStyle, int image)
    {
        maxLineWidth = 0;
        indentedLines = 0;
        lineStarts = new int[5];
        lineLengths = new int[5];
        style = someStyle;
        font = fontId;
        // The low two bits pick the font index: 1 gives 2, 2 gives 3, and 0 or 3 give 1.
        switch(style & 3)
        {
        case 1:
            fontIndex = 2;
            break;

        case 2:
            fontIndex = 3;
            break;

        default:
            fontIndex = 1;
            break;
        }
        if(image >= 0)
        {
            icon = image;
            // iconSpace is dimension 0 of the icon size plus a 5 pixel gap; minHeight is dimension
            // 1.
            iconSpace = Gui.getIconSize(image, 0) + 5;
            minHeight = Gui.getIconSize(image, 1);
        } else
        {
            icon = -1;
            iconSpace = 0;
            minHeight = 0;
        }
        // Text flows beside the icon only when the width exceeds iconSpace, bit 0x80 is set and
        // the alignment bits 0x30 are not 32.
        flowing = width > iconSpace && (style & 0x80) == 128 && (style & 0x30) != 32;
        text = aText == null ? "" : aText;
        layoutLines(width);
    }

    private void layoutLines(int width)
    {
        lineCount = 0;
        indentedLines = 0;
        maxLineWidth = iconSpace;
        int widestLine = 0;
        int textLength = text.length();
        int start = 0;
        while(start < textLength)
        {
            // lines beside the icon get less room
            boolean indented = flowing && Gui.lineHeight(font) * lineCount < minHeight;
            int available;
            if(indented)
            {
                available = width - iconSpace;
                indentedLines++;
            } else
            {
                available = width;
            }
            int words = 0;
            int nextStart = start;
            int chunkEnd = textLength;
            while(start < textLength)
            {
                int sepIndex = textLength;
                for(int c = start; c < textLength; c++)
                {
                    int ic;
                    for(ic = 0; ic < separators.length && text.charAt(c) != separators[ic]; ic++);
                    if(ic < separators.length)
                    {
                        sepIndex = c;
                        // A hyphen stays with the word before it, so the break falls just after
                        // it; with no separator the rest of the text is one word.
                        if(text.charAt(sepIndex) == '-')
                            sepIndex++;
                        break;
                    }
                }

                // The candidate line runs from nextStart to the break and must be strictly
                // narrower than available.
                if(Gui.measureText(font, text, nextStart, sepIndex - nextStart) < available)
                {
                    chunkEnd = start = sepIndex;
                    words++;
                    if(chunkEnd < textLength && text.charAt(chunkEnd) == '\n')
                        break;
                    // Skips spaces after the accepted word, stopping at a hyphen or newline so the
                    // next search handles them.
                    for(; start < textLength; start++)
                    {
                        int ic;
                        for(ic = 0; ic < separators.length && text.charAt(start) != separators[ic]; ic++);
                        if(ic >= separators.length || text.charAt(start) == '-' || text.charAt(start) == '\n')
                            break;
                    }
                    continue;
                }
                if(words == 0)
                {
                    // a single word wider than the line is cut where it stops fitting
                    int c;
                    for(c = nextStart; Gui.measureText(font, text, nextStart, (c - nextStart) + 1) < available; c++);
                    chunkEnd = start = c;
                }
                break;
            }
            // Measured only up to chunkEnd, so spaces skipped after the last word do not count.
            int lineWidth = Gui.measureText(font, text, nextStart, chunkEnd - nextStart);
            if(indented)
            {
                maxLineWidth = Math.max(maxLineWidth, lineWidth + iconSpace);
                widestLine = Math.max(widestLine, lineWidth + iconSpace);
            } else
            {
                widestLine = Math.max(widestLine, lineWidth);
            }
            lineStarts = growAndSet(lineStarts, lineCount, nextStart);
            lineLengths = growAndSet(lineLengths, lineCount, chunkEnd - nextStart);
            lineCount++;
            // Consumes the newline that ended this line so the next line does not start with it.
            if(start < textLength && text.charAt(start) == '\n')
                start++;
            try
            {
                Thread.sleep(1L);
            }
            catch(InterruptedException ie) { }
        }

        // Bit 0x100 shrinks width to the widest line, icon space included for indented lines;
        // otherwise the requested width is kept.
        if((style & 0x100) == 256)
            this.width = widestLine;
        else
            this.width = width;
        // Flowing text shares rows with the icon, so three lines of 10 pixels beside a 25 pixel
        // icon give 30; without flowing they give 55.
        if(flowing)
            height = Math.max(lineCount * Gui.lineHeight(font), minHeight);
        else
            height = lineCount * Gui.lineHeight(font) + minHeight;
    }

    private static int[] growAndSet(int a[], int idx, int value)
    {
        // Grows by 5 slots at a time, copying the old values, so the next index past the end
        // always fits.
        if(a.length <= idx)
        {
            int n[] = new int[a.length + 5];
            System.arraycopy(a, 0, n, 0, a.length);
            a = n;
        }
        a[idx] = value;
        return a;
    }

    private void drawLines(int x, int y, int colour, int shadow, int start, int end, boolean hasIcon)
    {
        Gui.setFont(font, fontIndex);
        Gui.setColour(0, colour);
        Gui.setColour(1, shadow);
        if(start < 0)
            start = 0;
        if(end > lineCount)
            end = lineCount;
        int ax;
        int layoutAnchor;
        // Alignment bits 0x30 give centre at 32, left at 0 and right otherwise.
        if((style & 0x30) == 32)
        {
            ax = width / 2;
            layoutAnchor = Graphics.TOP | Graphics.HCENTER;
        } else
        {
            // Centring bits 8 shift the block by half the unused width: width 100 and maxLineWidth
            // 60 give 20.
            int shift = (style & 0xc) == 8 ? (width - maxLineWidth) / 2 : 0;
            if((style & 0x30) == 0)
            {
                ax = shift;
                layoutAnchor = Graphics.TOP | Graphics.LEFT;
            } else
            {
                ax = width - shift;
                layoutAnchor = Graphics.TOP | Graphics.RIGHT;
            }
        }
        boolean alignLeft = (style & 0x30) == 0;
        int lineAnchor = 0;
        int indentAnchor = 0;
        int lineX = 0;
        int indentX = 0;
        // Bits 0xc give the per-line anchor: 0 left, 4 right, 8 centre; any other value leaves
        // both anchors and offsets at 0.
        switch(style & 0xc)
        {
        case 0:
            lineAnchor = Graphics.TOP | Graphics.LEFT;
            lineX = 0;
            indentAnchor = Graphics.TOP | Graphics.LEFT;
            // Only left alignment pushes indented lines past the icon, since the icon is then
            // anchored on the left.
            if(alignLeft)
                indentX = iconSpace;
            else
                indentX = 0;
            break;

        case 4:
            lineAnchor = Graphics.TOP | Graphics.RIGHT;
            lineX = width;
            indentAnchor = Graphics.TOP | Graphics.RIGHT;
            if(alignLeft)
                indentX = width;
            else
                indentX = width - iconSpace;
            break;

        case 8:
            lineAnchor = Graphics.TOP | Graphics.HCENTER;
            lineX = width / 2;
            if(alignLeft)
            {
                indentAnchor = Graphics.TOP | Graphics.LEFT;
                indentX = ((width - maxLineWidth) / 2 + iconSpace);
            } else
            {
                indentAnchor = Graphics.TOP | Graphics.RIGHT;
                indentX = (width - (width - maxLineWidth) / 2 - iconSpace);
            }
            break;
        }
        if(hasIcon && icon >= 0)
            Gui.drawAnchoredIcon(x + ax, y, layoutAnchor, icon);
        // Without flowing, every line starts below the icon.
        if(!flowing)
            y += minHeight;
        // Starting at start times the line height keeps a partial range at the same positions as a
        // full draw.
        int ly = start * Gui.lineHeight(font);
        for(int i = start; i < end; i++)
        {
            if(i < indentedLines)
                Gui.drawString(text, lineStarts[i], lineLengths[i], x + indentX, y + ly, indentAnchor);
            else
                Gui.drawString(text, lineStarts[i], lineLengths[i], x + lineX, y + ly, lineAnchor);
            ly += Gui.lineHeight(font);
        }

    }

    public final void draw(int x, int y, int colour, int shadow)
    {
        // The third argument reaches Gui.setColour(0) and the fourth reaches Gui.setColour(1).
        drawLines(x, y, colour, shadow, 0, lineCount, true);
    }

    private static final char separators[] = {
        '\n', ' ', '-'
    };
    private int lineStarts[];
    private int lineLengths[];
    public int width;
    public int height;
    public int icon;
    public int lineCount;
    public String text;
    public int style;
    public int font;
    private int fontIndex;
    private int minHeight;
    private int iconSpace;
    private boolean flowing;
    private int indentedLines;
    private int maxLineWidth;

}
