/*
 * Drives MainActivity through Robolectric and checks what the screen shows and what it saves.
 * launch builds the activity through a controller, then SeltalorLauncher.settle joins the app's
 * Seltalor-named threads and idles the main looper. Only after that do tests find controls by type
 * and on-screen order under the content view, and check text, visibility and SeltalorSettings
 * values. Helpers zip the runtime tree into an archive, register free storage with ShadowStatFs,
 * and set or clear the immutable attribute with chattr so that the installer's swap fails. Because
 * launch destroys any earlier activity first, a test can relaunch to check that saved choices come
 * back.
 */
package me.seltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Latest launched activity, null until the first launch; tearDown and the next launch both
   * pause, stop and destroy it.
   */
  private ActivityController<MainActivity> controller;

  @After
  public void tearDown() {
    // A test can fail before it ever launches, so the controller may still be null here.
    if (controller != null) controller.pause().stop().destroy();
  }

  private MainActivity launch() throws InterruptedException {
    // Destroying the previous activity before building a new one leaves only one screen alive, so
    // a relaunch really re-reads the saved settings.
    if (controller != null) controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    // Status text is posted from background start-up work, such as the install check, so
    // assertions must wait until settle has joined those threads and run what they posted.
    SeltalorLauncher.settle();
    return controller.get();
  }

  private static View content(final MainActivity activity) {
    return activity.findViewById(android.R.id.content);
  }

  /**
   * Buttons are matched by label against the string resource rather than by view id; the first
   * match wins, and an AssertionError names any label that is not found.
   */
  private static Button button(final MainActivity activity, final int text) {
    for (final Button button : StandIns.views(content(activity), Button.class)) {
      if (button.getText().toString().equals(activity.getString(text))) return button;
    }
    throw new AssertionError("No button " + activity.getString(text));
  }

  private static String status(final MainActivity activity) {
    // The status line is the third TextView in the order StandIns.views returns them, so adding a
    // text view ahead of it changes what this reads.
    return StandIns.views(content(activity), TextView.class).get(2).getText().toString();
  }

  private static void enoughFreeSpace() {
    // Registers 1 << 20 = 1,048,576 blocks as total, free and available for the files directory,
    // at ShadowStatFs.BLOCK_SIZE bytes each, so the installer's free-storage check passes.
    ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
  }

  private static File zipRuntime(final File archive) throws IOException {
    // Every regular file under StandIns.RUNTIME becomes one entry named by its path relative to
    // that root, so unzipping rebuilds the same layout; directories get no entries of their own.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
         Stream<Path> paths = Files.walk(StandIns.RUNTIME)) {
      // Casting the method reference to Iterable lets a for-each loop consume the stream;
      // try-with-resources then closes it, which Files.walk needs in order to release its
      // directory handles.
      for (final Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
        zip.putNextEntry(new ZipEntry(StandIns.RUNTIME.relativize(path).toString()));
        Files.copy(path, zip);
      }
    }
    return archive;
  }

  private static void chattr(final String flag, final File file) throws Exception {
    // "+i" makes the file immutable and "-i" clears that; requiring exit code 0 makes the test
    // stop right away if the command is refused.
    assertEquals(0, new ProcessBuilder("chattr", flag, file.getPath()).inheritIO().start().waitFor());
  }

  @Test
  public void mainScreenOpensWithItsControlsAtTheirDefaults() throws InterruptedException {
    final MainActivity activity = launch();
    final List<TextView> texts = StandIns.views(content(activity), TextView.class);
    assertEquals("Version 1.1.0", texts.get(0).getText().toString());
    for (final int text : new int[] {R.string.check_for_updates, R.string.test_speech,
        R.string.open_tts_settings, R.string.open_manual}) {
      assertEquals(View.VISIBLE, button(activity, text).getVisibility());
    }
    final List<Spinner> spinners = StandIns.views(content(activity), Spinner.class);
    // With nothing saved, the language spinner holds 25 entries, with "U K English" and the voice
    // "Synthetic Dave" selected.
    assertEquals(25, spinners.get(0).getCount());
    assertEquals("U K English", spinners.get(0).getSelectedItem());
    assertEquals("Synthetic Dave", spinners.get(1).getSelectedItem());
    final List<SeekBar> bars = StandIns.views(content(activity), SeekBar.class);
    // Progress values in the on-screen order of the bars. The second bar reads 4 where the saved
    // default is 0, because its progress is offset by 4: in the next test, one step right gives
    // progress 5 and a saved value of 1, and accessibility reports a range of -4..4.
    final int[] defaults = {50, 4, 50, 100, 0, 12};
    for (int index = 0; index < defaults.length; index++) {
      assertEquals(defaults[index], bars.get(index).getProgress());
    }
  }

  @Test
  public void languageAndVoiceChoicesAreSavedAndRestored() throws InterruptedException {
    MainActivity activity = launch();
    List<Spinner> spinners = StandIns.views(content(activity), Spinner.class);
    // Index 3 is French, as the relaunch below shows. Idling the looper runs the selection
    // listener, which refills the voice spinner with two voices, selects "Jean" and saves country
    // 33.
    spinners.get(0).setSelection(3);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Jean", spinners.get(1).getSelectedItem());
    assertEquals(2, spinners.get(1).getCount());
    SeltalorSettings.Snapshot saved = SeltalorSettings.load(activity);
    assertEquals(33, saved.country);
    assertEquals("Jean", saved.voiceName);

    // Index 1 of the refilled voice spinner is "Pierre"; the listener saves it only when the
    // looper idles.
    spinners.get(1).setSelection(1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Pierre", SeltalorSettings.load(activity).voiceName);

    // After the relaunch the saved voice must still be "Pierre", so restoring the language
    // selection must not write back that language's first voice, "Jean".
    activity = launch();
    spinners = StandIns.views(content(activity), Spinner.class);
    assertEquals("French", spinners.get(0).getSelectedItem());
    assertEquals("Pierre", spinners.get(1).getSelectedItem());
    assertEquals("Pierre", SeltalorSettings.load(activity).voiceName);
  }

  @Test
  public void movedSlidersAreSavedUnderTheSettingsKeys() throws InterruptedException {
    final MainActivity activity = launch();
    final List<SeekBar> bars = StandIns.views(content(activity), SeekBar.class);
    // Each bar gets one key press. The expected saves trace as 50→55, 0→1, 50→55, 100→95, 0→5 and
    // 12→17, so five bars step by 5 and the second steps by 1.
    for (int index = 0; index < bars.size(); index++) {
      // Voicing starts at its maximum, so it moves down; the others move up.
      final int key = index == 3 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
      // No looper idle follows, so the test relies on each change being stored while onKeyDown
      // runs.
      bars.get(index).onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }
    final SeltalorSettings.Snapshot saved = SeltalorSettings.load(activity);
    assertEquals(55, saved.intonation);
    assertEquals(1, saved.pitchFineAdjustment);
    assertEquals(55, saved.headSize);
    assertEquals(95, saved.voicing);
    assertEquals(5, saved.wordPause);
    assertEquals(17, saved.phrasePause);

    // Accessibility sees the second bar's setting value on a -4..4 scale, current 1, rather than
    // its raw progress of 5.
    final AccessibilityNodeInfo.RangeInfo range =
        bars.get(1).createAccessibilityNodeInfo().getRangeInfo();
    assertEquals(-4, range.getMin(), 0);
    assertEquals(4, range.getMax(), 0);
    assertEquals(1, range.getCurrent(), 0);
  }

  @Test
  public void buttonsOpenTheTtsSettingsAndTheManual() throws InterruptedException {
    final MainActivity activity = launch();
    button(activity, R.string.open_tts_settings).performClick();
    // The TTS settings button starts an intent with this action, with no component named.
    assertEquals("com.android.settings.TTS_SETTINGS",
        shadowOf(activity).getNextStartedActivity().getAction());
    button(activity, R.string.open_manual).performClick();
    assertEquals(ManualActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void installFailureShowsItsReasonAndRetry() throws Exception {
    // Without enoughFreeSpace, the files directory reports too little storage, so the first launch
    // already fails with the free-storage reason and shows Retry.
    MainActivity activity = launch();
    assertEquals(activity.getString(R.string.runtime_install_failure,
        "At least 1.6 GB of free storage is required"), status(activity));
    assertEquals(View.VISIBLE, button(activity, R.string.retry_runtime_installation).getVisibility());

    // The stand-in runtime zipped where an external package is looked for: no digest matches it.
    enoughFreeSpace();
    // findExternalArchive looks for this file name in the external files directory, which is why
    // the line below can find the file again.
    zipRuntime(new File(activity.getExternalFilesDir(null), "seltalor-runtime.zip"));
    button(activity, R.string.retry_runtime_installation).performClick();
    // The click sets "installing" at once; the install itself runs on a Seltalor-named thread, and
    // settle waits for it before the failure is checked.
    assertEquals(activity.getString(R.string.runtime_installing), status(activity));
    SeltalorLauncher.settle();
    assertEquals(activity.getString(R.string.runtime_install_failure,
        "The Seltalor components failed their integrity check"), status(activity));
    assertEquals(View.VISIBLE, button(activity, R.string.retry_runtime_installation).getVisibility());
    // After a failed integrity check, the archive is left where it was found.
    assertTrue(RuntimeInstaller.findExternalArchive(activity).isFile());
  }

  @Test
  public void installedRuntimeShowsAsInstalledWithoutRetry() throws Exception {
    // Laying the runtime under the app's files before launch makes the start-up check report
    // "installed" and hide Retry.
    StandIns.layRuntime(RuntimeEnvironment.getApplication());
    final MainActivity activity = launch();
    assertEquals(activity.getString(R.string.runtime_installed), status(activity));
    assertEquals(View.GONE, button(activity, R.string.retry_runtime_installation).getVisibility());
  }

  @Test
  public void aLiveTreeThatCannotBeBackedUpStaysAndTheOtherIsRestored() throws Exception {
    // Behind the SHA-256 check: the stand-in runtime, zipped, goes straight to the swap, while
    // the live home tree can't be renamed into the backup workspace.
    final Context context = RuntimeEnvironment.getApplication();
    // Both trees are installed first, so there is a live home tree to fail to move and an
    // installation whose survival can be checked afterwards.
    StandIns.layRuntime(context);
    final File archive = zipRuntime(new File(context.getCacheDir(), "seltalor-runtime.zip"));
    final File home = new File(context.getFilesDir(), "home");
    // The attribute is cleared in finally, so the directory can be changed again even when the
    // assertion fails.
    chattr("+i", home);
    try {
      // installVerifiedArchive is reached through reflection. The installer's own message is read
      // from the cause of the RuntimeException that reaches the test.
      final RuntimeException failure = assertThrows(RuntimeException.class,
          () -> ReflectionHelpers.callStaticMethod(RuntimeInstaller.class, "installVerifiedArchive",
              ClassParameter.from(Context.class, context), ClassParameter.from(File.class, archive),
              ClassParameter.from(RuntimeInstaller.Progress.class, (RuntimeInstaller.Progress) message -> {})));
      assertEquals("Could not move home into place", failure.getCause().getMessage());
    } finally {
      chattr("-i", home);
    }
    // The failed swap leaves the installation usable: the home tree stayed in place and the other
    // tree was put back.
    assertTrue(RuntimeInstaller.isInstalled(context));
  }

  @Test
  public void testSpeechSpeaksWithTheSavedLanguageAndVoice() throws Exception {
    final SeltalorTtsService service =
        Robolectric.buildService(SeltalorTtsService.class).create().get();
    // The engine's voices are registered with the shadow, so the activity's TextToSpeech can find
    // "Lucy 22k (U S English)" by its full name.
    for (final Voice voice : service.onGetVoices()) ShadowTextToSpeech.addVoice(voice);
    // Saving country 1 with voice "Lucy 22k" leads to language en-US and voice "Lucy 22k (U S
    // English)", so the saved short name is joined with that country's language label.
    SeltalorSettings.preferences(RuntimeEnvironment.getApplication()).edit()
        .putInt(SeltalorSettings.KEY_COUNTRY, 1).putString(SeltalorSettings.KEY_VOICE_NAME, "Lucy 22k")
        .apply();
    final MainActivity activity = launch();
    button(activity, R.string.test_speech).performClick();
    assertEquals(activity.getString(R.string.speech_starting), status(activity));

    final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // mRequestedEngine is a framework field read through reflection; it shows the TextToSpeech was
    // bound to the "me.seltalor" engine and not to the system default.
    assertEquals("me.seltalor", ReflectionHelpers.getField(tts, "mRequestedEngine"));
    final ShadowTextToSpeech engine = shadowOf(tts);
    // onInit is called by hand; only after SUCCESS does the activity set the language and voice
    // and speak the test text.
    engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("en-US", engine.getCurrentLanguage().toLanguageTag());
    assertEquals("Lucy 22k (U S English)", engine.getCurrentVoice().getName());
    assertEquals(activity.getString(R.string.speech_test_text), engine.getLastSpokenText());

    // Completion and error are reported under utterance id "seltalor-test" and update the status
    // on the main looper, hence the idle after each one.
    engine.getUtteranceProgressListener().onDone("seltalor-test");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(activity.getString(R.string.speech_test_complete), status(activity));
    engine.getUtteranceProgressListener().onError("seltalor-test", TextToSpeech.ERROR_SYNTHESIS);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(activity.getString(R.string.speech_test_failure), status(activity));
  }
}
