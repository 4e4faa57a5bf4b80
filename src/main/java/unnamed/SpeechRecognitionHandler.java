/*
 * Bridges Android's SpeechRecognizer to a script event receiver: it owns one recognizer, registers
 * itself as its listener and turns recognizer callbacks into IEvent calls tagged with listenerId
 * and a callback name set by the script. The options string, lowercased once, switches two
 * behaviors: "nobeep" mutes the music stream while listening and rebuilds the recognizer after
 * errors, and "partial" asks for and forwards partial results. A typical run is startListening,
 * then ready, result or error callbacks, with stopListening or cancel to end early and destroy to
 * release the recognizer. rmsLevel and listening stay current for polling.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import java.util.ArrayList;
import java.util.Locale;

public final class SpeechRecognitionHandler implements IBase, RecognitionListener {

    public String listenerId;

    public Context context;
    public IEvent event;
    public SpeechRecognizer recognizer;
    public String options;
    public AudioManager audioManager;
    public boolean listening;

    public String readyCallback;
    public String resultCallback;
    public String errorCallback;

    /**
     * Latest input level in dB from onRmsChanged, reset to 0 when listening starts and after
     * results or errors.
     */
    public float rmsLevel = 0;
    /**
     * Top match of the last delivery, compared against new partial results.
     */
    public String lastResult = "";

    public SpeechRecognitionHandler(Context context, IEvent eventReceiver, String options) {

        this.context = context;
        this.event = eventReceiver;

        this.options = options.toLowerCase(Locale.ROOT);
        this.recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        this.recognizer.setRecognitionListener(this);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void destroy() {
        if (DebugFlags.enabled) {
            Log.d("Nxt", "Releasing speech recognizer");
        }

        if (DebugFlags.enabled) {
            Log.d("Nxt", "Releasing mute");
        }
        // Undoes the mute that startListening applies under nobeep before releasing the
        // recognizer.
        if (options.indexOf("nobeep") > -1)
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

        recognizer.destroy();

    }

    @Override
    public void SetId(String id) {
        this.listenerId = id;
    }

    public void cancel() {
        // Both stop methods tolerate a missing recognizer and always clear listening.
        if (recognizer != null) recognizer.cancel();
        listening = false;
    }

    public float getRmsLevel() {
        return rmsLevel;
    }

    public void deliverResults(Bundle results, Boolean partial) {
        String data = new String();

        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        // Skips a partial delivery whose top result equals the previous one, so repeated partials
        // are not sent twice; onBeginningOfSpeech resets this.
        if (matches.size() > 0) {
            String newResult = matches.get(0);
            if (partial && lastResult.equals(newResult)) {
                return;
            } else {
                lastResult = newResult;
            }

        }

            // Each match is wrapped in backslash-escaped quotes and joined with commas, e.g.
            // matches hello and hallo with partial false give [\"hello\",\"hallo\"],false.
            for (int i = 0; i < matches.size(); i++) {
                if (DebugFlags.enabled) {
                    Log.d("Nxt", "result " + matches.get(i));
                }
                if (i > 0) data += ",";
                data += "\\\"" + matches.get(i) + "\\\"";
            }

            // Sent only once setResultCallback has named a callback.
            if (this.resultCallback != null) {
                event.OnEvent(this.listenerId, this.resultCallback, "[" + data + "]," + partial);
            }

    }

    public boolean isListening() {
        return listening;
    }

    public void startListening() {
        // Under nobeep the music stream is muted before the recognizer starts; destroy unmutes it.
        if (options.indexOf("nobeep") > -1)
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.context.getPackageName());
        // At most five matches are requested, and partial results only with the partial option,
        // matching the check in onPartialResults.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        if (this.options.contains("partial"))
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        recognizer.startListening(intent);
        // Cleared here so a level from an earlier session is not reported.
        rmsLevel = 0;
        listening = true;
    }

    public void setErrorCallback(String evName) {
        this.errorCallback = evName;
    }
    public void setReadyCallback(String evName) {
        this.readyCallback = evName;
    }
    public void setResultCallback(String evName) {
        this.resultCallback = evName;
    }

    public void stopListening() {
        if (recognizer != null) recognizer.stopListening();
        listening = false;
    }

    @Override
    public void onBeginningOfSpeech() {
        if (DebugFlags.enabled) {
            Log.d("Nxt", "onBeginningOfSpeech");
        }
        // Clears the duplicate filter so the first partial of a new utterance is always delivered.
        lastResult = "";
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        if (DebugFlags.enabled) {
            Log.d("Nxt", "onBufferReceived");
        }
    }

    @Override
    public void onEndOfSpeech() {
        if (DebugFlags.enabled) {
            Log.d("Nxt", "onEndofSpeech");
        }
        // Listening is cleared here although final results or an error still follow.
        listening = false;
    }

    @Override
    public void onError(int errorCode) {
        String errorMesage;
        if (DebugFlags.enabled) {
            Log.d("Nxt", "ERROR: " + errorCode);
        }
        // Only no-match and speech timeout get names; every other code sends an empty string, so
        // the argument is \"NoMatch\", \"TimeOut\" or \"\".
        if(errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
            errorMesage = "NoMatch";
        } else if(errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            errorMesage = "TimeOut";
        } else {
            errorMesage = "";
        }
        if (this.errorCallback != null)
            event.OnEvent(this.listenerId, this.errorCallback, "\\\"" + errorMesage + "\\\"");
        rmsLevel = 0;
        listening = false;
        // Under nobeep the recognizer is destroyed and a new one is created and bound to this
        // listener, so the next startListening uses a fresh instance.
        if (this.options.indexOf("nobeep") > -1) {
            this.recognizer.destroy();
            this.recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            this.recognizer.setRecognitionListener(this);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        if (DebugFlags.enabled) {
            Log.d("Nxt", "onEvent " + eventType);
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        if (DebugFlags.enabled) {
            Log.d("Nxt", "onPartialResults");
        }
        // Partials are forwarded only when the option asked for them; the level is reset either
        // way.
        if (this.options.contains("partial"))
            deliverResults(partialResults,true);

        rmsLevel = 0;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        if (DebugFlags.enabled) {
            Log.d("Nxt", "onReadyForSpeech");
        }

        if (this.options.indexOf("nobeep") > -1) {}

        // The ready callback gets an empty argument string.
        if (this.readyCallback != null)
            event.OnEvent(this.listenerId, this.readyCallback, "");
    }

    @Override
    public void onResults(Bundle results) {
        if (DebugFlags.enabled) {
            Log.d("Nxt", "onResults " + results);
        }
        deliverResults(results,false);

        rmsLevel = 0;
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        rmsLevel = rmsdB;
    }

}
