package unnamed;

/**
 * A component whose painters the look and feel can extend.
 */
public interface EventSource
{
	public EventSource getSource();

	public void addPainter(StyleBuilder painter);
}
