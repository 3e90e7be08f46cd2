package rallabex.speech2text.messages;

import android.graphics.Canvas;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f;

/**
 * Every override here hands only foregroundLayout to the helper, never the whole item view. The
 * rest of the row therefore stays where it is while the foreground moves.
 */
public class SwipeCallback extends f.i{

    public interface SwipeListener {
        public void onItemSwiped(RecyclerView.d0 viewHolder, int direction, int pos);
    }

    private SwipeListener listener;

    public SwipeCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        // listener is not checked here; a null listener fails on the first swipe.
        this.listener = listener;
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.d0 current, RecyclerView.d0 target) {
        return true;
    }

    @Override
    public int a(int flags, int layoutDirection) {
        return super.a(flags, layoutDirection);
    }

    // draws only the foreground view so the background stays in place while swiping
    @Override
    public void a(Canvas c, RecyclerView recyclerView, RecyclerView.d0 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The cast assumes every holder in this RecyclerView is a MessageViewHolder; any other
        // type throws ClassCastException.
        MessageViewHolder messageViewHolder = (MessageViewHolder) viewHolder;
        RelativeLayout foregroundView = messageViewHolder.foregroundLayout;
        f.f_2.d().b(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void a(RecyclerView.d0 viewHolder, int actionState) {
        // Only this override can be passed a null holder, so only it checks.
        if (viewHolder != null) {
            MessageViewHolder messageViewHolder = (MessageViewHolder) viewHolder;
            final RelativeLayout foregroundView = messageViewHolder.foregroundLayout;
            f.f_2.d().b(foregroundView);
        }
    }

    @Override
    public void a(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
        MessageViewHolder messageViewHolder = (MessageViewHolder) viewHolder;
        final RelativeLayout foregroundView = messageViewHolder.foregroundLayout;
        f.f_2.d().a(foregroundView);
    }

    @Override
    public void b(Canvas c, RecyclerView recyclerView, RecyclerView.d0 viewHolder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {
        final RelativeLayout foregroundView = ((MessageViewHolder) viewHolder).foregroundLayout;
        f.f_2.d().a(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    // passes the swiped item and its adapter position to the listener
    @Override
    public void b(RecyclerView.d0 viewHolder, int direction) {
        listener.onItemSwiped(viewHolder, direction, viewHolder.f());
    }


}
