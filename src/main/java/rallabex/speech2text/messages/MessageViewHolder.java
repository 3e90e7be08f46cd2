/*
 * Looks up the row's views once, so the adapter's bind step can set time, text and highlight on
 * them and the swipe callback can move just the foreground layout.
 */
package rallabex.speech2text.messages;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import unique2040.com.text2speech.R;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout foregroundLayout, textHolderLayout;
    public TextView messageText;
    public TextView timeText;

    public MessageViewHolder(View itemView) {
        super(itemView);
        messageText = itemView.findViewById(R.id.tvText);
        timeText = itemView.findViewById(R.id.tvTime);

        // Looked up but kept only in this local variable.
        RelativeLayout backgroundLayout = itemView.findViewById(R.id.view_background);
        foregroundLayout = itemView.findViewById(R.id.view_foreground);
        textHolderLayout = itemView.findViewById(R.id.view_text_holder);
    }

}
