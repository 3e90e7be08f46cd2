/*
 * Adapts ItemTouchHelper swiping for message rows: each drawing, selection and clearing hook works
 * on the row's foreground layout alone, so that layout slides while the rest of the row stays in
 * place, and a finished swipe goes to a SwipeListener with the item's adapter position. Each hook
 * casts its holder to MessageViewHolder, so every row in the attached list must be one.
 */
package rallabex.speech2text.messages;

import android.graphics.Canvas;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

public class SwipeCallback extends ItemTouchHelper.SimpleCallback{

    /**
     * Called once a row has been swiped away; pos is the adapter position read at that moment,
     * which can be RecyclerView.NO_POSITION if the row is no longer bound.
     */
    public interface SwipeListener {
        public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int pos);
    }

    private SwipeListener listener;

    public SwipeCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    /**
     * Accepts every drag without moving any data; drags only start if the dragDirs given to the
     * constructor are nonzero.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        return true;
    }

    /**
     * Leaves direction handling to the base class, which turns START and END flags into LEFT or
     * RIGHT for the given layout direction.
     */
    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    // draws only the foreground view so the background stays in place while swiping
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        MessageViewHolder messageViewHolder = (MessageViewHolder) viewHolder;
        RelativeLayout foregroundView = messageViewHolder.foregroundLayout;
        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * The holder is null when the swipe or drag state goes idle, so only a real selection is
     * passed to the foreground.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder != null) {
            MessageViewHolder messageViewHolder = (MessageViewHolder) viewHolder;
            final RelativeLayout foregroundView = messageViewHolder.foregroundLayout;
            getDefaultUIUtil().onSelected(foregroundView);
        }
    }

    /**
     * Resets the foreground's offset once the swipe or its return animation ends, so a reused row
     * is not left shifted.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        MessageViewHolder messageViewHolder = (MessageViewHolder) viewHolder;
        final RelativeLayout foregroundView = messageViewHolder.foregroundLayout;
        getDefaultUIUtil().clearView(foregroundView);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {
        final RelativeLayout foregroundView = ((MessageViewHolder) viewHolder).foregroundLayout;
        getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    // passes the swiped item and its adapter position to the listener
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }


}
