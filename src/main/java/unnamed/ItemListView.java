package unnamed;

import list.ArrayListModel;
import list.ListCallback;
import list.ListModel;

import style.Background;
import style.ThemeManager;
import sync.events.TaggedValue;

public class ItemListView extends BaseListView implements ListCallback 
{
	private static final Logger LOG = Logger.getLogger(ItemListView.class);
	private ListModel model;
	private final int[] lock = new int[1];
	private final int[] pauseLock = new int[1];
	private int currentPage = -1;
	private int pageCount = -1;
	private volatile boolean[] selectedFlags = new boolean[0];
	private volatile boolean multiSelect = false;//changes must occur while holding 'lock'
	private String name = "";
	private volatile DialogChoice pendingTask = null; // locked by pauseLock
	private final ItemHolder primaryHolder= new ItemHolder(new layout.RowLayout(1)),// the default item holder
	secondaryHolder= new ItemHolder(new layout.RowLayout(1));// used in multi-select mode
	private final HeaderRow checkBox =  new HeaderRow();
	private final ItemRow primaryRow = new ItemRow(this),
					secondaryRow = new ItemRow(this);
	private final EmptyView emptyView = new EmptyView();
	public static final Object LOCK = new Object();
	private DialogChoice  
		onSingleTap = null,// locked by 'lock' when accessing
		onDoubleTap = null,
		onLongPress = null;
	private int columnCount;
	private ObjectList listeners = new ObjectList();//locked by 'lock'
	private Background style;
	private volatile boolean pendingScroll = false;
	private volatile int scrollTarget = 0;
	private volatile long lastTapTime = 0; //locked by 'lock'
	private volatile long lastDownTime = 0;
	private volatile boolean touchActive = false;// true until tap is complete
	private final int[] recentIndexes = new int[20];
	private int recentCount = 0;
	private final int[] cacheKeys = new int[20];
	private final String[] cacheValues = new String[20];
	private boolean highlightActive = false;
	private Background highlightColor = Background.create(5, 5, 0xDDDDDD);
	private boolean suppressClick =  false;
	private int highlightedIndex = -1;
	private boolean swipeMode = false;
	
	public ItemListView(String name, StyleBuilder style) 
	{
		super.setMinimumRows(1);
		super.setDirty(true);
		
		model = new ArrayListModel();
		unnamed.Dimension size = new unnamed.Dimension();
		size.setHeight(super.getStyle().getFont().getHeight());
		size.setWidth(super.getStyle().getFont().getHeight());
		// The check box is a square, one font height on each side.
		checkBox.setSize(size);// specify the row size
		
		columnCount = 12;
		super.setModel(model);

		// Single select is on only when setting _46 equals 1.
		setSingleSelect(((Integer)Settings.get("_46")).intValue() == 1);// single item selection
		this.name = name;

		primaryHolder.add(primaryRow);// craft the view
		secondaryHolder.add(checkBox);
		secondaryHolder.add(secondaryRow);
		
		primaryRow.getStyle().setPadding(0);// no padding
		checkBox.getStyle().setPadding(0);
		secondaryRow.getStyle().setPadding(0);
		
		primaryHolder.getStyle().setPadding(0);
		secondaryHolder.getStyle().setPadding(0);

		
		primaryRow.setVisible(false);
		secondaryRow.setVisible(false);
		primaryHolder.setVisible(false);//hidden
		secondaryHolder.setVisible(false);
		emptyView.setVisible(false);

		if(style != null) this.style = style;
		else this.style = new StyleBuilder(1);// get the default row style
		
		emptyView.getStyle().setBackground(this.style);
		clearBackground();
	}

	private void clearBackground()
	{
	}

	public ItemListView(String name)
	{
		this(name, null);
	}
	/**
	 * Clears the label cache whenever the size changes.
	 */
	public void setSize(int width)
	{
		super.setSize(width);
		// Cached labels were cut for the old width.
		synchronized(lock) { clearCache(); }
	}
	public DialogChoice[] getItems()
	{
		synchronized(lock)
		{
			DialogChoice[] buffer = new DialogChoice[listeners.size()];
			listeners.toArray(buffer);
			return buffer;
		}
	}
	public String getName() 
	{
		return name;
	}
	public int getSelectedIndex() 
	{
		synchronized(lock) { return model.getSelectedIndex(); }
	}

