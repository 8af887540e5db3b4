package unnamed;

/**
 * A named list of items as the controller builds it (an ItemListView).
 * The controller's buttons are DialogChoices, typed Button where it holds them.
 */
public class FilterList extends ItemListView
{
	public FilterList(String name)
	{
		super(name);
	}

	public void addListener(Button button)
	{
		addListener((DialogChoice)button);
	}

	public void setOnSingleTap(Button button)
	{
		setOnSingleTap((DialogChoice)button);
	}

	public void setOnDoubleTap(Button button)
	{
		setOnDoubleTap((DialogChoice)button);
	}
}
