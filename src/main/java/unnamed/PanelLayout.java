package unnamed;

/** The title strip of a Layer. */
public class PanelLayout extends ItemHolder
{
	public PanelLayout()
	{
	}
}