	public int getItemCount() 
	{
		synchronized(lock) { return model.size(); }
	}

	
	/**
	 * @param onSingleTap the onSingleTap to set
	 */
	public void setOnSingleTap(DialogChoice onSingleTap) 
	{
		synchronized(lock) { this.onSingleTap = onSingleTap; }
	}
	/**
	 * @param onLongPress the onLongPress to set
	 */
	public void setOnLongPress(DialogChoice onLongPress) 
	{
		synchronized(lock) { this.onLongPress = onLongPress;}
	}
	
	/**
	 * @param onDoubleTap the onDoubleTap to set
	 */
	public void setOnDoubleTap(DialogChoice onDoubleTap) 
	{
		synchronized(lock) { this.onDoubleTap = onDoubleTap;}
	}
	public void resetModel()
	{
		synchronized(lock)
		{
			model = new ArrayListModel();
			setModel(model);
		}
	}

	public void setPendingTask(DialogChoice task)
	{
		synchronized(pauseLock) 
		{
			pendingTask = task;
			// This wakes one thread waiting on pauseLock for the new task.
			pauseLock.notify(); 
		}
	}

	public void clearPendingTask()
	{
		synchronized(pauseLock) 
		{
			pendingTask = null;
		}

	}
	public void setPageInfo(int currentPage, int pageCount) 
	{
		this.currentPage = currentPage;
		this.pageCount = pageCount;
		setName(name);
	}
	private void scrollToCurrent()
	{
		if(scrollTarget < 0 || scrollTarget >= getSize()) return;
		unnamed.Dimension rowSize = getRowDimension(false);
		if(rowSize.getHeight() <= 0)// the estimated row height is not set yet
		{
			rowSize.setHeight(5);//avoids a division by zero below
		}
		//compute the number of full rows drawn in the window 
		int listHeight = this.getHeight() - getStyle().getMargin(0) - getStyle().getMargin(2);
		// Example: list height 100 and row height 20 give 5 rows, reduced to 4. A target of 10
		// then scrolls to row 6, at y 120, which leaves the target near the bottom.
		int rowsDrawn = listHeight / rowSize.getHeight();
		rowsDrawn--;//protect against shifting over an extra item
		
		int firstIndex = Math.max(0, scrollTarget - rowsDrawn);
		setSelectedIndex(scrollTarget, false);
		int scrollToY =  rowSize.getHeight() * firstIndex;
		this.setScrollY(scrollToY);
	}

	public void scrollToIndex(int index) 
	{
		pendingScroll = true;
		scrollTarget = index;
		invalidate();
		
	}
	public void paint(OffsetGraphics graphics) 
	{
		// A pending scroll skips painting for this pass and asks for a repaint, so the next paint
		// uses the new scroll position.
		if(pendingScroll)
		{
			pendingScroll = false;
			scrollToCurrent();
			invalidate();//invalidate the display 
		}
		else super.paint(graphics);
	}
	public void setSelected(int index, boolean selected) 
	{
		synchronized(lock) 
		{ 
			if(selectedFlags != null && index >= 0 && index < selectedFlags.length) 
				selectedFlags[index] = selected;
		}
	}

	public void setMultiSelect(boolean b) 
	{
		synchronized(lock) 
		{ 
			multiSelect = b; // enable/disable multiSelect mode	
			// Swipe mode is off in multi-select, so a release toggles a check mark instead of
			// firing tap actions.
			setSwipeMode(!b);
			clearCache();
			// The flags are cleared only when leaving multi-select; entering keeps any earlier
			// marks.
			if(!b) selectedFlags = new boolean[selectedFlags.length];//reset the flags when exiting multiSelect mode
		}
	}
	
	public boolean isMultiSelect() 
	{
		return multiSelect;
	}
	public FileRef getSelectedItem() 
	{
		synchronized(lock) 
		{
			int selected = model.getSelectedIndex();
			if(selected == -1) return null;
			return (FileRef)model.get(selected);
		}
	}

