package unnamed;

import sync.events.TaggedValue;
import sync.events.ValueHandler;

class ObjectSelectionListener implements ValueHandler {

    private final DisplayPanel client;

    public void handle(TaggedValue me) {
        try {
            if (client.isItemListSource()) {
                ItemListView cView = (ItemListView) DisplayPanel.sourceOf(client);
                FileView fView = FileView.findViewByCommands(cView);
                if (fView != null) {
                    FileView[] fViews = FileView.getAllViews();
                    for (int i = 0; i < fViews.length; i++) {
                        if (fViews[i] != fView) {
                            FocusManager top = App.instance.getFocusManager();
                            Toolbar destToolbar = fViews[i].getToolbar();
                            top.focus(destToolbar, true);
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
