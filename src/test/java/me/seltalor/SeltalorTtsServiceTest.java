/*
 * Exercises SeltalorTtsService the way the framework would. Each test builds the service,
 * optionally after laying the runtime tree, and waits for its Seltalor-named threads. Synthesis
 * tests call onSynthesizeText with SynthesisRequests filled in through reflection and a Recorder
 * callback that counts starts and bytes, checks chunk sizes and can call stop on the first audio.
 * Because onSynthesizeText returns only after done or an error, each Recorder is complete once
 * speak returns. The query test runs without the runtime and checks answers against
 * SeltalorVoiceCatalog and the saved settings.
 */
package me.seltalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.os.Bundle;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SeltalorTtsServiceTest {
  private ServiceController<SeltalorTtsService> controller;

  @After
  public void tearDown() {
    if (controller != null) controller.destroy();
  }

  private SeltalorTtsService start(final boolean withRuntime) throws Exception {
    // The tree must exist before create so that start-up work sees an installed runtime; settle
    // joins that work before the test speaks.
    if (withRuntime) StandIns.layRuntime(RuntimeEnvironment.getApplication());
    controller = Robolectric.buildService(SeltalorTtsService.class).create();
    SeltalorLauncher.settle();
    return controller.get();
  }

  /** A request as the framework fills it in: language, normal rate and pitch. */
  private static SynthesisRequest request(final String text, final String language, final String country) {
    // The framework's setters are called through reflection; 100 for rate and pitch is passed on
    // to the host with the voice attributes.
    final SynthesisRequest request = new SynthesisRequest(text, new Bundle());
    ReflectionHelpers.callInstanceMethod(request, "setLanguage", ClassParameter.from(String.class, language),
        ClassParameter.from(String.class, country), ClassParameter.from(String.class, ""));
    ReflectionHelpers.callInstanceMethod(request, "setSpeechRate", ClassParameter.from(int.class, 100));
    ReflectionHelpers.callInstanceMethod(request, "setPitch", ClassParameter.from(int.class, 100));
    return request;
  }

  /** Records what the engine hands to the framework; a stop can be asked on the first audio. */
  private static class Recorder implements SynthesisCallback {
    int starts;
    int sampleRate;
    int format;
    long bytes;
    boolean done;
    boolean failed;
    Runnable onFirstAudio = () -> {};

    /**
     * audioAvailable asserts that each chunk is at most this size. This checks that synthesis
     * slices each frame: 10,000 bytes arrive as 4096, 4096 and 1808.
     */
    @Override public int getMaxBufferSize() { return 4096; }
    @Override public int start(final int rate, final int audioFormat, final int channels) {
      starts++;
      sampleRate = rate;
      format = audioFormat;
      return TextToSpeech.SUCCESS;
    }
    @Override public int audioAvailable(final byte[] buffer, final int offset, final int length) {
      assertTrue(length <= getMaxBufferSize());
      // Runs once, before the first chunk is counted, so a stop arrives while synthesis is still
      // reading frames.
      if (bytes == 0) onFirstAudio.run();
      bytes += length;
      return TextToSpeech.SUCCESS;
    }
    @Override public int done() { done = true; return TextToSpeech.SUCCESS; }
    @Override public void error() { failed = true; }
    @Override public void error(final int code) { failed = true; }
    @Override public boolean hasStarted() { return starts > 0; }
    @Override public boolean hasFinished() { return done || failed; }
  }

  private static Recorder speak(final SeltalorTtsService service, final SynthesisRequest request) {
    final Recorder recorder = new Recorder();
    service.onSynthesizeText(request, recorder);
    return recorder;
  }

  @Test
  public void synthesisHandsBackAudioComputedFromTheText() throws Exception {
    final SeltalorTtsService service = start(true);
    final Recorder hello = speak(service, request("Hello", "eng", "GBR"));
    assertEquals(1, hello.starts);
    // The sample rate is the one the host reports when it starts.
    assertEquals(22050, hello.sampleRate);
    assertEquals(AudioFormat.ENCODING_PCM_16BIT, hello.format);
    assertTrue(hello.bytes > 0);
    assertTrue(hello.done);
    assertFalse(hello.failed);

    final Recorder longer = speak(service, request("Hello there, how are you today?", "eng", "GBR"));
    assertTrue(longer.done);
    assertTrue(longer.bytes > hello.bytes);

    final SynthesisRequest french = request("Bonjour", "fra", "FRA");
    ReflectionHelpers.callInstanceMethod(french, "setVoiceName", ClassParameter.from(String.class, "Pierre (French)"));
    assertTrue(speak(service, french).done);
    // Without French in the runtime, the host refuses the French voice.
    RuntimeInstaller.deleteTree(new File(service.getFilesDir(), "home/seltalor/Language/00033"));
    final Recorder refused = speak(service, french);
    assertTrue(refused.failed);
    assertFalse(refused.done);
  }

  @Test
  public void stopEndsThePhraseAndTheNextOneSpeaks() throws Exception {
    final SeltalorTtsService service = start(true);
    final Recorder stopped = new Recorder();
    // onStop runs on the synthesis thread between chunks. It marks the active request cancelled
    // and sends a mute; the next frame read then throws SynthesisCancelledException, which the
    // recorder sees as an error.
    stopped.onFirstAudio = service::onStop;
    // Repeating the phrase 20 times gives enough audio for synthesis to still be running when the
    // stop lands.
    service.onSynthesizeText(request("This is a long phrase that the user stops. ".repeat(20), "eng", "GBR"), stopped);
    assertTrue(stopped.failed);
    assertFalse(stopped.done);

    // The next request gets a fresh id, so events left over from the stopped one are skipped and
    // "Again" completes.
    final Recorder next = speak(service, request("Again", "eng", "GBR"));
    assertTrue(next.done);
    assertFalse(next.failed);
  }

  @Test
  public void engineQueriesAnswerFromTheCatalogueAndTheSavedSettings() throws Exception {
    // No runtime is laid, so every answer here comes from the catalogue and the preferences.
    final SeltalorTtsService service = start(false);
    // "eng" with "USA" matches a catalogue country; "fr" alone matches only a language; "CAN" and
    // "xyz" match nothing.
    assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onIsLanguageAvailable("eng", "USA", ""));
    assertEquals(TextToSpeech.LANG_AVAILABLE, service.onIsLanguageAvailable("fr", "", ""));
    assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onIsLanguageAvailable("eng", "CAN", ""));
    assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onIsLanguageAvailable("xyz", "", ""));
    assertArrayEquals(new String[] {"eng", "GBR", ""}, service.onGetLanguage());

    final List<Voice> voices = service.onGetVoices();
    assertEquals(SeltalorVoiceCatalog.voices().size(), voices.size());
    assertEquals("Lucy 22k (U S English)", voices.get(0).getName());
    assertEquals(Voice.QUALITY_HIGH, voices.get(0).getQuality());
    assertEquals(Voice.QUALITY_NORMAL, voices.get(2).getQuality());

    assertEquals("Synthetic Dave (U K English)", service.onGetDefaultVoiceNameFor("eng", "GBR", ""));
    assertEquals("Jean (French)", service.onGetDefaultVoiceNameFor("fra", "FRA", ""));
    // The new preferences take effect on the next query without a restart. A language with no
    // match, "xyz", falls back to the configured voice.
    SeltalorSettings.preferences(service).edit().putInt(SeltalorSettings.KEY_COUNTRY, 33)
        .putString(SeltalorSettings.KEY_VOICE_NAME, "Pierre").apply();
    assertArrayEquals(new String[] {"fra", "FRA", ""}, service.onGetLanguage());
    assertEquals("Pierre (French)", service.onGetDefaultVoiceNameFor("fra", "FRA", ""));
    assertEquals("Pierre (French)", service.onGetDefaultVoiceNameFor("xyz", "", ""));

    // Only a full "Name (Language)" id is valid; the bare name is refused.
    assertEquals(TextToSpeech.SUCCESS, service.onIsValidVoiceName("David (Romanian)"));
    assertEquals(TextToSpeech.ERROR, service.onIsValidVoiceName("David"));
  }
}