	public FileRef[] getSelectedItems() 
	{
		synchronized(lock) 
		{
			// Single-select returns null when nothing is focused. Multi-select returns an empty
			// array when nothing is checked.
			if(!multiSelect)
			{
				FileRef[] single;
				int selectedIndex = getFocusedIndex();
				if(selectedIndex >= 0 && selectedIndex < model.size())
				{
					single = new FileRef[1];
					single[0] = (FileRef)model.get(selectedIndex);
					return single;
				}
				else return null;
			}
			
			int size = 0;
			int count = selectedFlags.length;
			// Both passes read one copy, so the count and the fill agree.
			boolean flags[] = new boolean[selectedFlags.length];
			System.arraycopy(selectedFlags, 0, flags, 0, flags.length);
			for(int i = 0; i < count; i++)
			{
				if(flags[i]) size++;
			}
			FileRef[] selected = new FileRef[size];
			int j = 0;
			for(int i = 0; i < count; i++)
			{
				if(flags[i]) selected[j++] = (FileRef)model.get(i);
			}
			return selected;
		}
		
	}
	/**
	 * @return <code>" [currentPage/pageCount]"</code> if the current page is non negative and page count is non negative
	 * and <code>""</code> otherwise.
	 */
	public String getPageLabel()
	{
		if(currentPage >= 0 && pageCount >= 0)
		{
			return new StringBuffer()
			.append(" [")
			.append(currentPage)
			.append("/")
			.append(pageCount)
			.append("]").toString();
		}
		else return "";
	}
	/**The layer name label 
	 * @param name the name of the list
	 */
	public void setName(String name) 
	{
		this.name = name;
		Layer layer = getLayer();
		if(layer != null && layer instanceof DisplayPanel)
		{
			((DisplayPanel)layer).setTitle(name);
		}
	}
	
	/**
	 * Replaces the list contents, sets a placeholder item, resets the selection flags
	 * and scrolls back to the first item.
	 * @param files
	 */
	public void setItems(FileRef[] files) 
	{
		synchronized(lock) 
		{
			resetModel();
			if(files == null) files = new FileRef[0];// create an empty list
			model = new ArrayListModel(files);
		
			Item prototype = new Item("xxx");
			if(Platform.getInstance().showsIcons() || (model.size() > 0 && ((FileRef)model.get(0)).getIcon() != null)) prototype.setIcon(Settings.instance.getResources().getDefaultIcon());
			// The prototype's height, with an icon when the platform shows icons or the first item
			// has one, sets the row height.
			setPrototype(prototype); // the placeholder item that sets the row height
			setModel(model);	
			// One flag per item. This must be replaced whenever the model is.
			selectedFlags = new boolean[files.length];//set up the selection array
			clearCache();
		}
		// This is called outside the lock; it only sets volatile fields and invalidates.
		scrollToIndex(0);

	}
	public void removeListener(DialogChoice listener)
	{
		//also removes the same listener from 
		//single tap, double tap and long press actions
		synchronized(lock) 
		{ 
			listeners.remove(listener);
			Layer layer = getLayer();
			if(layer != null) layer.onItemRemoved(listener);
			// Tap actions are matched by name, not by identity. The listener must be non-null
			// whenever any tap action is set.
			if(onSingleTap != null && onSingleTap.getName().equals(listener.getName()))
				onSingleTap = null;
			if(onDoubleTap != null && onDoubleTap.getName().equals(listener.getName()))
				onDoubleTap = null;
			if(onLongPress != null && onLongPress.getName().equals(listener.getName()))
				onLongPress = null;
		}
	}
	public void addListener(DialogChoice listener)
	{
		synchronized(lock) 
		{ 
			listeners.add(listener);
			Layer layer = getLayer();
			if(layer != null) layer.onItemAdded(listener);
		}
	}
	/**
	 * Clears the listeners as well as {@link #onDoubleTap}, {@link #onSingleTap} and
	 * {@link #onLongPress} actions.
	 */
	public void clearListeners()
	{
		synchronized(lock) 
		{ 
			listeners.clear(); 
			Layer layer = getLayer();
			if(layer != null) 
				layer.removeAllCommands();
			onSingleTap = null;
			onDoubleTap = null;
			onLongPress = null;
		}
	}
	/**
	 * Returns the row view for the given element: the check box row in multi-select mode,
	 * the plain row otherwise. The row under the pointer gets the highlight background.
	 */
	public ChangeEvent obtainItemView(BaseListView list, Object element, int index, boolean isSelected) 
	{
		if(list == null || element == null) 
		{
			secondaryRow.setText("null");
			return primaryHolder;
		}
		String text = ((FileRef)element).getLabel();
		Object icon = ((FileRef)element).getIcon();
		if(index >= 0 && index < getSize())
		{
		synchronized(lock) 
		{ 
			// One shared row view is reused for every index. highlightActive records whether the
			// highlight is currently applied, so the background changes only on a transition.
			if(!highlightActive && this.highlightedIndex == index)
			{
				secondaryHolder.getStyle().setBackground(highlightColor);
				primaryHolder.getStyle().setBackground(highlightColor);
				highlightActive = true;
			}
			else if(highlightActive && this.highlightedIndex != index)
			{
				secondaryHolder.getStyle().setBackground((Background)null);
				primaryHolder.getStyle().setBackground((Background)null);
				highlightActive = false;
			}

			// selectedFlags is sized by setItems to the item count, so index is within range
			// whenever it is below getSize.
			if(multiSelect)
			{
				checkBox.setChecked(selectedFlags[index]);
				secondaryRow.setIcon((Drawable)icon);
				secondaryRow.setText(text);
				secondaryRow.rowIndex = index;
				return secondaryHolder;
			}
			else
			{
				primaryRow.setIcon((Drawable)icon);
				primaryRow.setText(text);	
				primaryRow.rowIndex = index;
				return primaryHolder;
			}
		}}
		secondaryRow.setText(text);
		secondaryRow.setIcon((Drawable)icon);
		return primaryHolder;//the default
	}

