package unnamed;

import layouts.Layout;

/** A top-level screen that can take the focus (see FocusManager). */
public class Toolbar extends ItemHolder
{
	public Toolbar()
	{
	}

	public Toolbar(Layout layout)
	{
		super(layout);
	}
}
