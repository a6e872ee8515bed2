/**
 * Holds one menu entry whose label is laid out by TextLayout and whose sizes, offsets and colours
 * come from numbered attributes. getAttribute reads this entry's own array and falls back to the
 * form's array when the id is absent there, so entries inherit the form's settings. setText builds
 * the layout that getWidth, getHeight and paint then read.
 */
public class MenuItem 
{

    public MenuItem()
    {
        form = null;
        visible = true;
        actionId = -1;
        label = null;
    }

    public MenuItem(String aLabel, int anIcon, Container aForm, int anAction)
    {
        form = null;
        visible = true;
        actionId = -1;
        label = null;
        form = aForm;
        actionId = anAction;
        // Runs after form is assigned, so the width and style lookups in setText can fall back to
        // the form's attributes.
        setText(aLabel, anIcon);
    }

    public final int getWidth()
    {
        // When attribute 5 is 256 the width is the layout width plus attributes 13 and 14, else
        // the form content width; when attribute 8 is 4096 it is the form content width; otherwise
        // it is attribute 10. Without a form the first two cases give 0.
        if(getAttribute(5) == 256)
        {
            if(layout != null)
                return layout.width + getAttribute(13) + getAttribute(14);
            if(form != null)
                return form.getContentWidth();
        } else
        if(getAttribute(8) == 4096)
        {
            if(form != null)
                return form.getContentWidth();
        } else
        {
            return getAttribute(10);
        }
        return 0;
    }

    public final int getHeight()
    {
        int h = 0;
        if(layout != null)
            h = layout.height;
        return h + getAttribute(11) + getAttribute(12);
    }

    public void paint(int x, int y, boolean selected)
    {
        if(layout == null)
        {
            return;
        } else
        {
            // Colour attribute 15 or 18 is used for visible entries and 19 or 20 for hidden ones,
            // the second of each pair when selected.
            layout.draw(x + getAttribute(13), y + getAttribute(11), getAttribute(visible ? (selected ? 18 : 15) : (selected ? 20 : 19)), getAttribute(16));
            return;
        }
    }

    public final boolean hasAction()
    {
        // An actionId of -1 means no action; both constructors start from it.
        return actionId != -1;
    }

    public boolean handleKey(int key)
    {
        return false;
    }

    public final void setAttribute(int id, int value)
    {
        attributes = Container.writeValue(id, value, attributes, 1);
    }

    public final int getAttribute(int id)
    {
        if(!Container.hasValue(id, attributes) && form != null)
            return Container.readValue(id, form.attributes, 1);
        else
            return Container.readValue(id, attributes, 1);
    }

    public final void setText(String aLabel, int iconId)
    {
        if(aLabel == null)
            aLabel = "";
        TextLayout oldlayout = layout;
        // Clearing the layout makes getWidth ignore the old label, so in the attribute 5 case the
        // new label wraps to the form content width rather than to the old label's width.
        layout = null;
        int no_layout_width = getWidth();
        layout = oldlayout;
        int width = no_layout_width - (getAttribute(13) + getAttribute(14));
        int style = 0;
        for(int i = 0; i < 9; i++)
            style |= getAttribute(i);

        layout = new TextLayout(aLabel, width, getAttribute(9), style, iconId);
    }

    public final String getText()
    {
        if(layout != null)
            return layout.text;
        return null;
    }

    public Container form;
	
    public boolean visible;
	
    public int state;
	
    public int attributes[];
	
    public int actionId;
	
    public TextLayout layout;
	
    public String label;
}
