/*
 * Keeps a conversation of timestamped messages, each either recognized from speech or typed into a
 * dialog, and shows them in a RecyclerView. The message list is deserialized from a private file
 * in onCreate and serialized back in onStop. Two adapters share the display: one holds the whole
 * history, the other only the newest entry, and a saved preference picks which one is attached. A
 * popup menu toggles preferences that are stored in SharedPreferences. A billing client loads the
 * "pro_version" product, and a successful purchase sets a persisted flag that unlocks text
 * resizing and sharing the conversation as text.
 */
package rallabex.speech2text;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import rallabex.speech2text.messages.Message;
import rallabex.speech2text.messages.MessageViewHolder;
import rallabex.speech2text.messages.SwipeCallback;

import unique2040.com.text2speech.R;

/**
 * Swipes on list rows arrive through onItemSwiped, and billing flow results arrive through
 * onPurchasesUpdated, because this activity registers itself for both.
 */
public class MainActivity extends Activity implements SwipeCallback.SwipeListener, PurchasesUpdatedListener {

    //====== Class Variables

    private RecyclerView recyclerView;
    private View mainLayout;

    /**
     * Holds this activity and is passed to each MessageAdapter as its context.
     */
    private Activity activity = this;

    /**
     * Starts as the list read from the "talkToDeafText" file, or as a new list holding only the
     * welcome message. It is written back by saveHistory, and swipe and undo use indexes into it.
     */
    List<Message> history;
    /**
     * Built on the history list itself, so it shows every message in order.
     */
    MessageAdapter historyAdapter;
    /**
     * Holds at most one message, the newest, and is rebuilt whenever the last-entry mode is
     * toggled.
     */
    MessageAdapter lastEntryAdapter;

    private ImageButton addNoteButton;
    private ImageButton speakButton;
    /**
     * Created in onCreate with a MicRecognitionListener bound to the speak button.
     */
    private SpeechRecognizer speechRecognizer = null;
    /**
     * Its language, model, offline, partial-result and single-result extras are set in onCreate.
     */
    private Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

    private SharedPreferences prefs;
    /**
     * One editor is shared by every preference change, and each change is followed by commit(),
     * which writes synchronously before returning.
     */
    private SharedPreferences.Editor prefsEditor;

    BillingClient billingClient;

    /**
     * Stays null until the product-details callback finds the "pro_version" item, so
     * launchProPurchase has to check for null first.
     */
    SkuDetails proDetails;

    /**
     * Read from preferences at the end of onCreate and set only through setProVersion. It decides
     * whether the pro menu entries act or open the purchase flow.
     */
    private boolean isProVersion = false;

    /**
     * When true, the RecyclerView shows lastEntryAdapter instead of historyAdapter. Saved as
     * "show_last_entry_only".
     */
    private boolean showLastEntryOnly = false;

    /**
     * When true, the activity is fixed to portrait, otherwise it follows the sensor. Saved as
     * "lock_screen_orientation_to_portrait".
     */
    private boolean lockOrientation = true;

    //======================


    @Override
    @SuppressLint("CommitPrefEdits")
    protected void onCreate(Bundle savedInstanceState) {

        System.out.println("=== Activity onCreate ===");

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_RIGHT_ICON);

        setContentView(R.layout.activity_main);


        mainLayout = findViewById(R.id.main_layout);

        recyclerView = findViewById(R.id.recycler_view);

        // Only left swipes are enabled and no drag directions, and the callback reports back to
        // this activity.
        SwipeCallback swipeCallback =
                new SwipeCallback(0, ItemTouchHelper.LEFT, this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);


        // Restores the serialized message list. On a missing file, a read error or an unknown
        // class, the exception is only printed and history stays null, which the check below
        // handles.
        try (FileInputStream fis = openFileInput("talkToDeafText");
             ObjectInputStream ois = new ObjectInputStream(fis)) {

            // The cast is unchecked, so the elements are only known to be Message objects when
            // they are read later.
            history = (List) ois.readObject();

            System.out.println("Data structure read from file system");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException c) {

            c.printStackTrace();
        }


