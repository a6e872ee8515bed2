/*
 * Lays out and draws a menu page made of an optional header, a list of MenuItem rows and two
 * soft-key options, and turns key presses into scrolling, focus moves and actions sent to
 * Gui.screen.handleAction. Layout values live in properties, including the scroll offset at id 2.
 * Any change that can move the layout clears arranged, and paint and dispatchKey run arrange first
 * when it is clear. Focus is worked out lazily: setDefault stores an index and clears activeItem,
 * then getFocused rebuilds activeItem from that index and sets anchorItem, so the next updateItems
 * scrolls the new row into view.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The menu and page widget: a header over rows of MenuItems and two soft-key options, laid out as
 * a full page or as a centred panel. It paints part by part through
 * GameMenuScreen.paintMenuItem and draws its own default for each part that returns true there:
 * 1 the background, 2 the frame, 6 and 7 the arrows of content that scrolls up or down, 8 the
 * header or a row, 9 the scroll bar and 10 the focus bar under the selected row.
 */
public final class Container
{
    public int kind;

    /**
     * Up from the first row goes to the last and down from the last to the first.
     */
    public boolean wrapping;

    /**
     * The focused row, found from focusIndex by getFocused.
     */
    public MenuItem activeItem;

    /**
     * The row the next updateItems scrolls into view.
     */
    public MenuItem anchorItem;

    /**
     * The row index that should hold the focus. getFocused reads it only while activeItem is null,
     * so a change must go through setDefault or it is ignored.
     */
    public int focusIndex;

    /**
     * Item defaults, read by MenuItem for any attribute it has not set itself.
     */
    public int[] attributes;

    /**
     * Layout values: 2 the scroll offset, 3 at 32 centres the container vertically and shrinks it
     * to its content, 4 at 64 centres it horizontally, 5 the gap under the header, 6 the area
     * above the rows, 7 the gap under them, 9 the top where it is not centred, 10 the width, 11
     * the height cap, 12 the header's least height, 14 to 17 the left, right, top and bottom
     * padding.
     */
    private int[] properties;

    /**
     * Bit n is set by setFlag(n). Bit 0 (mask 1) is tested in getFocused and bit 1 (mask 2) in
     * showOptions.
     */
    private int flags;

    /**
     * Rows in display order; focusIndex, rowTop and the paint loop all index into this order.
     */
    private Vector items;

    /**
     * Null when there is no header, in which case headerHeight is 0 and the rows start right after
     * the top padding and gaps.
     */
    private MenuItem header;

    /**
     * A null label marks an empty slot: runOption ignores it and FIRE falls back to the focused
     * row's action.
     */
    private String[] optionLabels;

    private int[] optionTypes;

    private int[] optionActions;

    private boolean[] optionKept;

    /**
     * paint and dispatchKey call arrange first while this is false, so the geometry fields below
     * are only valid once it is true.
     */
    private boolean arranged;

    /**
     * Screen-pixel box of the whole container, computed by arrange.
     */
    private int left;

    private int top;

    private int width;

    private int height;

    /**
     * Height of the window the rows scroll in, from the rows' top down to the bottom gap and
     * padding.
     */
    private int viewHeight;

    public Container()
    {
        // Starting from clear means a new Container and a cleared one begin with the same
        // defaults.
        clear();
    }

    public void clear()
    {
        this.kind = 0;
        this.wrapping = false;
        this.activeItem = null;
        this.anchorItem = null;
        this.focusIndex = 0;
        this.attributes = null;
        this.properties = null;
        this.flags = 0;
        this.items = new Vector();
        this.header = null;
        this.optionLabels = new String[2];
        this.optionTypes = new int[2];
        this.optionActions = new int[2];
        this.optionKept = new boolean[2];
        // With arranged false, the next paint lays the container out again from the fresh
        // properties.
        this.arranged = false;
        // Rows centre their lines (2) and icon (4) and are as wide as the content (8), 1 px above
        // and below (11, 12) and 2 px beside their text (13, 14). Text colours: 15 a row, 18 the
        // selected row, 19 a locked row and 20 the selected locked row.
        setAttribute(2, 8);
        setAttribute(4, 32);
        setAttribute(8, 4096);
        setAttribute(11, 1);
        setAttribute(12, 1);
        setAttribute(13, 2);
        setAttribute(14, 2);
        setAttribute(15, 0xB8B8C8);
        setAttribute(18, 0xFFFFFF);
        setAttribute(19, 0x606070);
        setAttribute(20, 0x9090A0);
        // Left and right padding of 4 px each, so on a 240 px screen getContentWidth gives rows
        // 232 px.
        setProperty(14, 4);
        setProperty(15, 4);
    }

