/*
 * Handles value events for a display panel and ignores the event's value. When the panel's source
 * is an item list that belongs to a file view, it moves focus to the toolbar of the first other
 * file view it finds. Any Exception is caught and logged at error level if that level is enabled,
 * so none propagates out of handle.
 */
package unnamed;

import sync.events.TaggedValue;
import sync.events.ValueHandler;

class ObjectSelectionListener implements ValueHandler {

    private final DisplayPanel client;

    public void handle(TaggedValue value) {
        try {
            if (client.isItemListSource()) {
                ItemListView cView = (ItemListView) DisplayPanel.sourceOf(client);
                FileView fView = FileView.findViewByList(cView);
                if (fView != null) {
                    FileView[] fViews = FileView.getAllViews();
                    for (int i = 0; i < fViews.length; i++) {
                        if (fViews[i] != fView) {
                            FocusManager focusManager = App.instance.getFocusManager();
                            Toolbar destToolbar = fViews[i].getToolbar();
                            focusManager.focus(destToolbar, true);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (DisplayPanel.getLogger().isErrorEnabled()) {
                DisplayPanel.getLogger().errorWithCause("event problem", e);
            }
        }
    }

    ObjectSelectionListener(DisplayPanel client) {
        this.client = client;
    }

}
