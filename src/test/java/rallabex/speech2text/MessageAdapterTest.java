/*
 * Tests MessageAdapter directly on plain lists: how addMessage trims the list it was given, and
 * which observer calls clearMessages makes. The activity is only created, not resumed, and serves
 * as the adapter's context. message() builds ordinary entries and texts() reads a list back for
 * comparison.
 */
package rallabex.speech2text;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rallabex.speech2text.messages.Message;

@RunWith(RobolectricTestRunner.class)
public class MessageAdapterTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

    @Test
    public void addDropsOnlyAStickyOrOldestFirstItem() {
        // The fourth argument marks the welcome as sticky: adding "b" drops it, while "a" is not
        // sticky and stays when "c" arrives.
        List<Message> history = messages(new Message(new Date(), "welcome", false, true), message("a"));
        MessageAdapter historyAdapter = new MessageAdapter(history, activity, false);
        historyAdapter.addMessage(message("b"));
        historyAdapter.addMessage(message("c"));
        assertEquals(List.of("a", "b", "c"), texts(history));

        List<Message> lastEntry = messages(message("a"), message("b"));
        // In last-entry mode the oldest entry drops on add: [a, b] plus c gives [b, c].
        new MessageAdapter(lastEntry, activity, true).addMessage(message("c"));
        assertEquals(List.of("b", "c"), texts(lastEntry));
    }

    @Test
    public void clearMessagesNotifiesOneRangeAndNothingWhenEmpty() {
        List<String> notified = new ArrayList<>();
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notified.add("changed");
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notified.add(start + "+" + count);
            }
        };
        MessageAdapter empty = new MessageAdapter(messages(), activity, false);
        empty.registerAdapterDataObserver(observer);
        empty.clearMessages();
        // Clearing an empty adapter sends neither onChanged nor a range removal.
        assertEquals(List.of(), notified);

        List<Message> two = messages(message("a"), message("b"));
        MessageAdapter full = new MessageAdapter(two, activity, false);
        full.registerAdapterDataObserver(observer);
        full.clearMessages();
        // Two items give one removal of start 0, count 2, and the caller's own list is emptied.
        assertEquals(List.of("0+2"), notified);
        assertEquals(0, two.size());
    }

    private static Message message(String text) {
        return new Message(new Date(), text, false);
    }

    private static List<Message> messages(Message... messages) {
        return new ArrayList<>(List.of(messages));
    }

    private static List<String> texts(List<Message> messages) {
        List<String> texts = new ArrayList<>();
        for (Message m : messages) {
            texts.add(m.text);
        }
        return texts;
    }
}