    /**
     * Flag 0 lets the rows take the focus; flag 1 makes the options the phone's soft keys.
     */
    public void setFlag(int flag)
    {
        // Flags only accumulate; only clear resets them.
        this.flags |= 1 << flag;

        if (flag == 1)
        {
            // When the options become the soft keys, Gui's earlier labels are dropped so only this
            // container's labels show.
            Gui.clearSoftKeys();
        }
    }

    /**
     * An id/value store in one int array: element 0 has bit id set for each id that holds a value,
     * and the value of id sits at base + id.
     */
    public static int[] writeValue(int id, int value, int[] store, int base)
    {
        // Grows the array to exactly base + id + 1 entries, keeping the old values. For example,
        // id 11 with base 1 on a null store gives 13 ints. Ids must stay below 32 because the
        // presence mask is a single int.
        if (store == null || store.length <= base + id)
        {
            int[] grown = new int[base + id + 1];

            if (store != null)
            {
                System.arraycopy(store, 0, grown, 0, store.length);
            }

            store = grown;
        }

        // The mask bit lets hasValue tell a stored 0 apart from an id that was never set.
        store[0] |= 1 << id;
        store[base + id] = value;
        return store;
    }

    public static int readValue(int id, int[] store, int base)
    {
        // An unset id reads as 0, so callers cannot tell 0 from absent without hasValue.
        return hasValue(id, store) ? store[base + id] : 0;
    }

    public static boolean hasValue(int id, int[] store)
    {
        return store != null && (store[0] & 1 << id) != 0;
    }

    public void setAttribute(int id, int value)
    {
        // Base 1 keeps element 0 free for the presence mask.
        this.attributes = writeValue(id, value, this.attributes, 1);
    }

    public void setProperty(int id, int value)
    {
        this.properties = writeValue(id, value, this.properties, 1);
        // Any property may move the layout, so the next paint or key press arranges again.
        this.arranged = false;
    }

    public int getProperty(int id)
    {
        return readValue(id, this.properties, 1);
    }

    /**
     * style is the header's attribute 0, the low bits TextLayout picks its font index from.
     */
    public void addHeader(String text, int icon, int style)
    {
        this.header = new MenuItem();
        // The header reads its unset attributes from this container, just like the rows do.
        this.header.form = this;
        this.header.setAttribute(0, style);
        this.header.setText(text, icon);
        this.arranged = false;
    }

    /**
     * Slot 0 is the left soft key and 1 the right; type is GameMenuScreen.drawSoftKey's. Action -2
     * runs the focused row's actionId. An option that is not kept is taken away once it has run.
     */
    public void addOption(int slot, String label, int type, int action, boolean kept)
    {
        this.optionLabels[slot] = label;
        this.optionTypes[slot] = type;
        this.optionActions[slot] = action;
        this.optionKept[slot] = kept;
        // Pushes the new labels to the soft keys at once when flag 1 is set.
        showOptions();
    }

    /**
     * A focused row's label, where it has one, stands in for option 0's.
     */
    private void showOptions()
    {
        // Mask 2 is flag 1; without it the options are stored but never shown on the soft keys.
        if ((this.flags & 2) != 0)
        {
            MenuItem focused = this.activeItem;
            Gui.setSoftKey(0, focused != null && focused.label != null ? focused.label : this.optionLabels[0], this.optionTypes[0]);
            Gui.setSoftKey(1, this.optionLabels[1], this.optionTypes[1]);
        }
    }

    public void add(MenuItem item)
    {
        this.items.addElement(item);
        this.arranged = false;
    }

    public MenuItem getItem(int index)
    {
        return (MenuItem) this.items.elementAt(index);
    }

