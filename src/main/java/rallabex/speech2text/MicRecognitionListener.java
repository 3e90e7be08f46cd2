/*
 * Receives speech recognizer callbacks, prints the state changes and matches to the console, and
 * resets the microphone button's icon when recognition ends with results or an error. Partial
 * results are only printed. Nothing here adds entries to the conversation.
 */
package rallabex.speech2text;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.widget.ImageButton;

import java.util.ArrayList;

import unique2040.com.text2speech.R;

public class MicRecognitionListener implements RecognitionListener {


    /**
     * The button whose icon is reset when recognition finishes or fails.
     */
    private ImageButton micButton;

    public MicRecognitionListener(ImageButton btn) {
        micButton = btn;
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        System.out.println("Ready for speech");
    }

    @Override
    public void onBeginningOfSpeech() {
        System.out.println("Speech starting");
    }

    @Override
    public void onRmsChanged(float v) {

    }

    @Override
    public void onBufferReceived(byte[] bytes) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(int i) {
        // The recognizer's error code is printed as a number, and the icon is reset so the button
        // looks idle again.
        System.err.println("Error listening for speech: " + i);
        micButton.setImageResource(R.drawable.baseline_mic_24);
    }

    @Override
    public void onResults(Bundle bundle) {
        // RESULTS_RECOGNITION holds the recognizer's text hypotheses. A null list means no results
        // were returned.
        ArrayList<String> matchList = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        if (matchList == null) {
            System.out.println("No voice results");
        } else {

            System.out.println("Printing matches: ");
            for (String match : matchList) {
                System.out.println(match);
            }
        }
        micButton.setImageResource(R.drawable.baseline_mic_24);
    }

    @Override
    public void onPartialResults(Bundle bundle) {
        System.out.println("Speech starting");
        // Partial hypotheses use the same key as the final results and are only printed.
        ArrayList<String> matchList = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matchList == null) {
            System.out.println("No voice results");
        } else {
            for (String match : matchList) {
                System.out.println(match);
            }
        }
    }

    @Override
    public void onEvent(int i, Bundle bundle) {

    }
}
