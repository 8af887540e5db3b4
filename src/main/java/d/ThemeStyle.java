package d;

/** Insets and sizes of a themed part (e.g. "Scroll", "ScrollThumb"). */
public class ThemeStyle
{
	private final int[] insets;
	private final int[] sizes;

	public ThemeStyle(int inset, int size)
	{
		insets = new int[] { inset, inset, inset, inset };
		sizes = new int[] { size, size, size, size };
	}

	public int getInset(int side)
	{
		return insets[side];
	}

	public int getSize(int side)
	{
		return sizes[side];
	}
}