    public int size()
    {
        return this.items.size();
    }

    public void setDefault(int index)
    {
        this.focusIndex = index;
        this.activeItem = null;
    }

    /**
     * Only a row that has an action takes the focus.
     */
    public MenuItem getFocused()
    {
        // Focus is taken only when nothing holds it yet, flag 0 is set, the index is in range and
        // the row has an action. Otherwise the current activeItem, which may be null, is returned
        // unchanged.
        if (this.activeItem == null && (this.flags & 1) != 0 && this.focusIndex < size() && getItem(this.focusIndex).hasAction())
        {
            this.activeItem = getItem(this.focusIndex);
            // Marks the newly focused row so the next updateItems scrolls it into view.
            this.anchorItem = this.activeItem;
            // The left soft key may now show the focused row's own label.
            showOptions();
        }

        return this.activeItem;
    }

    public MenuItem getSelected()
    {
        return getFocused();
    }

    /**
     * The width the rows' text may take.
     */
    public int getContentWidth()
    {
        return panelWidth() - getProperty(14) - getProperty(15);
    }

    /**
     * Layout value 10 where it is set, else the screen's width.
     */
    private int panelWidth()
    {
        return getProperty(10) > 0 ? getProperty(10) : Gui.screenWidth;
    }

    private int headerHeight()
    {
        // The header band is at least property 12 tall, even when its text is shorter.
        return this.header == null ? 0 : Math.max(getProperty(12), this.header.getHeight());
    }

    private int rowsHeight()
    {
        int total = 0;

        for (int index = 0; index < size(); ++index)
        {
            total += getItem(index).getHeight();
        }

        return total;
    }

    /**
     * The height the container takes when nothing caps it.
     */
    public int getContentHeight()
    {
        // Adds the header, the gap under it, the top padding, the area above the rows, all row
        // heights, the gap below and the bottom padding.
        return headerHeight() + getProperty(5) + getProperty(16) + getProperty(6) + rowsHeight() + getProperty(7) + getProperty(17);
    }

    /**
     * The top of an area: 2 is where the rows begin, anything else the container's own top.
     */
    public int itemTop(int area)
    {
        if (area != 2)
        {
            return this.top;
        }

        // The rows begin below the header, the header gap, the top padding and area 6, in that
        // order.
        return this.top + headerHeight() + getProperty(5) + getProperty(16) + getProperty(6);
    }

    /**
     * The room the page leaves above the soft keys: its height for 5, otherwise its width.
     */
    public int getSpan(int axis)
    {
        return axis == 5 ? Gui.screenHeight - GameMenuScreen.getSoftKeyHeight() : Gui.screenWidth;
    }

    public void arrange()
    {
        this.width = panelWidth();
        // Example: width 200 on a 240 px screen, centred, gives left 20; otherwise the container
        // starts at x 0.
        this.left = getProperty(4) == 64 ? (Gui.screenWidth - this.width) >> 1 : 0;
        int page = getSpan(5);
        // A height cap set as property 11 wins; otherwise the room above the soft keys is the
        // limit.
        int cap = hasValue(11, this.properties) ? getProperty(11) : page;

        if (getProperty(3) == 32)
        {
            // Example: content 150 px on a 300 px page gives height 150 and top (300 - 150) / 2 =
            // 75.
            this.height = Math.min(getContentHeight(), cap);
            this.top = (page - this.height) >> 1;
        }
        else
        {
            // A container that is not centred always takes the full cap and starts at property 9.
            this.height = cap;
            this.top = getProperty(9);
        }

        // The bottom of the container, less the gap and the padding under the rows, minus the
        // rows' top.
        this.viewHeight = this.top + this.height - getProperty(7) - getProperty(17) - itemTop(2);
        this.arranged = true;
        // viewHeight may have changed, so the stored offset is clamped again.
        scrollTo(getProperty(2));
    }

    private int maxScroll()
    {
        // Example: rows 400 px tall in a 250 px view can scroll at most 150; rows shorter than the
        // view give 0.
        return Math.max(0, rowsHeight() - this.viewHeight);
    }

