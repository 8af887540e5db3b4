package unnamed;

/** Brings a screen to the front. */
public class FocusManager
{
	public void focus(Toolbar toolbar, boolean repaint)
	{
		if (toolbar instanceof Layer)
		{
			show((Layer)toolbar);
		}
	}

	public void show(Layer layer)
	{
		Platform.getInstance().show(layer);
	}
}
