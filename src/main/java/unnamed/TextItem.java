package unnamed;

/**
 * A plain text entry of a list.
 */
public class TextItem extends Item
{
	public TextItem(String text)
	{
		super(text);
	}

	public static FileRef[] fromStrings(String[] texts)
	{
		FileRef[] items = new FileRef[texts == null ? 0 : texts.length];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = new TextItem(texts[i]);
		}
		return items;
	}
}