    private void scrollTo(int offset)
    {
        // Clamps the offset to the range 0 to maxScroll. It writes the store directly so that
        // scrolling does not clear arranged.
        this.properties = writeValue(2, Math.max(0, Math.min(offset, maxScroll())), this.properties, 1);
    }

    private int rowTop(MenuItem item)
    {
        int y = 0;

        // The item must be one of the rows; the sum covers the heights of all rows before it.
        for (int index = 0; getItem(index) != item; ++index)
        {
            y += getItem(index).getHeight();
        }

        return y;
    }

    /**
     * Scrolls the row in anchorItem into view.
     */
    public void updateItems()
    {
        if (this.anchorItem != null)
        {
            int y = rowTop(this.anchorItem);
            int scroll = getProperty(2);

            // Example: a row at y 300 that is 20 tall, with scroll 0 and a 250 px view, sets
            // scroll to 70 so its bottom edge shows.
            if (y + this.anchorItem.getHeight() > scroll + this.viewHeight)
            {
                scroll = y + this.anchorItem.getHeight() - this.viewHeight;
            }

            // Taking the minimum with y keeps the row's top in view even when the row is taller
            // than the view.
            scrollTo(Math.min(scroll, y));
            // The request is handled once, then cleared.
            this.anchorItem = null;
        }
    }

    private boolean paintPart(MenuItem item, int part, int x, int y, int w, int h)
    {
        // A true result asks this class to draw its own default for that part.
        return Gui.screen.paintMenuItem(this, item, part, x, y, w, h);
    }

    /**
     * Draws the container.
     */
    public void paint()
    {
        if (!this.arranged)
        {
            arrange();
        }

        Graphics g = Gui.getGraphics();
        int x = this.left + getProperty(14);
        int w = getContentWidth();
        int viewTop = itemTop(2);
        int scroll = getProperty(2);
        // Full pages clear the whole screen, soft-key band and all.
        g.setClip(0, 0, Gui.screenWidth, Gui.screenHeight);

        if (paintPart(null, 1, this.left, this.top, this.width, this.height))
        {
            g.setColor(0);
            // The default background is a black fill over the container's box.
            g.fillRect(this.left, this.top, this.width, this.height);
        }

        if (this.header != null)
        {
            int h = this.header.getHeight();
            // Centres the header within the header band when property 12 makes that band taller
            // than the header.
            int y = this.top + ((headerHeight() - h) >> 1);
            g.setClip(this.left, this.top, this.width, this.height);

            if (paintPart(this.header, 8, x, y, w, h))
            {
                this.header.paint(x, y, false);
            }
        }

        MenuItem selected = getSelected();
        // The first row starts above the view by the scroll offset.
        int y = viewTop - scroll;

        for (int index = 0; index < size(); ++index)
        {
            MenuItem item = getItem(index);
            int h = item.getHeight();

            // Only rows that overlap the view are drawn, but y advances for every row so positions
            // stay right.
            if (y + h > viewTop && y < viewTop + this.viewHeight)
            {
                g.setClip(this.left, viewTop, this.width, this.viewHeight);

                if (item == selected && paintPart(item, 10, x, y, w, h))
                {
                    g.setColor(0x333453);
                    g.fillRect(x, y, w, h);
                }

                // The clip is set again before the row's own drawing, so nothing the focus-bar
                // part did to the clip carries over.
                g.setClip(this.left, viewTop, this.width, this.viewHeight);

                if (paintPart(item, 8, x, y, w, h))
                {
                    item.paint(x, y, item == selected);
                }
            }

            y += h;
        }

        g.setClip(this.left, this.top, this.width, this.height);
        int middle = this.left + (this.width >> 1);
        g.setColor(0xB8B8C8);

        // The up arrow shows only when some content is scrolled off the top.
        if (scroll > 0 && paintPart(null, 6, this.left, viewTop, this.width, this.viewHeight))
        {
            g.fillTriangle(middle - 4, viewTop + 4, middle + 4, viewTop + 4, middle, viewTop);
        }

        // The down arrow and the scroll bar show only while more content lies below, so at the
        // bottom both are hidden.
        if (scroll < maxScroll())
        {
            int bottom = viewTop + this.viewHeight - 1;

            if (paintPart(null, 7, this.left, viewTop, this.width, this.viewHeight))
            {
                g.fillTriangle(middle - 4, bottom - 4, middle + 4, bottom - 4, middle, bottom);
            }

            if (paintPart(null, 9, this.left, viewTop, this.width, this.viewHeight))
            {
                int total = rowsHeight();
                // Example: a 200 px view, 400 px of rows and scroll 100 give a bar at viewTop + 50
                // that is 100 px long, 2 px wide and 3 px in from the right edge.
                g.fillRect(this.left + this.width - 3, viewTop + this.viewHeight * scroll / total, 2, this.viewHeight * this.viewHeight / total);
            }
        }

        if (paintPart(null, 2, this.left, this.top, this.width, this.height))
        {
            // Width and height less one keep the frame's right and bottom edges inside the box.
            g.drawRect(this.left, this.top, this.width - 1, this.height - 1);
        }

        g.setClip(0, 0, Gui.screenWidth, Gui.screenHeight);
    }

