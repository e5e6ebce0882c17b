/*
 * Starts TtsDataActivity under Robolectric with each text-to-speech engine action and checks the
 * result it sets: a voice-data check passes with 25 available voices and no unavailable ones, a
 * sample-text request returns one fixed English sentence, and an install request fails.
 */
package me.seltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TtsDataActivityTest {
  /**
   * Only create() is run before the shadow is read, so the activity must have set its result code
   * and result intent by then; the intent carries the action and nothing else.
   */
  private static ShadowActivity answer(final String action) {
    return shadowOf(Robolectric.buildActivity(TtsDataActivity.class, new Intent(action)).create().get());
  }

  @Test
  public void answersCheckDataSampleTextAndFailsAnythingElse() {
    final ShadowActivity check = answer(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
    assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, check.getResultCode());
    final List<String> available = check.getResultIntent()
        .getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
    // Spot checks on three of the 25 codes, not the full list.
    assertEquals(25, available.size());
    assertTrue(available.contains("eng-GBR"));
    assertTrue(available.contains("eng-USA"));
    assertTrue(available.contains("cym-GBR"));
    assertTrue(check.getResultIntent()
        .getStringArrayListExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES).isEmpty());

    final ShadowActivity sample = answer(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT);
    assertEquals(TextToSpeech.LANG_AVAILABLE, sample.getResultCode());
    assertEquals("This is an example of Seltalor speaking through Android.",
        sample.getResultIntent().getStringExtra(TextToSpeech.Engine.EXTRA_SAMPLE_TEXT));

    // An install request is answered with the failing check code, not a language status.
    assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL,
        answer(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).getResultCode());
  }
}
