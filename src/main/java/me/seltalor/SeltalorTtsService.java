/*
 * Android text-to-speech engine service that answers the framework's language and voice queries
 * from the catalog and settings, and runs synthesis through one runtime instance. onCreate starts
 * a background thread that installs and starts the runtime. Every synthesis call first waits on a
 * latch that this thread releases when it ends, whether it succeeded or not. A static reference to
 * the live service lets prepareForRuntimeInstall stop and close its runtime from outside. A
 * partial wake lock is held during preparation and during each synthesis.
 */
package me.seltalor;

import android.os.PowerManager;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.speech.tts.Voice;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class SeltalorTtsService extends TextToSpeechService {
  private static final String TAG = "SeltalorTtsService";
  /**
   * 600,000 ms, a cap after which the system drops the lock even if no release is reached.
   */
  private static final long WAKE_LOCK_TIMEOUT_MS = 10 * 60 * 1000;
  private static final long INITIAL_PREPARATION_TIMEOUT_MINUTES = 5;
  /**
   * The field is volatile so other threads see the current service. onDestroy clears it only if it
   * still points at this instance, so a newer service is not unregistered.
   */
  private static volatile SeltalorTtsService activeService;

  private SeltalorRuntime runtime;
  private PowerManager.WakeLock wakeLock;
  /**
   * The count is one and is counted down once in a finally block, so after preparation every await
   * returns at once.
   */
  private final CountDownLatch initialPreparationComplete = new CountDownLatch(1);
  /**
   * This is set in onDestroy and read by the prewarm thread, so a service destroyed during
   * installation does not start the runtime.
   */
  private volatile boolean destroyed;

  @Override
  public void onCreate() {
    super.onCreate();
    runtime = new SeltalorRuntime(this);
    activeService = this;
    final PowerManager powerManager = getSystemService(PowerManager.class);
    if (powerManager != null) {
      wakeLock =
          powerManager.newWakeLock(
              PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":SeltalorSpeech");
      // The lock is not reference counted, so one release frees it however many acquires came
      // first; the isHeld guards keep repeated calls harmless.
      wakeLock.setReferenceCounted(false);
    }
    // Install and start the runtime in the background; synthesis waits for this to finish.
    new Thread(
            () -> {
              acquireWakeLock();
              try {
                // Because the latch is counted down in finally, waiting synthesis calls are
                // released even when installation or start throws; an IOException is only logged.
                RuntimeInstaller.install(
                    this, status -> Log.i(TAG, "Automatic installation: " + status));
                if (!destroyed) runtime.ensureStarted();
              } catch (final IOException ex) {
                Log.e(TAG, "Seltalor automatic preparation did not complete", ex);
              } finally {
                releaseWakeLock();
                initialPreparationComplete.countDown();
              }
            },
            "Seltalor-prewarm")
        .start();
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    if (activeService == this) activeService = null;
    runtime.close();
    releaseWakeLock();
    super.onDestroy();
  }

  static void prepareForRuntimeInstall() {
    final SeltalorTtsService service = activeService;
    // This does nothing when no service is live or its runtime is not yet created. Otherwise it
    // stops the runtime, waits 250 ms and then closes it. An interrupt during the wait restores
    // the flag and still closes.
    if (service != null && service.runtime != null) {
      service.runtime.stop();
      try {
        Thread.sleep(250);
      } catch (final InterruptedException interrupted) {
        Thread.currentThread().interrupt();
      }
      service.runtime.close();
    }
  }

  @Override
  protected int onIsLanguageAvailable(
      final String language, final String country, final String variant) {
    // Because findLanguage returns null for an unmatched non-empty country, ("fr", "CA") gives
    // LANG_NOT_SUPPORTED and ("fr", "") gives LANG_AVAILABLE. The variant is ignored.
    if (SeltalorVoiceCatalog.findLanguage(language, country) == null) return TextToSpeech.LANG_NOT_SUPPORTED;
    return country == null || country.isEmpty()
        ? TextToSpeech.LANG_AVAILABLE
        : TextToSpeech.LANG_COUNTRY_AVAILABLE;
  }

  @Override
  protected int onLoadLanguage(final String language, final String country, final String variant) {
    return onIsLanguageAvailable(language, country, variant);
  }

  @Override
  protected String[] onGetLanguage() {
    // This reports the configured country's locale, or country 44 if the setting names no catalog
    // entry, as ISO 3 codes: en-GB gives "eng", "GBR", "".
    SeltalorVoiceCatalog.LanguageSpec spec =
        SeltalorVoiceCatalog.findLanguage(SeltalorSettings.load(this).country);
    if (spec == null) spec = SeltalorVoiceCatalog.findLanguage(SeltalorVoiceCatalog.DEFAULT_COUNTRY);
    return new String[] {
      spec.locale.getISO3Language(), spec.locale.getISO3Country(), spec.locale.getVariant()
    };
  }

  @Override
  public List<Voice> onGetVoices() {
    // This builds one Voice per catalog voice across all languages. Names ending in " 22k" report
    // QUALITY_HIGH; none needs the network or declares features.
    final List<Voice> voices = new ArrayList<>();
    for (SeltalorVoiceCatalog.VoiceSpec voice : SeltalorVoiceCatalog.voices()) {
      voices.add(
          new Voice(
              voice.id,
              voice.language.locale,
              voice.isNatural() ? Voice.QUALITY_HIGH : Voice.QUALITY_NORMAL,
              Voice.LATENCY_NORMAL,
              false,
              Collections.emptySet()));
    }
    return voices;
  }

  @Override
  public String onGetDefaultVoiceNameFor(
      final String language, final String country, final String variant) {
    // The language falls back from the request locale to the configured country, then to country
    // 44. The configured voice name applies only when the resolved language is the configured
    // country; otherwise the language's default is used. An unknown name falls back to the first
    // voice. The result is an id such as "Carol 22k (U K English)".
    SeltalorVoiceCatalog.LanguageSpec spec = SeltalorVoiceCatalog.findLanguage(language, country);
    final SeltalorSettings.Snapshot settings = SeltalorSettings.load(this);
    if (spec == null) spec = SeltalorVoiceCatalog.findLanguage(settings.country);
    if (spec == null) spec = SeltalorVoiceCatalog.findLanguage(SeltalorVoiceCatalog.DEFAULT_COUNTRY);
    final SeltalorVoiceCatalog.VoiceSpec selected =
        spec.findVoiceByNativeName(
            spec.country == settings.country ? settings.voiceName : spec.defaultVoice);
    return (selected == null ? spec.voices.get(0) : selected).id;
  }

  @Override
  public int onLoadVoice(final String voiceName) {
    // Names are checked as full voice ids including the language label, not as native names.
    return SeltalorVoiceCatalog.findVoice(voiceName) == null
        ? TextToSpeech.ERROR
        : TextToSpeech.SUCCESS;
  }

  @Override
  public int onIsValidVoiceName(final String voiceName) {
    return onLoadVoice(voiceName);
  }

  @Override
  protected void onSynthesizeText(
      final SynthesisRequest request, final SynthesisCallback callback) {
    // This blocks for up to five minutes while the first preparation runs; on timeout the callback
    // already got error().
    if (!awaitInitialPreparation(callback)) return;
    // While the runtime is being swapped, requests fail at once instead of reaching it.
    if (RuntimeInstaller.isRuntimeSwapInProgress()) {
      callback.error();
      return;
    }
    acquireWakeLock();
    try {
      final SeltalorSettings.Snapshot settings = SeltalorSettings.load(this);
      final SeltalorVoiceCatalog.VoiceSpec voice =
          SeltalorVoiceCatalog.selectVoice(request, settings);
      // camelCase words are split first, so "openFile" is sent as "open File".
      final String text = SeltalorTextNormalizer.normalize(request.getCharSequenceText().toString());
      runtime.synthesize(
          text,
          request.getSpeechRate(),
          request.getPitch(),
          settings,
          voice.language.country,
          voice.nativeName,
          callback);
    } catch (final SeltalorRuntime.SynthesisCancelledException cancelled) {
      callback.error();
    } catch (final IOException | RuntimeException ex) {
      Log.e(TAG, "Seltalor synthesis failed", ex);
      callback.error();
      runtime.close();
    } finally {
      releaseWakeLock();
    }
  }

  @Override
  protected void onStop() {
    // This is called by the framework to stop the current request; it delegates to the runtime and
    // does not touch the wake lock.
    runtime.stop();
  }

  /**
   * Returns true only if the latch reached zero within the timeout. On timeout or interrupt it
   * reports error() on the callback and returns false, restoring the interrupt flag.
   */
  private boolean awaitInitialPreparation(final SynthesisCallback callback) {
    try {
      if (initialPreparationComplete.await(INITIAL_PREPARATION_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
        return true;
      }
      Log.e(TAG, "Seltalor automatic preparation timed out");
    } catch (final InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      Log.e(TAG, "Interrupted while preparing Seltalor", interrupted);
    }
    callback.error();
    return false;
  }

  private void acquireWakeLock() {
    if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
  }

  private void releaseWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
  }
}