    /**
     * The focused row takes the key first and keeps it when its handleKey says so. Up and down
     * scroll through a row taller than the view or a page with no focused row, else move the
     * focus; the soft keys run their options and FIRE runs option 0, or the focused row's action
     * where there is no option 0.
     */
    public void dispatchKey(int key)
    {
        if (!this.arranged)
        {
            arrange();
        }

        MenuItem focused = getFocused();

        // A row that consumes the key stops all handling here, including scrolling and options.
        if (focused != null && focused.handleKey(key))
        {
            return;
        }

        int scroll = getProperty(2);
        // One scroll step is a line of the font set in attribute 9.
        int line = Gui.lineHeight(readValue(9, this.attributes, 1));

        switch (key)
        {
            case 1:
            case 12:
                // Keys 12 and 18 are the digits 2 and 8 (see gameKey). While the focused row's top
                // is above the view, up scrolls by a line instead of leaving the row.
                if (focused == null || rowTop(focused) < scroll)
                {
                    scrollTo(scroll - line);
                }
                else
                {
                    moveFocus(-1);
                }

                break;
            case 2:
            case 18:
                // The mirror case: while the focused row's bottom is below the view, down scrolls
                // by a line.
                if (focused == null || rowTop(focused) + focused.getHeight() > scroll + this.viewHeight)
                {
                    scrollTo(scroll + line);
                }
                else
                {
                    moveFocus(1);
                }

                break;
            case 5:
                runOption(0);
                break;
            case 6:
                runOption(1);
                break;
            case 7:
            case 15:
                // Key 15 is the digit 5, which acts as FIRE.
                if (this.optionLabels[0] != null)
                {
                    runOption(0);
                }
                else
                {
                    runAction(-2);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Moves to the next row in that direction that has an action.
     */
    private void moveFocus(int step)
    {
        // The search starts from focusIndex. Without wrapping, reaching either end returns with
        // the focus left as it was.
        int next = this.focusIndex;

        do
        {
            next += step;

            if (next < 0 || next >= size())
            {
                if (!this.wrapping)
                {
                    return;
                }

                // Example: 5 rows, moving up from index 0 gives -1, and (-1 + 5) % 5 = 4, the last
                // row.
                next = (next + size()) % size();
            }
        }
        while (!getItem(next).hasAction());

        setDefault(next);
        // setDefault clears activeItem, so getFocused takes the new row, marks it for scrolling
        // and updates the soft-key label.
        getFocused();
    }

    private void runOption(int slot)
    {
        if (this.optionLabels[slot] == null)
        {
            return;
        }

        // The action is read before the slot may be emptied, so it still runs once.
        int action = this.optionActions[slot];

        if (!this.optionKept[slot])
        {
            this.optionLabels[slot] = null;
            // A one-shot option disappears from the soft keys before its action runs.
            showOptions();
        }

        runAction(action);
    }

    /**
     * Locked rows (visible false) take the focus but run nothing.
     */
    private void runAction(int action)
    {
        if (action == -2)
        {
            MenuItem focused = getFocused();

            // Nothing runs when no row holds the focus.
            if (focused == null || !focused.visible)
            {
                return;
            }

            action = focused.actionId;
        }

        Gui.screen.handleAction(action);
    }
}
