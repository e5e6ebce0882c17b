/*
 * Answers the Android text-to-speech check-voice-data and sample-text requests with a result
 * intent and closes at once; any other action gets a failure result.
 */
package me.seltalor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;

public final class TtsDataActivity extends Activity {
    private static final String SAMPLE_TEXT = "This is an example of Seltalor speaking through Android.";

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        String action = getIntent().getAction();
        if (TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(action)) {
            returnVoiceData();
        } else if (TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT.equals(action)) {
            returnSampleText();
        } else {
            setResult(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
        }
        finish();
    }

    private void returnVoiceData() {
        ArrayList<String> available = new ArrayList<>();
        for (SeltalorVoiceCatalog.LanguageSpec language : SeltalorVoiceCatalog.languages()) {
            String iso3 = language.locale.getISO3Language();
            // Builds three-letter language and country codes joined by a hyphen, for example
            // eng-USA for English in the United States, or only the language code when the locale
            // has no country.
            if (!language.locale.getCountry().isEmpty()) {
                iso3 = iso3 + "-" + language.locale.getISO3Country();
            }
            available.add(iso3);
        }

        Intent result = new Intent();
        result.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, available);
        // Every catalogue language is reported available and none unavailable, without checking
        // whether the runtime is installed.
        result.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES,
                new ArrayList<String>());
        setResult(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, result);
    }

    private void returnSampleText() {
        Intent result = new Intent();
        result.putExtra(TextToSpeech.Engine.EXTRA_SAMPLE_TEXT, SAMPLE_TEXT);
        setResult(TextToSpeech.LANG_AVAILABLE, result);
    }
}