        //Start with a new history containing the welcome message
        if (history == null) {

            // A fresh history starts with one welcome message, built with the four-argument
            // Message constructor.
            history = new ArrayList<Message>();

            history.add(new Message(Calendar.getInstance()
                    .getTime(), getResources().getString(R.string.welcome), false, true));
        }


        List lastEntry = new ArrayList<Message>();

        //Initialize last entry history (only show latest entry)
        if (history.size() > 0) {
            // Copies the newest message so the last-entry view can start with it. It is skipped
            // when a restored list is empty.
            lastEntry.add(history.get(history.size() - 1));
        }


        //====== Preferences

        //Open shared preferences file
        prefs = getApplicationContext().
                getSharedPreferences("talk2deafPrefs", Context.MODE_PRIVATE);
        // The editor is kept in a field so the menu toggles and purchase handlers can reuse it.
        prefsEditor = prefs.edit();

        //Show the last entry only
        showLastEntryOnly = prefs.getBoolean("show_last_entry_only", false);

        //Lock screen orientation
        lockOrientation = prefs.getBoolean("lock_screen_orientation_to_portrait", true);

        // Applies the saved orientation right away. Portrait is the default when no preference
        // exists.
        if (lockOrientation)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        //==============

        //Initialize the adapters for the different views
        //Show complete history
        historyAdapter = new MessageAdapter(history, activity, false);

        //Show last entry only
        lastEntryAdapter = new MessageAdapter(lastEntry, activity, true);

