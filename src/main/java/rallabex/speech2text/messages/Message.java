/*
 * Holds one message text with its formatted time, its date and two display flags; each constructor
 * formats the date to hours and minutes when the message is made, and getDisplayTime prefers the
 * full date and time whenever a date is present.
 */
package rallabex.speech2text.messages;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Message implements Serializable {


    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public String text;
    public String time;
    public Date date;
    public boolean highlighted;
    public boolean sticky;

    /**
     * Sets sticky to false, so the adapter drops this message as oldest only when it was built to
     * remove the oldest.
     */
    public Message( Date date, String text, boolean highlighted) {
        this.time = timeFormat.format(date);
        this.text = text;
        this.date = date;
        this.sticky = false;
        this.highlighted=highlighted;
    }

    public Message(Date date, String text, boolean highlighted,boolean sticky) {
        this.time = timeFormat.format(date);
        this.text = text;
        this.date = date;
        this.highlighted=highlighted;
        this.sticky=sticky;
    }

    public String getDisplayTime() {
        if (date != null) {
            return dateTimeFormat.format(date);
        } else {
            return time;
        }
    }

}
