package rallabex.speech2text;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unique2040.com.text2speech.R;

/**
 * Starts the app with Robolectric playing the phone: builds MainActivity through create, start and
 * resume, prints the rows its list shows and stops it. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.tvTime)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.tvText)).getText());
        }
        controller.pause().stop().destroy();
    }
}
