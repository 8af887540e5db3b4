/*
 * Lays out two ListPanels as the soft-key bar: the left one takes half the width, and the right
 * one is right-aligned at its preferred width. A click on either label becomes owner.softKey, with
 * true for the left label and false for the right. The bar registers itself as a ValueHandler of
 * both labels, so Pane.click reaches handle, which tells the labels apart by identity.
 */
package unnamed;

import sync.events.TaggedValue;
import sync.events.ValueHandler;

/** The soft-key bar of a Layer: a left and a right label. A click on a pane fires its soft key. */
public class PaneSet extends ChangeEvent implements ValueHandler
{
	private final Layer owner;
	private final ListPanel left = new ListPanel(null, null);
	private final ListPanel right = new ListPanel(null, null);

	PaneSet(Layer owner)
	{
		this.owner = owner;
		left.setParent(this);
		right.setParent(this);
		left.getStyle().setColor(0xFFFFFF);
		right.getStyle().setColor(0xFFFFFF);
		left.getStyle().setPadding(2, 4, 2, 4);
		right.getStyle().setPadding(2, 4, 2, 4);
		left.addValueHandler(this);
		right.addValueHandler(this);
	}

	public Pane getLeftPane() { return left; }
	public Pane getRightPane() { return right; }
	public Pane[] getPanes() { return new Pane[] { left, right }; }

	public void handle(TaggedValue value)
	{
		if (value.getValue() == left) owner.softKey(true);
		else if (value.getValue() == right) owner.softKey(false);
	}

	void setLabels(String l, String r)
	{
		left.setText(l);
		right.setText(r);
	}

	protected Dimension calcPreferredSize()
	{
		return new Dimension(0, Math.max(left.getPreferredHeight(), right.getPreferredHeight()));
	}

	public void layout()
	{
		int half = getWidth() / 2;
		left.setBounds(0, 0, half, getHeight());
		// The right label is capped at half the width, e.g. width 240 with preferred 150 gives
		// half 120 and bounds from 120 to 240.
		int rw = Math.min(half, right.getPreferredWidth());
		right.setBounds(getWidth() - rw, 0, rw, getHeight());
	}

	public void paint(OffsetGraphics g)
	{
		paintBackground(g);
		// The label bounds are relative to this bar, so the graphics are shifted by the bar's
		// position and shifted back afterwards.
		g.translate(getX(), getY());
		left.paint(g);
		right.paint(g);
		g.translate(-getX(), -getY());
	}

	public void onRelease(int x, int y)
	{
		if (left.contains(x, y)) left.click();
		else if (right.contains(x, y)) right.click();
	}
}
