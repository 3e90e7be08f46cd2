package rallabex.speech2text;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rallabex.speech2text.messages.Message;
import rallabex.speech2text.messages.MessageViewHolder;

import unique2040.com.text2speech.R;

public class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder>{
    private List<Message> messages;
    private Activity activity;
    private int textSize;
    private boolean removeOldest;
    private SharedPreferences prefs;

    // Provide a suitable constructor (depends on the kind of dataset)
    public MessageAdapter(List<Message> messages, Activity activity, boolean removeOldest) {
        // Settings come from the app-wide "talk2deafPrefs" file, so every Activity sees the same
        // stored text size; 50 applies only when no "textSize" key is saved.
        this.prefs =  activity.getApplicationContext().getSharedPreferences("talk2deafPrefs", Context.MODE_PRIVATE);
        this.textSize = prefs.getInt("textSize", 50);
        // The list is stored as given, not copied, so the caller and this adapter share it and
        // must not change it behind the adapter's back.
        this.messages = messages;
        this.activity = activity;
        this.removeOldest=removeOldest;

    }

    //remove one message item from the recycler adapter
    public void removeMessage(int position){
        messages.remove(position);
        // notify the removal of the item
        notifyItemRemoved(position);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View row = LayoutInflater.from(activity).inflate(R.layout.item_row, parent, false);
        return new MessageViewHolder(row);
    }


    // number of messages shown
    @Override
    public int getItemCount() {
        return messages.size();
    }

    //append a new message item to the recycler adapter
    public void addMessage(Message message) {
        // Only the first item is checked and at most one is removed. With removeOldest set, a
        // non-empty list keeps its size on every add.
        if (messages.size()>0) {
            // remove first item in recycler adapter if it is sticky or the user wants to only keep the last message
            Message m = messages.get(0);
            if (removeOldest || m.sticky) {
                removeMessage(0);
            }
        }
        messages.add(message);
        // notify the insertion of the item
        notifyItemInserted(messages.size() - 1);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder( MessageViewHolder holder, int position) {

        Message m = messages.get(position);
        holder.timeText.setText(m.time);
        holder.messageText.setText( m.text );

        // textSize is read as sp, so the shown size follows the user's font scale.
        holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // A reused row may still show the highlight of the message it held before: take that
        // background and its padding off, so each bind starts from the layout's padding.
        View textHolder = holder.textHolderLayout;
        Drawable shown = textHolder.getBackground();
        if (shown != null) {
            Rect rect = new Rect();
            shown.getPadding(rect);
            textHolder.setBackgroundDrawable(null);
            textHolder.setPadding(textHolder.getPaddingLeft() - rect.left, textHolder.getPaddingTop() - rect.top,
                    textHolder.getPaddingRight() - rect.right, textHolder.getPaddingBottom() - rect.bottom);
        }

        if (m.highlighted) {
            Drawable d = activity.getResources().getDrawable(R.drawable.layout_bg_text);
            setPaddedBackground(holder.textHolderLayout, d );
        }
    }


    /**
     * Padding is read before the background is set, because setting a background replaces the
     * view's padding with the drawable's. The old padding plus the drawable's is then applied,
     * e.g. 8 + 4 gives 12 on that side.
     */
    public static void setPaddedBackground(View view, Drawable drawable) {
        Rect rect = new Rect();
        drawable.getPadding(rect);
        int top = view.getPaddingTop() + rect.top;
        int left = view.getPaddingLeft() + rect.left;
        int right = view.getPaddingRight() + rect.right;
        int bottom = view.getPaddingBottom() + rect.bottom;
        view.setBackgroundDrawable(drawable);
        view.setPadding(left, top, right, bottom);
    }


    /**
     * textSize is not clamped here; repeated calls can push it to zero or below.
     */
    public void decreaseTextSize(int decr) {
        textSize = textSize - decr;
        // notify that all items changed
        notifyDataSetChanged();
    }

    public void increaseTextSize(int incr) {
        textSize = textSize + incr;
        notifyDataSetChanged();
    }

    /**
     * position must be between 0 and size inclusive, or List.add throws IndexOutOfBoundsException.
     */
    public void insertMessage(Message m, int position) {
        messages.add(position, m);
        notifyItemInserted(position);
    }

    public void clearMessages () {
        // Size is taken first because each remove shrinks the list. An empty list sends no
        // notification.
        int size = messages.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                messages.remove(0);
            }
            // notify the removal of the whole range
            notifyItemRangeRemoved(0, size);
        }
    }
}
