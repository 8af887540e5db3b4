/*
 * Presents DisplayPanel in the controller's terms: buttons map onto its commands, and the
 * dialog-view check maps onto its source.
 */
package unnamed;

/** A screen of the controller: a DisplayPanel with its command accessors and layout flags. */
public class Dialog extends DisplayPanel
{
	private boolean autoScroll, centered, fullWidth;

	public Dialog()
	{
		super();
	}

	public Dialog(ItemListView source)
	{
		super(source);
	}

	public Dialog(DialogView source)
	{
		super(source);
	}

	public boolean hasDialogView()
	{
		return isDialogSource();
	}

	public boolean hasFilterList()
	{
		// Tests the runtime type of the source, so a FilterList passed through the ItemListView
		// constructor also answers true.
		return getSource() instanceof FilterList;
	}

	public int getButtonCount()
	{
		return getCommandCount();
	}

	public Item getButton(int i)
	{
		// The index is passed to getCommand unchanged, so buttons and commands share one
		// numbering.
		return getCommand(i);
	}

	public void setAutoScroll(boolean b) { autoScroll = b; }
	public void setCentered(boolean b) { centered = b; }
	public void setFullWidth(boolean b) { fullWidth = b; }
}
