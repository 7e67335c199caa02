/*
 * Replacement for Google's voice-input trigger library (com.google.android.voiceime), which no
 * package registry serves. Written for this keyboard from its calls: it hands the work to
 * Android's own android.speech.SpeechRecognizer and commits the best result to the keyboard's
 * current input connection.
 */
package com.google.android.voiceime;

import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;

public class VoiceRecognitionTrigger {
    private final InputMethodService mInputMethodService;
    private SpeechRecognizer mRecognizer;
    /** A result that came while no field was connected; committed by onStartInputView. */
    private String mPendingResult;

    public VoiceRecognitionTrigger(InputMethodService inputMethodService) {
        mInputMethodService = inputMethodService;
    }

    /** Starts Android's speech recognizer in the given language, e.g. "en". */
    public void startVoiceRecognition(String language) {
        if (mRecognizer == null) {
            mRecognizer = SpeechRecognizer.createSpeechRecognizer(mInputMethodService);
            mRecognizer.setRecognitionListener(new Listener());
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // Recognition runs inside the keyboard's own process through one reused recognizer, and
        // this stub shows no screen of its own, unlike Google's library, which either switches to
        // its voice input method or starts a separate activity with this recognize-speech intent.
        mRecognizer.startListening(intent);
    }

    public void onStartInputView() {
        if (mPendingResult != null && commit(mPendingResult)) {
            mPendingResult = null;
        }
    }

    private boolean commit(String text) {
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        if (ic == null) {
            return false;
        }
        ic.commitText(text, 1);
        return true;
    }

    private class Listener implements RecognitionListener {
        @Override
        public void onResults(Bundle results) {
            ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (texts != null && !texts.isEmpty() && !commit(texts.get(0))) {
                mPendingResult = texts.get(0);
            }
        }

        @Override public void onReadyForSpeech(Bundle params) { }
        @Override public void onBeginningOfSpeech() { }
        @Override public void onRmsChanged(float rmsdB) { }
        @Override public void onBufferReceived(byte[] buffer) { }
        @Override public void onEndOfSpeech() { }
        @Override public void onError(int error) { }
        @Override public void onPartialResults(Bundle partialResults) { }
        @Override public void onEvent(int eventType, Bundle params) { }
    }
}
