/*
 * Checks that getDisplayTime puts a year-month-day date before the time, and falls back to the
 * time alone when date is null.
 */
package rallabex.speech2text.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;

public class MessageTest {

    @Test
    public void displayTimeHasDateAndFallsBackToShortTimeWithoutDate() {
        Message message = new Message(new Date(), "hello", false);
        assertTrue(message.getDisplayTime().matches("\\d{4}-\\d\\d-\\d\\d " + message.time));
        message.date = null;
        assertEquals(message.time, message.getDisplayTime());
    }
}
