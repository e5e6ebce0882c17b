/*
 * Opens ManualActivity and checks that it loads manual.html from the app's assets into its
 * WebView. It also checks that the WebView's client sends web links to a browser through
 * ACTION_VIEW, while links inside the packaged file load in place. link builds the minimal
 * WebResourceRequest that shouldOverrideUrlLoading needs.
 */
package me.seltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest {
  /**
   * Imitates a user tap in the main frame: GET, with a gesture, no redirect and no headers; only
   * the URL varies.
   */
  private static WebResourceRequest link(final String address) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(address); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void showsThePackagedManualAndSendsWebLinksToABrowser() throws Exception {
    final ManualActivity activity = Robolectric.buildActivity(ManualActivity.class).setup().get();
    assertEquals(activity.getString(R.string.manual_title), activity.getTitle().toString());
    final WebView view =
        StandIns.views(activity.findViewById(android.R.id.content), WebView.class).get(0);
    assertEquals("file:///android_asset/manual.html", shadowOf(view).getLastLoadedUrl());
    // Reading the asset directly checks that the file is packaged, not only that its URL was
    // loaded.
    try (InputStream manual = activity.getAssets().open("manual.html")) {
      assertTrue(new String(manual.readAllBytes(), StandardCharsets.UTF_8).contains("Test speech"));
    }

    // Returning true means the client took over the load and started a view intent carrying the
    // same URL.
    assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link("https://example.org/help")));
    final Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://example.org/help", browser.getDataString());

    // Returning false lets the WebView follow the asset link itself, so no activity is started and
    // the next started activity is null.
    assertFalse(shadowOf(view).getWebViewClient()
        .shouldOverrideUrlLoading(view, link("file:///android_asset/manual.html#sliders")));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
