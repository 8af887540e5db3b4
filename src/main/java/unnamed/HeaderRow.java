/*
 * A toggleable widget that flips a boolean state when clicked while enabled. It hands painting and
 * preferred sizing to the default theme's painter, and its description adds the current state.
 */
package unnamed;

import theme.Theme;

public class HeaderRow extends Widget
{
    private boolean checked;

    public HeaderRow(String text, Drawable img)
    {
        super(text, img);
        this.checked = false;
    }

    public HeaderRow(String text)
    {
        this(text, null);
    }

    public HeaderRow()
    {
        this("");
    }

    protected String typeName()
    {
        return "CheckBox";
    }

    public boolean isChecked()
    {
        return this.checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
        repaint();
    }

    /**
     * The state is flipped before super.click(), so the base click runs with the new value already
     * stored. A disabled row keeps its state but still runs the base click.
     */
    public void click()
    {
        if (isEnabled())
        {
            checked = !isChecked();
        }

        super.click();
    }

    public void paintWidget(OffsetGraphics graphics)
    {
        Theme.getDefault().getPainter().paint(graphics, this);
    }

    protected Dimension calcPreferredSize()
    {
        return Theme.getDefault().getPainter().getPreferredSize(this);
    }

    protected String describe()
    {
        return super.describe() + ", selected = " + checked;
    }
}