        //Set the requested layout manager (linear)
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getApplicationContext());
        // A vertical linear layout shows the messages as a top-to-bottom list.
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        //Decide which adapter to use based on the user preferences recorded earlier
        if (showLastEntryOnly) {
            // In last-entry mode the list holds a single item, so no scrolling is needed.
            recyclerView.setAdapter(lastEntryAdapter);
        } else {
            recyclerView.setAdapter(historyAdapter);
            // Jumps straight to the newest message at the bottom of the full history.
            recyclerView.scrollToPosition(history.size() - 1);
        }


        //====== Initializing others

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        speakButton = findViewById(R.id.btnSpeak);
        // The microphone button starts recognition through a separate recognizer activity, whose
        // result returns with request code 100.
        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVoiceInput();
            }
        });


        addNoteButton = findViewById(R.id.btnAddNote);
        addNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a text dialog, and text confirmed there becomes a highlighted entry.
                showAddNoteDialog();
            }
        });


        // Only the language part of the default locale is used, for example "en" for an English
        // locale.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                Locale.getDefault().getLanguage());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getPackageName());
        // Asks for offline recognition, partial results while speaking and at most one hypothesis.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());

        MicRecognitionListener listener = new MicRecognitionListener(speakButton);
        // The listener gets the speak button so it can reset the button's icon when recognition
        // ends or fails.
        speechRecognizer.setRecognitionListener(listener);


        // The connection is asynchronous, so product details and purchases arrive in callbacks
        // after onCreate has returned.
        startBillingConnection();


        // Uses the cached pro flag from preferences until a purchase callback updates it.
        isProVersion = prefs.getBoolean("is_pro_version", false);
    }

    @Override
    protected void onStop() {
        // Saving here persists the history each time the activity leaves the screen, including
        // after deletions and clears.
        saveHistory();
        super.onStop();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only hands the change to the superclass, so no view state is rebuilt here.
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Method that shows the popup menu from the menu button after pressing it
     * @param anchorView anchor view
     */
    public void showPopup(View anchorView) {

        // Any failure while building or showing the popup is printed and the popup is not shown.
        try {

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

            // A fresh menu view is inflated on every call, so the switch states are set again in
            // setupPopupMenu each time.
            View popupView = inflater.inflate(R.layout.menu_layout,
                    findViewById(R.id.menu_layout));

            // Measuring with UNSPECIFIED specs gives the popup's natural size before it is shown,
            // which the offsets below need.
            popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // Creating the PopupWindow
            PopupWindow popup = new PopupWindow(popupView);

            // Listeners and switch states are wired before the popup is displayed.
            setupPopupMenu(popup, popupView);

            // Some offset to move the popup to the left of, and above, the button's position.
            int offsetX = -popupView.getMeasuredWidth() - 150;
            // showAsDropDown places the popup below the anchor's left edge, so these offsets move
            // it left and up. For a popup measured 400 by 300 and an anchor 120 tall, offsetX is
            // -550 and offsetY is -120-300-20 = -440.
            int offsetY = -anchorView.getHeight() - popupView.getMeasuredHeight() - 20;

            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

            // Make window focusable and touchable
            popup.setOutsideTouchable(true);
            // Outside touches dismiss the popup, and focus lets it receive input and the back key.
            popup.setFocusable(true);

            // White background for the popup
            popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

            //Add slight shadow to sub menu
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Elevation exists only from API level 21, so older devices get no shadow.
                popup.setElevation(20.0f);
            }

            // Displaying the popup at the specified location, + offsets.
            popup.showAsDropDown(anchorView, offsetX, offsetY);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Initialize the pop-up menu
     *
     * @param popup     menu window
     * @param popupView window view
     */
    private void setupPopupMenu(final PopupWindow popup, View popupView) {


        // Every entry runs its action and then dismisses the popup.
        RelativeLayout clearMenuEntry = popupView.findViewById(R.id.clear_conversation);

        clearMenuEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearHistory();
                popup.dismiss();
            }
        });

        RelativeLayout setLastEntryOnlyEntry =
                popupView.findViewById(R.id.show_last_conversation_only);
        // The switch is declared final so the click listener can update it to match the new value.
        final Switch displayTypeSwitch = popupView.findViewById(R.id.switch_display_type);

        setLastEntryOnlyEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleShowLastEntry(displayTypeSwitch);
                popup.dismiss();
            }
        });

        // Shows the current mode, because the view was just inflated and starts unchecked.
        if (showLastEntryOnly) {
            displayTypeSwitch.setChecked(true);
        }


        //=== Screen orientation

        RelativeLayout orientationEntry =
                popupView.findViewById(R.id.lock_orientation);
        final Switch orientationSwitch =
                popupView.findViewById(R.id.switch_lock_orientation);

        orientationEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleOrientationLock(orientationSwitch);
                popup.dismiss();
            }
        });

        // Shows the current orientation lock state in the newly inflated view.
        if (lockOrientation) {
            orientationSwitch.setChecked(true);
        }


        //=========== PRO ITEMS ===========
        RelativeLayout increaseTextSizeEntry = popupView.findViewById(R.id.increase_text_size);

        increaseTextSizeEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each pro entry dismisses the popup first. It then either runs the feature or
                // starts the purchase flow when the pro flag is off.
                popup.dismiss();

                if (isProVersion) {
                    increaseTextSize();
                } else {
                    launchProPurchase();
                }
            }
        });


        RelativeLayout decreaseTextSizeEntry = popupView.findViewById(R.id.decrease_text_size);

        decreaseTextSizeEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                popup.dismiss();

                if (isProVersion) {
                    decreaseTextSize();
                } else {
                    launchProPurchase();
                }
            }
        });


        // Sharing the conversation is gated on the pro flag in the same way as text resizing.
        RelativeLayout downloadEntry = popupView.findViewById(R.id.download_conversation);

        downloadEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    popup.dismiss();

                    if (isProVersion) {
                        downloadConversation();
                    } else {
                        launchProPurchase();
                    }

            }
        });
        //=================================


        //Send a feedback to our customer support.
        RelativeLayout feedbackEntry = popupView.findViewById(R.id.feedback);

        feedbackEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedback();
                popup.dismiss();
            }
        });


        //Action to open the play store and rate this app if the user likes the app
        RelativeLayout rateAppEntry = popupView.findViewById(R.id.rate_app);

        rateAppEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateApp();
                popup.dismiss();
            }
        });


        //Hide the pro labels if the user bought the pro version
        if (isProVersion) {
            // INVISIBLE hides the pro badges but keeps their space, so the menu layout does not
            // shift.
            popupView.findViewById(R.id.increase_text_size_pro_badge).setVisibility(View.INVISIBLE);
            popupView.findViewById(R.id.decrease_text_size_pro_badge).setVisibility(View.INVISIBLE);
            popupView.findViewById(R.id.download_conversation_pro_badge).setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Launch the pro version in-app purchase dialog
     */
    public void launchProPurchase() {

        // The product details come from an asynchronous query. Before that query finishes, or if
        // it failed, the user only sees a toast.
        if (proDetails != null) {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setSkuDetails(proDetails);
            BillingFlowParams billingFlowParams = builder.build();
            // The outcome of the flow is delivered to onPurchasesUpdated through the listener set
            // in startBillingConnection.
            billingClient.launchBillingFlow(this, billingFlowParams);
        } else {
            Toast.makeText(getApplicationContext(), "Could not load price details", Toast.LENGTH_SHORT)
                    .show();
        }

    }


    /**
     * General method to change the "pro version" settings var and to save it to the application
     * preferences
     *
     * @param isProVersion pro version switch
     */
    private void setProVersion(boolean isProVersion) {

        // Updates the in-memory flag and the stored preference together, so the pro state survives
        // a restart.
        this.isProVersion = isProVersion;
        prefsEditor.putBoolean("is_pro_version", isProVersion);
        prefsEditor.commit();

    }


    /**
     * Event handler for the in-app purchase result
     *
     * @param billingResult billing result
     * @param list          item list
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        // OK with a purchase list processes each purchase. A cancel shows a toast, an
        // already-owned item turns on pro, and any other code is ignored.
        int responseCode = billingResult.getResponseCode();

        if (list != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }

        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {

            // Canceling does not change the pro flag.
            Toast.makeText(getApplicationContext(), "You did not purchase Pro Version. " +
                    "Please try again to enjoy premium features.", Toast.LENGTH_LONG)
                    .show();

        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            Toast.makeText(getApplicationContext(), "You already bought the Pro Version. Enjoy the premium features.", Toast.LENGTH_SHORT)
                    .show();

            // An item already owned counts as proof of purchase, without acknowledging anything
            // again.
            setProVersion(true);

        }
    }


    /**
     * Helper method for purchase handling
     *
     * @param purchase purchase
     */
    private void handlePurchase(Purchase purchase) {

        // Only the first SKU of the purchase is checked, and only when its id contains
        // "pro_version". State 1 is the billing library's PURCHASED value, so pending purchases do
        // not unlock pro here.
        if (((String) purchase.getSkus().get(0)).contains("pro_version") && purchase.getPurchaseState() == 1) {

            // Pro is turned on before the acknowledgment has completed.
            setProVersion(true);

            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
            builder.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();

            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    // The thank-you toast is shown for any acknowledgment result, because the
                    // result code is not checked.
                    Toast.makeText(getApplicationContext(), "Thank you for buying the Pro Version. Enjoy the premium features.", Toast.LENGTH_SHORT)
                            .show();
                }
            };

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

        }

    }


    /**
     * Toggle switch entry for locking the screen orientation to portrait
     * @param displaySwitch switch that is toggled
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void toggleOrientationLock(Switch displaySwitch) {

        // Flips the flag and saves it at once, so the next launch in onCreate applies the same
        // orientation.
        lockOrientation = !lockOrientation;

        //Save preference status to the preferences file
        prefsEditor.putBoolean("lock_screen_orientation_to_portrait", lockOrientation);
        prefsEditor.commit();

        //Set the screen orientation based on the preference
        displaySwitch.setChecked(lockOrientation);
        // SENSOR lets the device rotate freely once the lock is off.
        if(lockOrientation) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }


    /**
     * Toggle switch entry for the entry mode (show only last element)
     * @param displaySwitch switch that is toggled
     */
    private void toggleShowLastEntry(Switch displaySwitch) {

        // Flips the mode, saves it and updates the switch, although the popup is dismissed right
        // after.
        showLastEntryOnly = !showLastEntryOnly;

        //Save preference status to the preferences file
        prefsEditor.putBoolean("show_last_entry_only", showLastEntryOnly);
        prefsEditor.commit();
        displaySwitch.setChecked(showLastEntryOnly);

        //Create list of items/adapter to display a single edit
        List singleEditList = new ArrayList<Message>();

        if (history.size() > 0) {
            // The last-entry adapter is rebuilt from the history's current newest message, so it
            // matches any additions or removals made since it was last built.
            singleEditList.add(history.get(history.size() - 1));
        }

        lastEntryAdapter = new MessageAdapter(singleEditList, activity, true);

        // Swaps which adapter the RecyclerView shows. The history itself is not changed.
        recyclerView.setAdapter(showLastEntryOnly ? lastEntryAdapter : historyAdapter);

        if (showLastEntryOnly) {
            // The single-item view scrolls to its only row, while the full view jumps to the
            // newest message.
            recyclerView.scrollToPosition(0);
        } else {
            recyclerView.scrollToPosition(history.size() - 1);
        }

    }


    /**
     * Access google play to ask the customer to rate the app
     */
    public void rateApp() {

        System.out.println("Rating app");

        // The market: scheme opens the store app. If no app handles it, the web page for the same
        // package id is opened instead.
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }


    /**
     * Share the conversation history as plain text
     */
    public void downloadConversation() {

        // Builds one line per message as "<display time> <text>", for example "10:05 Hello\n10:06
        // Bye\n" for two messages.
        StringBuilder sb = new StringBuilder();

        for (Message message : history) {

            String messageTime = message.getDisplayTime();
            String messageText = message.text;

            sb.append(messageTime);
            sb.append(" ");
            sb.append(messageText);
            sb.append("\n");
        }

        System.out.println("Downloading history");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        sendIntent.setType("text/plain");

        // A null title lets the system chooser use its default heading.
        startActivity(Intent.createChooser(sendIntent, null));

    }


    /**
     * Go through the entire message history and remove all entries
     */
    public void clearHistory() {
        System.out.println("Clearing history");
        // Both adapters are cleared so neither view keeps a stale entry. The file on disk is only
        // rewritten in onStop.
        historyAdapter.clearMessages();
        lastEntryAdapter.clearMessages();
    }


    /**
     * Event handler for the start of the speech recognition process
     */
    private void startVoiceInput() {

        // Recognition runs in the system's recognizer activity. Its result comes back to
        // onActivityResult under request code 100.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().getLanguage());

        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));

        try {
            startActivityForResult(intent, 100);

        } catch (ActivityNotFoundException anfe) {

            // Devices with no activity for ACTION_RECOGNIZE_SPEECH get a toast instead of a crash.
            Toast.makeText(getApplicationContext(),
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * EventHandler for the creation of new entries
     *
     * @param text  text
     * @param highlighted true if the entry was typed in via keyboard, false if it was recognized from speech
     */
    private void addEntry(String text, boolean highlighted) {

        // Stamped with the current time. The three-argument constructor is used for user entries,
        // unlike the welcome message.
        Message message =
                new Message(Calendar.getInstance().getTime(), text, highlighted);

        // Added to both adapters so switching modes later shows the same newest message.
        historyAdapter.addMessage(message);
        lastEntryAdapter.addMessage(message);

        //Show latest message
        if (!showLastEntryOnly) {
            // Full-history mode scrolls to the new bottom item, while last-entry mode already
            // shows it.
            recyclerView.smoothScrollToPosition(history.size() - 1);
        }

        // Puts the microphone icon back after an entry has been added.
        speakButton.setImageResource(R.drawable.baseline_mic_24);
    }


    /**
     * Callback for the speech recognition and the photo selection results
     *
     * @param reqCode     code that is passed when invoking the process
     * @param resultCode  code to indicate if the process was successful [RESULT_OK]
     * @param data        result data of the invoked process
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, final Intent data) {

        super.onActivityResult(reqCode, resultCode, data);

        // Request code 100 carries speech results and 101 carries a picked image. Other codes fall
        // through with no effect.
        switch (reqCode) {


            case 100:

                // A canceled recognizer or a missing intent adds nothing.
                if (resultCode == RESULT_OK && null != data) {

                    //Get the resulting list of word hypotheses
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    //Get the best matching suggestion
                    String topMatch = result.get(0);

                    //Capitalize the first letter and add the phrase to the history
                    if(topMatch.length() > 0) {
                        // Upper-cases only the first character, so "hello there" becomes "Hello
                        // there". The empty-string check above keeps substring(0, 1) from
                        // throwing.
                        topMatch = topMatch.substring(0, 1).toUpperCase() + topMatch.substring(1);

                        addEntry(topMatch, false);
                    }

                }
                break;


            case 101:

                // Requires a content URI in the result. Without one the case does nothing.
                if (resultCode == RESULT_OK && null != data && data.getData() != null) {

                    final Uri imageUri = data.getData();

                    // A background thread is started, but the work is posted straight back to the
                    // RecyclerView's UI thread. So decoding and saving the bitmap run on the main
                    // thread.
                    HandlerThread bgImageResultThread = new HandlerThread("GetBGImageThread");
                    bgImageResultThread.start();
                    Handler bgImageResultHandler = new Handler(bgImageResultThread.getLooper());
                    bgImageResultHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {

                                    Bitmap selectedImage = null;
                                    try {
                                        // Decodes the image from its URI and writes a copy to
                                        // private storage. The returned path is not kept.
                                        selectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                                        saveBackgroundImage(selectedImage);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }


                                    // Only after a successful decode, a Drawable is created from
                                    // the path stored under "bg_image_path", and it is not
                                    // assigned.
                                    if (selectedImage != null) {
                                        //Create image from the stored background path
                                        Drawable.createFromPath(prefs.getString("bg_image_path", null));
                                    }

                                }
                            });
                        }
                    });


                }

                break;


        }
    }



    /**
     * Send a feedback email to the app developer
     */
    public void sendFeedback() {

        System.out.println("Sending feedback");

        // Prepares a plain-text send intent with a fixed recipient, a subject built from the app
        // name and a body that starts with a greeting.
        Intent intent = new Intent(Intent.ACTION_SEND);

        String[] recipients = {"feedback@mail.example"};

        final String APP_NAME = getString(R.string.app_name);

        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        // For example, an app name of "Speech" gives the subject "Feedback - Speech App".
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - " + APP_NAME + " App");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.hello) + ", \n\n");
        startActivity(intent);

    }


    /**
     * Method for increasing the text size across all entries
     */
    public void increaseTextSize() {

        // Both adapters grow their text by the same step, so the two views stay alike.
        int incrementValue = 10;

        historyAdapter.increaseTextSize(incrementValue);
        lastEntryAdapter.increaseTextSize(incrementValue);

        //Save the new text size to the application settings
        int spTextSize = prefs.getInt("textSize", 50);

        // The saved size starts at 50 when none exists, so the first increase stores 60 and the
        // next one 70.
        prefsEditor.putInt("textSize", spTextSize + incrementValue);
        prefsEditor.commit();
    }


    /**
     * Method for decreasing the text size across all entries
     */
    public void decreaseTextSize() {

        // The step matches increaseTextSize, so one decrease undoes one increase.
        int decrementValue = 10;

        historyAdapter.decreaseTextSize(decrementValue);
        lastEntryAdapter.decreaseTextSize(decrementValue);

        //Save the new text size to the application settings
        int spTextSize = prefs.getInt("textSize", 50);

        // No lower bound is applied here, so starting from the default 50, five decreases store 0.
        prefsEditor.putInt("textSize", spTextSize - decrementValue);
        prefsEditor.commit();
    }


    /**
     * Store the bitmap in the app's private image directory and return the file path
     */
    private String saveBackgroundImage(Bitmap bitmapImage) {

        // getDir creates the private "imageDir" directory when it is missing, and the same file
        // name is overwritten on every call.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());

        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        File mypath = new File(directory, "background.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Quality 100 is the highest setting for the chosen format.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream in every case. A failed write still returns the path below.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return mypath.getAbsolutePath();

    }


    /**
     * Focus on an input field and show the software keyboard
     *
     * @param inputEditText Input EditText box
     */
    private void focusAndShowKeyboard(final EditText inputEditText) {

        // Focus is requested at once. The keyboard request waits 200 ms so the dialog, which is
        // shown after this call, has time to appear.
        inputEditText.requestFocus();
        inputEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(inputEditText, 0);
            }
        }, 200);

    }


    /**
     * Show a dialog window where the user can add text entries via keyboard
     */
    private void showAddNoteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText editText = new EditText(this);
        // The newlines around the hint make the empty box three lines tall.
        editText.setHint("\n" + getResources().getString(R.string.enter_text) + "\n");
        // Text input that capitalizes sentences and allows several lines.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        builder.setView(editText);
        focusAndShowKeyboard(editText);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The typed text is added as a highlighted entry as it stands, including when it
                // is empty.
                addEntry(editText.getText().toString(), true);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Canceling closes the dialog without adding anything.
                dialog.cancel();
            }
        });
        builder.show();
    }


    /**
     * Establish a connection to the billing client
     */
    private void startBillingConnection() {

        // This activity is the purchases listener. Pending-purchase support is enabled before
        // build() is called.
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();

        // Setup is asynchronous. Only a successful setup goes on to query the product details and
        // then existing purchases.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Losing the connection only shows a toast.
                Toast.makeText(MainActivity.this, "disconnected from the client", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    queryProductDetails();

                    System.out.println("Successfully connected to the billing client");

                    queryPurchases();

                } else {

                    System.out.println("Failed to connect to the billing client");

                }
            }
        });
    }


    /**
     * Query the existing purchases and log the purchased ones
     */
    private void queryPurchases() {

        try {
            // Looks up in-app purchases already owned. Purchased ones (state 1) are only logged,
            // and the pro flag is left unchanged.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == 1) {
                            System.out.println("Set app to pro version => purchased");
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Any exception thrown while starting the query is printed and otherwise ignored.
            e.printStackTrace();
        }

    }


    /**
     * Access the billing client to retrieve the relevant product detail information
     */
    private void queryProductDetails() {

        // Asks for details of one in-app product, "pro_version".
        List<String> skuList = new ArrayList<>();
        skuList.add("pro_version");
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList);
        builder.setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (list != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    for (SkuDetails item : list) {

                        String productId = item.getSku();
                        // Only an exact id match is stored. A failed or empty response leaves
                        // proDetails unchanged.
                        if(productId.equals("pro_version")) {
                            proDetails = item;
                        }
                    }
                }
            }
        });
    }


    /**
     * Swipe callback to remove entries from the history list if swiped to the side
     *
     * @param viewHolder holder of the entry to remove
     * @param swipeDir   swipe direction
     * @param position   position
     */
    @Override
    public void onItemSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDir, int position) {
        // Only message rows are handled. Other view holders are ignored.
        if (viewHolder instanceof MessageViewHolder) {

            int index;

            // In last-entry mode the only visible row is the newest message, so its history index
            // is size minus one. Otherwise the adapter position is used as the history index.
            if (showLastEntryOnly) {
                index = history.size() - 1;
            } else {
                index = viewHolder.getAdapterPosition();
            }

            // Kept before removal so the snackbar can show its text and undo can put it back.
            final Message message = history.get(index);

            //Detach message from views
            historyAdapter.removeMessage(index);

            if (showLastEntryOnly) {
                // The last-entry adapter's single row is always at position 0.
                lastEntryAdapter.removeMessage(0);
            }

            Snackbar snackbar = Snackbar.make(mainLayout,
                    "\"" + message.text + "\" " + getString(R.string.removed_from_history),
                    Snackbar.LENGTH_LONG);

            // A final copy lets the undo listener use the index. Undo puts the message back at
            // that same index, so swiping the third of five messages and undoing returns it to the
            // third place.
            final int position_final = index;
            snackbar.setAction(R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //Re-attach the message at the same position
                    historyAdapter.insertMessage(message, position_final);

                    // In last-entry mode the restored message also goes back as the single visible
                    // row.
                    if (showLastEntryOnly) {
                        lastEntryAdapter.insertMessage(message, 0);
                    }
                }
            });

            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
        }
    }


    /**
     * Save the history state to the application file system
     */
    protected void saveHistory() {

        // Overwrites the file that onCreate reads with the whole list. Every element must be
        // Serializable, or the write throws and the error is only printed.
        try (FileOutputStream fos = this.openFileOutput("talkToDeafText", Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {

            oos.writeObject(history);

            System.out.println("Data structure written to file system");

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
