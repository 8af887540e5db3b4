package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The soft-key bar of a screen: which commands the keys show and that a click fires them to their listener. */
public class SoftKeyTest {

    /**
     * The list is guarded by its own monitor because the listener may run on the event thread.
     */
    private final List<String> fired = new ArrayList<String>();

    private final ButtonListener listener = new ButtonListener() {
        public void commandAction(Button button, Dialog dialog) {
            synchronized (fired) {
                fired.add(button.getLabel());
                // Wakes firedWhen as each command arrives.
                fired.notifyAll();
            }
        }
    };

    /** The commands fired so far, once there are n (the Layer fires on the event thread when one runs). */
    private String firedWhen(int n) throws InterruptedException {
        synchronized (fired) {
            long end = System.currentTimeMillis() + 5000;
            // Waits up to 5 s in 100 ms steps. With fewer than n commands it still returns the
            // list, so the assert shows what did fire.
            while (fired.size() < n && System.currentTimeMillis() < end) {
                fired.wait(100);
            }
            return fired.toString();
        }
    }

    @Test
    public void backGoesRightTheOtherCommandLeftMoreMakeAMenu() throws Exception {
        Layer screen = new Layer();
        Button open = new Button(listener, "Open");
        Button back = new Button(listener, "Back");
        screen.onItemAdded(open);
        screen.onItemAdded(back);
        // The default command goes to the right key, and the other command goes to the left.
        screen.setDefaultItem(back);

        ListPanel left = (ListPanel) screen.getPaneSet().getLeftPane();
        ListPanel right = (ListPanel) screen.getPaneSet().getRightPane();
        assertEquals("Open", left.getText());
        assertEquals("Back", right.getText());

        right.click();
        assertEquals("[Back]", firedWhen(1));
        left.click();
        assertEquals("[Back, Open]", firedWhen(2));

        // With a third command the left key becomes "Menu", while Back keeps the right key.
        screen.onItemAdded(new Button(listener, "Delete"));
        assertEquals("Menu", left.getText());
        assertEquals("Back", right.getText());

        screen.removeAllCommands();
        // With no commands and no default, both keys are blank.
        screen.setDefaultItem(null);
        assertEquals("", left.getText());
        assertEquals("", right.getText());
    }
}