	public ChangeEvent getEmptyView(BaseListView list) 
	{
		return emptyView;
	}

	/**
	 * Decides from the time of the last touch down and the last tap which action
	 * to fire for the selected row, then fires it.
	 */
	private final void handleTap()
	{
		boolean fireSingleTap = false, fireDoubleTap = false, fireLongPress = false;
		synchronized(lock)
		{ 
			int selected = model.getSelectedIndex();
			if(selected < 0 || selected >= model.size()) return; 
			long now = System.currentTimeMillis();
			// Both settings are thresholds in milliseconds, measured against currentTimeMillis.
			long longPress = ((Integer)Settings.get("_33")).intValue();
			long doubleTap = ((Integer)Settings.get("_35")).intValue();
			// A long press clears lastTapTime, so the next tap cannot count as a double tap.
			if(now - this.lastDownTime > longPress)
			{
				fireSingleTap = false;//the up and the down were too far apart 
				fireLongPress = true;// the user held the button long
				lastTapTime = 0;//prevent the next tap from registering
			}
			else if(now - this.lastTapTime < doubleTap)
			{
				fireDoubleTap = true;
				// This is cleared so that a third quick tap counts as a single tap, not another
				// double tap.
				lastTapTime = 0;
			}
			else
			{
				fireSingleTap = true;
				lastTapTime = now;
			}
		}
		// Actions are read into locals and invoked outside the lock, so a callback may call back
		// into this view. A concurrent setter may still swap them.
		if(fireSingleTap)
		{
			DialogChoice action = onSingleTap;
			if(action != null) action.invoke(new  TaggedValue(this, 8));
		}
		else if(fireDoubleTap)
		{
			DialogChoice action = onDoubleTap;
			if(action != null) action.invoke(new  TaggedValue(this, 8));
		}
		else if(fireLongPress)
		{
			DialogChoice action = onLongPress;
			if(action != null) action.invoke(new  TaggedValue(this, 8));
		}
	}
	
	public void keyRepeat(int code) 
	{
		// Repeats of FIRE are not forwarded. A held FIRE key is timed from keyDown as a long press
		// instead.
		if(Platform.getInstance().getGameAction(code) != Layer.FIRE) super.keyRepeat(code);
	}
	public void keyDown(int code) 
	{ 
		if(Platform.getInstance().getGameAction(code) == Layer.FIRE) markTouchDown();
		super.keyDown(code);
		super.setDirty(true);
	}
	private void markTouchDown()
	{

		lastDownTime = System.currentTimeMillis();// track last tap event time
		touchActive = true;
	}

	private void handleTouchUp()
	{
		// A tap fires only when a down was marked since the last up, so each down yields at most
		// one tap.
		if(touchActive)
		{
			touchActive = false;
			handleTap();
		}
		else lastDownTime = -1;

	}

