/*
 * Wraps a dialog view or an item list view in an unframed, non-closable layer. The source sits in
 * the center, and its title is shown in a scrollable center list panel. West and east arrow panels
 * can be shown beside it. Construction runs in a fixed order: the no-argument constructor builds
 * the panels and styles, then each source constructor adds the source, sets the title and copies
 * the source's buttons in as commands. Both side panels report to one shared handler, and the
 * arrow images are cached in static fields shared by every instance.
 */
package unnamed;

import layouts.BoxLayout;
import layouts.Layout;

import decor.Insets;

import sync.events.TaggedValue;

import java.util.Vector;

public class DisplayPanel
extends Layer
{
	private static Logger logger = Logger.forClass(DisplayPanel.class);
	/**
	 * The wrapped view. It stays null after the no-argument constructor until setSource is called.
	 */
	private ChangeEvent source;
	
	private ListPanel westPanel, eastPanel, centerPanel;
	private boolean sidebarsShown = false;
	private PanelLayout layout;
	/**
	 * Read once in the constructor; when true, paintContent starts or stops title scrolling before
	 * each paint.
	 */
	private boolean autoScroll;
	
	/**
	 * Shared by all instances and redrawn only when the needed size changes; see setEdgeArrow.
	 */
	private static Drawable westArrow = null;
	private static Drawable eastArrow = null;
	
	private StyleBuilder accentColor = new StyleBuilder(5);
	private StyleBuilder plainColor = new StyleBuilder(0);
	
	public DisplayPanel(DialogView source)
	{
		// Order matters: setTitle and updateTitle write into centerPanel, which the delegated
		// constructor creates, and addChildItems needs source already assigned.
		this();
		this.source = source;
		add("Center", source);
		setTitle(source.getTitle());
		initFromSource(source);
		updateTitle();
		addChildItems();
	}
		
	public DisplayPanel(ItemListView source)
	{
		this();
		this.source = source;
		add("Center", source);
		setTitle(source.getName());
		initFromSource(source);
		updateTitle();
		addChildItems();
	}		
		
	public DisplayPanel()
	{
		super();

		super.getStyle().setStyle(plainColor);
		setFramed(false);
		setClosable(false);

		initComponents();
		// initComponents must run first so layout is non-null when it is installed as content.
		super.setContentPanel(layout);
		
		centerPanel.setScrollable(true);
		// Only the value 1 enables auto-scroll; the setting must hold an Integer.
		autoScroll = ((Integer)App.getSetting("_47")).intValue() == 1;
		
		// Calls the superclass directly, bypassing this class's BoxLayout check.
		super.setLayout(new BoxLayout());
		setActions(null, null);
		setLeftAction(null);
		setRightAction(null);
		
		StyleBuilder plain = new StyleBuilder(0);
		StyleBuilder accent = new StyleBuilder(5);
		
		westPanel.setSelectedStyle(accent);
		eastPanel.setSelectedStyle(accent);
		
		westPanel.setNormalStyle(plain);
		eastPanel.setNormalStyle(plain);

		centerPanel.getStyle().setStyle(plain);
		applyThemeColors(this);
	}
	
	/**
	 * Gives the left and right panes of the layer's pane set the accent style when selected and
	 * the plain style otherwise. Used for this panel and for placed menus. Both panes must be
	 * ListPanel instances or the casts fail.
	 */
	private void applyThemeColors(Layer panel)
	{
		ListPanel west = (ListPanel)panel.getPaneSet().getLeftPane();
		ListPanel east = (ListPanel)panel.getPaneSet().getRightPane();
		
		west.setSelectedStyle(accentColor);
		east.setSelectedStyle(accentColor);
		
		west.setNormalStyle(plainColor);
		east.setNormalStyle(plainColor);
	}
	
	private void initComponents()
	{
		layout = new PanelLayout();
		layout.setLayout(new BoxLayout());

		westPanel = new ListPanel(null, null);
		eastPanel = new ListPanel(null, null);
		centerPanel = new ListPanel(null, null);

		centerPanel.setFocusable(false);
		
		// Both side panels report to the single eventHandler, which activateSidebar also drives.
		westPanel.addValueHandler(eventHandler);
		eastPanel.addValueHandler(eventHandler);

		centerPanel.setStyle(new Insets(getStyle()));

		westPanel.getStyle().setBorder(null);
		eastPanel.getStyle().setBorder(null);
		centerPanel.getStyle().setBorder(null);

		setEdgeArrow(westPanel, true);
		setEdgeArrow(eastPanel, false);
		
		centerPanel.getStyle().setColor(16777215);
		centerPanel.setText("");

		centerPanel.setIndent(4);
		westPanel.setSpacing(4);
		eastPanel.setSpacing(4);

		layout.add("Center", centerPanel);
		setSidebarsShown(false);
	}
	
	/**
	 * Gives a side panel a square triangular icon sized from its font height h as h - h/4, so h =
	 * 16 gives 16 - 4 = 12. The triangle is drawn over a colour-0 fill, and pixels whose low 24
	 * bits are zero are then set to 0. The image is cached statically and redrawn only when the
	 * cached height differs.
	 */
	private void setEdgeArrow(Pane panel, boolean isWest)
	{
		int width = panel.getStyle().getFont().getHeight() - panel.getStyle().getFont().getHeight() / 4;
		int height = width;
		
		if (isWest)
		{
			if (westArrow == null || westArrow.getHeight() != width) 
			{
				westArrow = Drawable.create(width, height);
				OffsetGraphics gfx = westArrow.getGraphics();
				gfx.setColor(0);
				gfx.fillRect(0, 0, westArrow.getWidth(), westArrow.getHeight());
				gfx.setColor(16777215);
				
				int x1, y1, x2, y2, x3, y3;
				
				// triangle pointing left
				x1 = 0;
				y1 = westArrow.getHeight() / 2;
				x2 = westArrow.getWidth();
				y2 = 0;
				x3 = x2;
				y3 = westArrow.getHeight();
				
				gfx.fillTriangle(x1, y1, x2, y2, x3, y3);
				
				int[] pixels = westArrow.getPixels();
				
				// black background becomes transparent
				for (int i = 0, length = pixels.length; i < length; ++i)
				{
					// Masking off the top byte matches background pixels by RGB alone, whatever
					// their top byte holds.
					if ((pixels[i] & 0xFFFFFF) == 0)
					{
						pixels[i] = 0;
					}
				}
				
				// Replaces the drawable that was painted on with an image built from the edited
				// pixel array.
				westArrow = Drawable.createRGBImage(pixels, westArrow.getWidth(), westArrow.getHeight());
			}
			
			panel.setIcon(westArrow);
		}
		else
		{
			// Same build as the west arrow, mirrored: the apex sits at the right edge's midpoint
			// and the base on the left edge.
			if (eastArrow == null || eastArrow.getHeight() != width) 
			{
				eastArrow = Drawable.create(width, height);
				OffsetGraphics gfx = eastArrow.getGraphics();
				gfx.setColor(0);
				gfx.fillRect(0, 0, eastArrow.getWidth(), eastArrow.getHeight());
				gfx.setColor(16777215);
				
				int x1, y1, x2, y2, x3, y3;
				
				// triangle pointing right
				x1 = 0;
				y1 = 0;
				x2 = eastArrow.getWidth();
				y2 = eastArrow.getHeight() / 2;
				x3 = 0;
				y3 = eastArrow.getHeight();
				
				gfx.fillTriangle(x1, y1, x2, y2, x3, y3);
				
				int[] pixels = eastArrow.getPixels();
				
				// black background becomes transparent
				for (int i = 0, length = pixels.length; i < length; ++i)
				{
					if ((pixels[i] & 0xFFFFFF) == 0)
					{
						pixels[i] = 0;
					}
				}
				
				eastArrow = Drawable.createRGBImage(pixels, eastArrow.getWidth(), eastArrow.getHeight());
			}
			
			panel.setIcon(eastArrow);
		}
		
		// Applied on every call, whether or not the cached arrow was reused.
		panel.getStyle().setMargins(0, 0, 0, 0);
		panel.getStyle().setPadding(2, 2, 2, 2);
	}
	
	/**
	 * Clears the commands, which also clears the default item. It then passes each source button
	 * through onItemAdded so the registry item can become the default again. For a null or other
	 * source, nothing is added.
	 */
	private void addChildItems()
	{
		ChangeEvent source = this.source;
		
		removeAllCommands();
		
		if (source != null && source instanceof DialogView)
		{
			Button[] items = ((DialogView)source).getButtons();
			
			for (int i = 0; i < items.length; ++i)
			{
				onItemAdded(items[i]);
			}
		}
		else if (source != null && source instanceof ItemListView)
		{
			Button[] items = ((ItemListView)source).getActionButtons();
			
			for (int i = 0; i < items.length; ++i)
			{
				onItemAdded(items[i]);
			}
		}
	}
	
	/**
	 * Any layout other than BoxLayout, null included, is rejected with IllegalArgumentException.
	 */
	public void setLayout(Layout layout)
	{
		if (!(layout instanceof BoxLayout))
		{
			throw new IllegalArgumentException("invalid layout");
		}
		
		super.setLayout(layout);
	}
	
	public boolean isItemListSource()
	{
		return source instanceof ItemListView;
	}
	
	public boolean isDialogSource()
	{
		return source instanceof DialogView;
	}

	/**
	 * Showing while already shown returns early, so the panels are not added twice; hiding always
	 * removes them.
	 */
	public void setSidebarsShown(boolean value)
	{
		if (sidebarsShown && value)
		{
			return;
		}

		sidebarsShown = value;
		
		if (value)
		{
			layout.add("West", westPanel);
			layout.add("East", eastPanel);
			westPanel.setVisible(true);
			eastPanel.setVisible(true);
		}
		else
		{
			layout.remove(westPanel);
			layout.remove(eastPanel);
		}
	}
	
	public ChangeEvent getSource()
	{
		return source;
	}

	/**
	 * Only an item list source changes the title: its name followed by the page label, e.g.
	 * "Inbox" and " 2/5" give "Inbox 2/5". The label must not be null.
	 */
	public void updateTitle()
	{
		if (source instanceof ItemListView)
		{
			String label = ((ItemListView)source).getPageLabel();
			
			if (label.length() > 0)
			{
				setTitle(((ItemListView)source).getName() + label);
			}
			else
			{
				setTitle(((ItemListView)source).getName());
			}
		}
	}
	
	/**
	 * Unlike the source constructors, this neither sets the title nor rebuilds commands.
	 */
	public void setSource(ChangeEvent source) 
	{
		super.add("Center", source);
		this.source = source; 
	}

	/**
	 * Only the registry item under key 8 becomes the default item when added; its removal and
	 * removeAllCommands clear the default again.
	 */
	public void onItemAdded(Item item)
	{
		super.onItemAdded(item);

		if (item == App.instance.getItemRegistry().get(8))
		{
			setDefaultItem(item);
		}
	}

	public void removeAllCommands()
	{
		super.removeAllCommands();
		setDefaultItem(null);
	}

	public void onItemRemoved(Item item)
	{
		super.onItemRemoved(item);

		if (item == App.instance.getItemRegistry().get(8))
		{
			setDefaultItem(null);
		}
	}

	/**
	 * Detaches the pane set as value handler from every pane while the menu is placed. The finally
	 * block reattaches it even if place throws. The menu is placed at 0,0, with a first argument
	 * of one third of this panel's width.
	 */
	protected Item placeMenu(ItemGroup menu)
	{
		menu.getStyle().setStyle(plainColor);
		PaneSet paneSet = super.getPaneSet();
		Pane[] panes = paneSet.getPanes();
		
		for (int i = 0; i < panes.length; ++i)
		{
			panes[i].removeValueHandler(paneSet);
		}
		
		try
		{
			int x = 0, y = 0;
			
			if (isMirrored())
			{
				y = x;
				x = 0;
			}

			int top = getWidth() / 3;
			menu.setFramed(false);
			applyThemeColors(menu);
			return menu.place(top, 0, x, y, true);
		}
		finally
		{
			for (int i = 0; i < panes.length; ++i)
			{
				panes[i].addValueHandler(paneSet);
			}
		}
	}

	/**
	 * With auto-scroll on and the title displayed, scrolling stops if the panel isn't scrollable
	 * or the text is narrower than the width minus paddings 1 and 3; otherwise it starts. E.g.
	 * width 100 with paddings 2 and 2: text width 95 stops, 96 starts.
	 */
	public void paintContent(OffsetGraphics gfx) 
	{
		if (autoScroll)
		{	
			TextMeasurer font = centerPanel.getStyle().getFont();
			Insets ins = centerPanel.getStyle();
			
			// the title scrolls only while it does not fit
			if (centerPanel.isDisplayed())
			{
				if (!centerPanel.isScrollable()
					|| font.stringWidth(centerPanel.getText()) < centerPanel.getWidth() - ins.getPadding(1) - ins.getPadding(3))
				{
					centerPanel.stopScroll();
				}
				else
				{
					centerPanel.startScroll(0L, true);
				}
			}
		}
		
		super.paintContent(gfx);
	}
	
	/**
	 * Every vector element must be a FileRef, or the cast throws ClassCastException. The style is
	 * created lazily once and is shared through the static field.
	 */
	protected BaseListView createItemList(Vector items)
	{
		if (defaultColor == null)
		{
			defaultColor = new StyleBuilder(1);
		}
		
		ItemListView list = new ItemListView("", defaultColor);
		FileRef[] refs = new FileRef[items.size()];
		
		for (int i = 0; i < refs.length; ++i)
		{
			refs[i] = (FileRef)items.elementAt(i);
		}
		
		list.setItems(refs);
		list.setSelectable(true);
		list.setSwipeMode(false);
		list.setSelectable(true);
		return list;
	}

	/**
	 * Writes into centerPanel, so it only works after initComponents has run.
	 */
	public void setTitle(String title)
	{
		centerPanel.setText(title); 
		invalidate();
	}

	/**
	 * As an instance initializer this is set before any constructor body runs, so initComponents
	 * can register it.
	 */
	private final PanelHandler eventHandler = new PanelHandler(this, null);
	
	/**
	 * Ignored while the sidebars are hidden. Otherwise it hands the chosen panel to the shared
	 * handler as if that panel had reported a value.
	 */
	public void activateSidebar(boolean isWest)
	{
		if (!sidebarsShown)
		{
			return;
		}

		eventHandler.handle(new TaggedValue((isWest ? westPanel : eastPanel)));
	}
	
	static ChangeEvent sourceOf(DisplayPanel panel)
	{
		return panel.source;
	}
	
	static Logger getLogger()
	{
		return logger;
	}

	private static StyleBuilder defaultColor = null;
}
