package unnamed;

/** An item of a SelectionModel. */
public interface ListItem
{
	void setSelected(boolean selected);

	void repaint();
}