	public void keyUp(int code) 
	{ 
		try
		{
			if(Platform.getInstance().getGameAction(code) == Layer.FIRE) 
			{
				if(multiSelect)
				{
					int selected = getFocusedIndex();
					synchronized(lock) 
					{
						if(selectedFlags != null && selected >= 0 && selected < selectedFlags.length) selectedFlags[selected] = !selectedFlags[selected];
					}
				}
				else //single tap
				{
					 handleTouchUp();
				}
			}
			else if(Platform.getInstance().getGameAction(code) == Layer.LEFT)
			{
				Layer layer = getLayer();
				if(layer != null && layer instanceof DisplayPanel)
				{
					((DisplayPanel)layer).activateSidebar(true);
				}
			}
			else if(Platform.getInstance().getGameAction(code) == Layer.RIGHT)
			{
				Layer layer = getLayer();
				if(layer != null && layer instanceof DisplayPanel)
				{
					((DisplayPanel)layer).activateSidebar(false);
				}
			}
			super.keyUp(code);// resolve the default event handler
		}
		finally{ super.setDirty(true); }
		
	}

	/**
	 * Marks every slot of the label cache as empty.
	 */
	private final void clearCache()
	{
		synchronized(lock) 
		{ 
			// Truncated labels depend on width and on row contents, so any change to either must
			// call this.
			ArrayUtils.fill(cacheKeys, -2);//set all values = -2
			recentCount = 0;
		}
	}
	/**
	 * Returns the label of row i, cut with an ellipsis so that it fits the given width.
	 * Results are cached per row; the oldest entry is replaced when the cache is full.
	 * @param i
	 * @param text
	 * @return
	 */
	protected String truncateLabel(int i, String text, int maxWidth)
	{
		if(text == null) return "";
		synchronized(lock) 
		{ 
			// cacheKeys stays sorted ascending, and -2 marks an empty slot, so binary search works
			// on hits and on empties alike.
			int j = binarySearch(cacheKeys, i);// returns -1 if the element was not found
			TextMeasurer fm = super.getStyle().getFont();
			if(j == -1)//cache miss
			{
				if(fm.getWidth(text) > maxWidth)
				{
					String ellipsis = ".";
					int len = 1;
					String temp = text.substring(0,len);
					int widthEllipsis = fm.getWidth(ellipsis);
					//while the text + ellipsis is less than the specified width
					while(fm.getWidth(temp) + widthEllipsis  < maxWidth)
					{
						if(++len >= text.length()) break;//stop if there aren't enough characters to measure
						temp = text.substring(0,len);
					}
					
					text = new StringBuffer().append(text.substring(0,len - 1)).append(ellipsis).toString();
				}
				int k;
				// Empty slots sort to the front because -2 is below any row index. A -2 at
				// position 0 therefore means a free slot remains.
				if(cacheKeys[0] == -2) k = 0;
				else
				{
					// Once all 20 slots are full, recentIndexes acts as a ring of insertion order,
					// and the oldest key's slot is overwritten.
					if(recentCount >= cacheKeys.length) recentCount = 0;
					k = binarySearch(cacheKeys, recentIndexes[recentCount]);
				}
				cacheKeys[k] = i;
				cacheValues[k] = text;
				recentIndexes[recentCount++] = i;
				// The sort keeps each label paired with its key. After the sort, the slot written
				// above may have moved, so it is searched again.
				heapSort(cacheKeys, cacheValues);//reorder the keys from smallest to largest
				j = binarySearch(cacheKeys, i);// set j to the position of the new key
			}
			return cacheValues[j];//the cached label
		}
		
	}
	/**
	 * @return the index of value in the sorted array, or -1 if it is not there
	 */
	private int binarySearch(int[] integers, int value)
	{
		int low = 0 , 
			high = integers.length - 1;
		int index = -1;
		
		while(low <= high && index < 0) 
		{
			int mid = low + ((high - low) / 2);
			if(integers[mid] < value) 
			{
				low = mid + 1;//search upper half
			}
			else if(integers[mid] > value)
			{
				high = mid - 1;//search lower half
			
			}
			else index = mid;
		}
		return index;
	}
	/**
	 * Sorts the keys ascending and keeps each string paired with its key.
	 */
	private void heapSort(int[] integers, String[] strings) 
	{  
		buildHeap(integers, strings);  
		  
	  // Each pass moves the current maximum to position i and re-heapifies the range [0, i).
	  for(int i = integers.length - 1; i >= 0 ; i--) 
	  {  
	   swapEntries(integers, i, 0, strings);  
	   siftDown(integers, 0, i, strings);  
	  }  
	}  

	private void buildHeap(int[] integers, String[] strings) 
	{  
		for(int i = (integers.length / 2) - 1; i >= 0; i--) 
		{  
			siftDown(integers, i, integers.length, strings);  
		}  
	}  

