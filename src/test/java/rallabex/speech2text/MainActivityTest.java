/*
 * Drives MainActivity under Robolectric the way a person and the phone would: tests click views,
 * open the popup menu, answer recognizer requests or call the billing callback, then read back the
 * list rows, saved preferences, toasts and started intents. start() builds a fresh activity before
 * every test, and the restart test calls it again after destroying the first one. Helpers are
 * grouped by who acts: speak, billingResult and purchase play the recognizer and Play; noteDialog,
 * addNote, menu, swipe and undo play the person; shown and its siblings read the screen. shown()
 * idles the main looper for two seconds first, so later lookups see settled rows.
 */
package rallabex.speech2text;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rallabex.speech2text.messages.SwipeCallback;
import unique2040.com.text2speech.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The three badge views in the popup menu: visible while the app is unpaid, invisible once a
     * purchase makes it pro.
     */
    private static final int[] PRO_BADGES = {R.id.increase_text_size_pro_badge,
            R.id.decrease_text_size_pro_badge, R.id.download_conversation_pro_badge};

    /**
     * Kept so a test can drive the lifecycle itself, as the restart test does with pause, stop and
     * destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // setup() runs create, start, postCreate, resume and visible, so views are attached and
        // the list can lay out rows.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    // ====== What the app does

    @Test
    public void firstStartShowsWelcomeAndHistorySurvivesRestart() {
        assertEquals(List.of(activity.getString(R.string.welcome)), shown());
        speak(RESULT_OK, "hello world");
        // Destroying and building a new activity means the second list can only come from saved
        // state; the welcome row is not restored once a real entry replaced it.
        controller.pause().stop().destroy();
        start();
        assertEquals(List.of("Hello world"), shown());
    }

    @Test
    public void speakStartsRecognizerAndAddsCapitalisedResultInPlaceOfWelcome() {
        activity.findViewById(R.id.btnSpeak).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        // receiveResult routes the answer back through onActivityResult with this request code.
        assertEquals(100, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, RESULT_OK, recognized("hello world"));
        assertEquals(List.of("Hello world"), shown());
    }

    @Test
    public void speakAddsNothingForEmptyOrCancelledResult() {
        // An empty recognized string and a cancelled result both leave the welcome row as the only
        // entry.
        speak(RESULT_OK, "");
        speak(RESULT_CANCELED, "hello");
        assertEquals(List.of(activity.getString(R.string.welcome)), shown());
    }

    @Test
    public void speakWithoutRecognizerSaysNotSupported() {
        // With checkActivities on, starting an intent no activity resolves throws instead of being
        // recorded, and no recognizer is registered here, so the activity must show this toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btnSpeak).performClick();
        assertEquals(activity.getString(R.string.speech_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addNoteAddsHighlightedEntryOnlyToItsRowAndCancelAddsNothing() {
        // Cancelling the note dialog adds nothing.
        noteDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(List.of(activity.getString(R.string.welcome)), shown());

        addNote("Buy milk");
        assertEquals(List.of("Buy milk"), shown());
        View holder = textHolder();
        // Notes get this background and 8 + 4 dp left padding; spoken rows have no background and
        // 8 dp, which the rest of this test checks on a reused row.
        assertEquals(R.drawable.layout_bg_text, shadowOf(holder.getBackground()).getCreatedFromResId());
        assertEquals(dp(8 + 4), holder.getPaddingLeft());

        // The cleared row comes back for the next note, and then for a spoken entry.
        menu(R.id.clear_conversation);
        // Settles the cleared list before the next entry, so textHolder() reads the new row.
        shown();
        addNote("Buy bread");
        assertEquals(dp(8 + 4), textHolder().getPaddingLeft());
        menu(R.id.clear_conversation);
        shown();
        speak(RESULT_OK, "hello");
        // The same row position now holds a spoken entry, so the note background and extra padding
        // must have been reset rather than carried over.
        assertNull(textHolder().getBackground());
        assertEquals(dp(8), textHolder().getPaddingLeft());
    }

    @Test
    public void swipeRemovesEntryAndUndoPutsItBackInPlace() {
        speak(RESULT_OK, "first");
        speak(RESULT_OK, "second");
        speak(RESULT_OK, "third");
        // Swiping position 1 removes "Second", and the snackbar quotes the removed text.
        swipe(1);
        assertEquals(List.of("First", "Third"), shown());
        assertEquals("\"Second\" " + activity.getString(R.string.removed_from_history),
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // Undo must reinsert at the old index 1, not append at the end.
        undo();
        assertEquals(List.of("First", "Second", "Third"), shown());
    }

    @Test
    public void swipeInLastEntryModeRemovesLatestAndUndoPutsItBack() {
        speak(RESULT_OK, "first");
        speak(RESULT_OK, "second");
        // In last-entry mode only "Second" is shown, so swipe(0) hits the newest entry while
        // "First" stays in history.
        menu(R.id.show_last_conversation_only);
        swipe(0);
        assertEquals(List.of(), shown());
        // history is read directly: one entry left, so the swipe removed from history, not just
        // from the screen.
        assertEquals(1, activity.history.size());
        undo();
        assertEquals(List.of("Second"), shown());
        // After undo the entry is back at index 1, behind "First".
        assertEquals("Second", activity.history.get(1).text);
    }

    @Test
    public void clearConversationEmptiesList() {
        speak(RESULT_OK, "hello");
        menu(R.id.clear_conversation);
        assertEquals(List.of(), shown());
    }

    @Test
    public void showLastEntryOnlyTogglesSwitchPreferenceAndList() {
        speak(RESULT_OK, "first");
        speak(RESULT_OK, "second");
        menu(R.id.show_last_conversation_only);
        // The menu entry writes the preference and trims the list to the newest entry.
        assertTrue(prefs().getBoolean("show_last_entry_only", false));
        assertEquals(List.of("Second"), shown());

        // Reopening the menu shows the switch reflecting the saved state; clicking the entry again
        // turns it off and the full list returns.
        View popup = menu();
        assertTrue(((Switch) popup.findViewById(R.id.switch_display_type)).isChecked());
        popup.findViewById(R.id.show_last_conversation_only).performClick();
        assertFalse(prefs().getBoolean("show_last_entry_only", true));
        assertEquals(List.of("First", "Second"), shown());
    }

    @Test
    public void lockOrientationTogglesPreferenceAndOrientation() {
        // Portrait is the default before the preference is ever written.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        menu(R.id.lock_orientation);
        // The first toggle writes false and frees the orientation to follow the sensor; the second
        // restores both.
        assertFalse(prefs().getBoolean("lock_screen_orientation_to_portrait", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        menu(R.id.lock_orientation);
        assertTrue(prefs().getBoolean("lock_screen_orientation_to_portrait", false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void proEntriesWhileUnpaidOnlyAskForPurchase() {
        View popup = menu();
        for (int badge : PRO_BADGES) {
            assertEquals(View.VISIBLE, popup.findViewById(badge).getVisibility());
        }
        for (int entry : new int[]{R.id.increase_text_size, R.id.decrease_text_size, R.id.download_conversation}) {
            menu(entry);
            // Under Robolectric no price details arrive, so each pro entry only shows this toast
            // and does nothing else.
            assertEquals("Could not load price details", ShadowToast.getTextOfLatestToast());
        }
        // Nothing changed: no saved text size, the row keeps the 50 dp default, and no share
        // intent was started.
        assertFalse(prefs().contains("textSize"));
        assertEquals(dp(50), shownTextSize(), 0.5f);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void purchasedProVersionMakesAppProButPendingDoesNot() throws JSONException {
        // purchaseState 4 is pending and must not grant pro; state 0 below does, and hides every
        // badge.
        activity.onPurchasesUpdated(billingResult(BillingResponseCode.OK), List.of(purchase(4)));
        assertFalse(prefs().getBoolean("is_pro_version", false));

        activity.onPurchasesUpdated(billingResult(BillingResponseCode.OK), List.of(purchase(0)));
        assertTrue(prefs().getBoolean("is_pro_version", false));
        View popup = menu();
        for (int badge : PRO_BADGES) {
            assertEquals(View.INVISIBLE, popup.findViewById(badge).getVisibility());
        }
    }

    @Test
    public void cancelledPurchaseLeavesAppUnpaidAndAlreadyOwnedMakesItPro() {
        // A cancelled purchase comes with a null list; the app shows a toast and stays unpaid.
        activity.onPurchasesUpdated(billingResult(BillingResponseCode.USER_CANCELED), null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You did not purchase Pro Version."));
        assertFalse(prefs().getBoolean("is_pro_version", false));

        // ITEM_ALREADY_OWNED grants pro even with a null purchase list, which later tests use as a
        // short way in.
        activity.onPurchasesUpdated(billingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertTrue(prefs().getBoolean("is_pro_version", false));
    }

    @Test
    public void textSizeChangesByTenOnceBought() {
        activity.onPurchasesUpdated(billingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        // Each step is 10: 50 up to 60, then two decreases 60 to 50 to 40, saved and shown in dp.
        menu(R.id.increase_text_size);
        assertEquals(60, prefs().getInt("textSize", 0));
        assertEquals(dp(60), shownTextSize(), 0.5f);
        menu(R.id.decrease_text_size);
        menu(R.id.decrease_text_size);
        assertEquals(40, prefs().getInt("textSize", 0));
        assertEquals(dp(40), shownTextSize(), 0.5f);
    }

    @Test
    public void downloadSharesOneLinePerEntryOnceBought() {
        activity.onPurchasesUpdated(billingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        speak(RESULT_OK, "hello world");
        speak(RESULT_OK, "second");
        menu(R.id.download_conversation);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Each shared line is a date and minute stamp, a space, the entry text and a newline; the
        // welcome row is gone, so only the two spoken entries appear.
        String stamp = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d ";
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches(stamp + "Hello world\n" + stamp + "Second\n"));
    }

    @Test
    public void feedbackMailsFeedbackAddress() {
        menu(R.id.feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(List.of("feedback@mail.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Feedback - " + activity.getString(R.string.app_name) + " App",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void rateAppOpensMarketOrElseWebPage() {
        // Without checkActivities any intent is recorded, so the first choice, the market link, is
        // what starts.
        menu(R.id.rate_app);
        assertEquals("market://details?id=unique2040.com.text2speech",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Registering a browser for the web URL and turning on checkActivities leaves the market
        // link unresolved, so the activity must fall back to this web page.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=unique2040.com.text2speech"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        menu(R.id.rate_app);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // ====== The phone's and Play's part

    private static Intent recognized(String text) {
        // One recognition candidate in the results list the activity reads.
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(List.of(text)));
    }

    /**
     * Clicks speak, takes the pending recognizer request and answers it with the given result code
     * and text.
     */
    private void speak(int resultCode, String text) {
        activity.findViewById(R.id.btnSpeak).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, recognized(text));
    }

    /**
     * Only the response code is set; the activity's checks here need nothing else.
     */
    private static BillingResult billingResult(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /** A pro_version purchase in Play's JSON; state 0 is purchased, 4 pending. */
    private static Purchase purchase(int state) throws JSONException {
        // Purchase parses this JSON for product id, state and token; the signature argument is
        // empty.
        return new Purchase("{\"productId\":\"pro_version\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token\"}", "");
    }

    // ====== The person's part

    private AlertDialog noteDialog() {
        activity.findViewById(R.id.btnAddNote).performClick();
        // The dialog just opened by the add-note button is the latest one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void addNote(String text) {
        AlertDialog dialog = noteDialog();
        ((EditText) dialog.getWindow().getDecorView().findFocus()).setText(text);
        // The positive button saves the text typed into the focused field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Opens the popup from the third child of the speak button's parent and returns the popup's
     * content view for finding entries.
     */
    private View menu() {
        ((ViewGroup) activity.findViewById(R.id.btnSpeak).getParent()).getChildAt(2).performClick();
        return shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void menu(int entry) {
        menu().findViewById(entry).performClick();
    }

    private void swipe(int position) {
        // Settles the list so a bound view holder exists at the position.
        shown();
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        // Calls the swipe callback directly with a left swipe instead of simulating a drag.
        new SwipeCallback(0, ItemTouchHelper.LEFT, activity).onSwiped(holder, ItemTouchHelper.LEFT);
    }

    private void undo() {
        // Lets the snackbar appear before its undo action is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    // ====== What the screen shows

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler_view);
    }

    private View textHolder() {
        shown();
        // The first row's holder, which carries the note background and padding.
        return list().getChildAt(0).findViewById(R.id.view_text_holder);
    }

    private List<String> shown() {
        // Runs posted and delayed main-looper work first; only rows laid out as children are
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            texts.add(((TextView) list().getChildAt(i).findViewById(R.id.tvText)).getText().toString());
        }
        return texts;
    }

    private float shownTextSize() {
        shown();
        // Text size in pixels, compared against dp() with half a pixel of slack.
        return ((TextView) list().getChildAt(0).findViewById(R.id.tvText)).getTextSize();
    }

    private int dp(int value) {
        // Converts dp to pixels with the test display's density; the int cast truncates, matching
        // integer padding.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }

    private SharedPreferences prefs() {
        // The same preference file the activity writes; every preference check in these tests
        // reads it.
        return activity.getSharedPreferences("talk2deafPrefs", Context.MODE_PRIVATE);
    }
}
