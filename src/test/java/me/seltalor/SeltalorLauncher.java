package me.seltalor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start command's launcher, not one of the tests: Robolectric is the app's host here. It
 * creates the engine service and opens the main screen as Android would, lets the start-up
 * threads finish, then prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public final class SeltalorLauncher {
  @Test
  public void start() throws InterruptedException {
    // The device's free storage is this machine's.
    final File files = RuntimeEnvironment.getApplication().getFilesDir();
    final int freeBlocks = (int) (files.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
    ShadowStatFs.registerStats(files, Integer.MAX_VALUE, freeBlocks, freeBlocks);
    Robolectric.buildService(SeltalorTtsService.class).create();
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
    final View content = main.findViewById(android.R.id.content);
    System.out.println("== " + main.getTitle() + " ==");
    print(content);
    // -Dseltalor.tap=LABEL taps that button, then prints the screen again.
    final String tap = System.getProperty("seltalor.tap");
    if (tap == null) return;
    for (final Button button : StandIns.views(content, Button.class)) {
      if (button.getText().toString().equals(tap)) button.performClick();
    }
    settle();
    System.out.println("== after tapping " + tap + " ==");
    print(content);
  }

  /** Waits for the app's own threads, then runs what they posted to the main thread. */
  static void settle() throws InterruptedException {
    for (final Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().startsWith("Seltalor")) thread.join();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void print(final View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof Spinner) {
      System.out.println("  < " + ((Spinner) view).getSelectedItem() + " >");
    } else if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        print(((ViewGroup) view).getChildAt(index));
      }
    } else if (view instanceof Button) {
      System.out.println("  [ " + ((Button) view).getText() + " ]");
    } else if (view instanceof TextView) {
      System.out.println(((TextView) view).getText());
    } else if (view instanceof SeekBar) {
      System.out.println("  " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax());
    }
  }
}