	private void siftDown(int[] integers, int start, int end, String[] strings) 
	{  
		int done = 0,
			maxChild = -1;
		// This loops only while start has a child below end. The children of start are 2*start+1
		// and 2*start+2.
		while((start <= (end / 2) - 1) && done == 0 ) 
		{  
		   // If it does have a right child  
			if(((start + 1) * 2) - 1 + 1 <= end - 1) 
			{  
				// Set maxChild to be the index of the  
				// greatest child  
				if(integers[((start + 1) * 2) - 1] < integers[((start + 1) * 2) - 1 + 1]) 
				{  
					maxChild = ((start + 1) * 2) - 1 + 1;  
				} else 
				{  
					maxChild = ((start + 1) * 2) - 1;  
				}  
			} else 
			{  
				// Otherwise the right child doesn't exist  
				// so make the max child the left one  
				maxChild = ((start + 1) * 2) - 1;  
			}  

			if(integers[start] < integers[maxChild]) 
			{  
				swapEntries(integers, start, maxChild, strings);  
				start = maxChild;  
			} else 
			{  
				done = 1;  
			}  
		}  
	}  

	private void swapEntries(int[] integers, int index1, int index2, String[] strings) 
	{  
		int tmpKey = integers[index1];  
		String tmpValue = strings[index1];  
		  
		integers[index1] = integers[index2];  
		strings[index1] = strings[index2];  
		  
		integers[index2] = tmpKey;  
		strings[index2] = tmpValue;  
	} 
	/**
	 * Sets whether releasing the pointer on a row fires the tap actions.
	 * @param b
	 */
	public void setSwipeMode(boolean b) 
	{
		swipeMode = b;
		super.setTrackTouch(swipeMode);
	}
	public void onPress(int x, int y) 
	{
		if(highlightedIndex > -1)
		{
			highlightedIndex = -1;
			invalidate();
		}
		// suppressClick is set on every press and cleared after every release. The tap branch in
		// onRelease runs only for a release with no onPress since the previous release.
		suppressClick = true;
		super.onPress(x, y);
	}
	
	public void onDrag(int x, int y)
	{
		int i = indexAtY(y);
		if(i >= 0 && i < getSize()) 
		{
			highlightedIndex = i;
			invalidate();
		}
		if(swipeMode)
		{
			// In swipe mode every drag restarts the down time, so a long press is measured from
			// the last drag.
			markTouchDown();
		}
		super.onDrag(x, y);
		
	}
	public void onRelease(int x, int y) 
	{ 
		if(highlightedIndex > -1)
		{
			highlightedIndex = -1;
			invalidate();
		}
		if(!suppressClick)
		{
			super.onRelease(x, y);
			int i = indexAtY(y);
			if(multiSelect)
			{
				synchronized(lock)
				{
					if(selectedFlags != null && i >= 0 && i < selectedFlags.length)
						selectedFlags[i] = !selectedFlags[i];// toggle the index
				}
			}
			else if(swipeMode && i >= 0 && i < getSize())
			{
				handleTouchUp();
			}//if the row is in-bounds
		}
		else
		{ 
			super.onRelease(x, y);
		}
		suppressClick = false;
	}
	/**
	 * Determines the list index of a y position from the list top and the estimated row height.
	 */
	private int indexAtY(int estY)
	{
		 unnamed.Dimension rowSize = getRowDimension(false);
		 // The minimum of 1 avoids division by zero. Example: row 18, spacing 2, list top 10 and y
		 // 55 give index 45/20 = 2.
		 int rowH = Math.max(rowSize.getHeight() + getRowSpacing() , 1); // use the estimated row height
		 int listY = estY - getListTop();
		 return listY  / rowH;
	}
	protected void paintScrollBar(OffsetGraphics graphics) 
	{
		// sum of margins and padding
		float frameSize = getStyle().getMargin(0) +  getStyle().getMargin(2) +  getStyle().getPadding(0) +  getStyle().getPadding(2);
		if(frameSize < 0) return;
		float contentHeight = getVirtualHeight() - frameSize;
		if(contentHeight <= 0) return;
		// Offset and length are fractions of the content height. Example: content 1000, height 200
		// and scrollY 400 give an offset of 0.4 and a length of 0.2.
		float offset = getScrollY()/ contentHeight ;
		float length = (getHeight() - frameSize) / contentHeight;
		ThemeManager.getInstance().getScrollBar().paint(graphics, this, offset, length);
	}
}
