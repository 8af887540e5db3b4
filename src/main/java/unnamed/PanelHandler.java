package unnamed;

/** The handler of a DisplayPanel's side panels: switches to another file view. */
class PanelHandler extends ObjectSelectionListener
{
	PanelHandler(DisplayPanel client, Object unused)
	{
		super(client);
	}
}
