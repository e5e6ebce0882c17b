package me.seltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Updates against the stand-in update server; downloads begin behind the signature check. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * The path matches the file startServer writes under the served folder, so a download of this
   * address returns PACKAGE.
   */
  private static final String PACKAGE_URL = "https://downloads.example/programs/Seltalor-for-Android-1.2.0.apk";
  private static final byte[] PACKAGE = "the stand-in's update package".getBytes(StandardCharsets.UTF_8);
  /**
   * Shared by all tests; publish rewrites the metadata file inside this folder between checks.
   */
  private static File served;
  private static Process server;

  @BeforeClass
  public static void startServer() throws Exception {
    served = Files.createTempDirectory("served").toFile();
    new File(served, "programs").mkdirs();
    Files.write(new File(served, "programs/Seltalor-for-Android-1.2.0.apk").toPath(), PACKAGE);
    // startUpdateServer returns only after the server has printed its Serving line, so requests
    // made by the tests can reach it.
    server = StandIns.startUpdateServer(served);
  }

  @AfterClass
  public static void stopServer() throws InterruptedException {
    server.destroy();
    // Waiting for exit means no server process outlives the test class.
    server.waitFor();
  }

  private static String sha256(final byte[] bytes) throws Exception {
    // HexFormat.of() gives lowercase hex, 64 characters for the 32-byte digest.
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  /** Publishes metadata with a signature that the app's public key does not accept. */
  private static void publish(final String field, final Object value) throws Exception {
    // 512 bytes, each 1, encode to valid base64, so the check reaches signature verification and
    // fails there.
    final byte[] signature = new byte[512];
    Arrays.fill(signature, (byte) 1);
    // Digest and size come from PACKAGE, so the document describes the served file and only the
    // field replaced below differs.
    final JSONObject metadata = new JSONObject().put("schema", 1).put("product", "seltalor-android")
        .put("version", "1.2.0").put("url", PACKAGE_URL).put("sha256", sha256(PACKAGE))
        .put("size", PACKAGE.length).put("signature", Base64.getEncoder().encodeToString(signature));
    // put replaces the named key, so publish("version", "1.2.0") writes the base document
    // unchanged.
    Files.write(new File(served, "programs/.SeltalorAndroid.json").toPath(),
        metadata.put(field, value).toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * assertThrows fails the test if the action throws nothing; otherwise its message is returned
   * for comparison.
   */
  private static String failure(final ThrowingRunnable action) {
    return assertThrows(Exception.class, action).getMessage();
  }

  private static UpdateClient.Candidate candidate(final String sha256) {
    return new UpdateClient.Candidate("1.2.0", PACKAGE_URL, sha256, PACKAGE.length);
  }

  @Test
  public void checkButtonShowsTheResultAndIsEnabledAgain() throws Exception {
    publish("version", "1.2.0");
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    SeltalorLauncher.settle();
    final List<TextView> texts = StandIns.views(activity.findViewById(android.R.id.content), TextView.class);
    // The button and status line are the second and third TextViews found depth-first under the
    // content view, so the test depends on the layout's order.
    final Button check = (Button) texts.get(1);
    check.performClick();
    // Read before settle: the button is disabled while the check runs, and enabled again once it
    // has reported.
    assertTrue(!check.isEnabled());
    SeltalorLauncher.settle();
    assertEquals(activity.getString(R.string.update_failure, "The update metadata signature is not valid."),
        texts.get(2).getText().toString());
    assertTrue(check.isEnabled());

    // With the metadata gone the server answers 404, which the check reports as its failure text.
    new File(served, "programs/.SeltalorAndroid.json").delete();
    check.performClick();
    SeltalorLauncher.settle();
    assertEquals(activity.getString(R.string.update_failure, "The update server returned HTTP 404."),
        texts.get(2).getText().toString());
  }

  @Test
  public void checkRefusesMetadataThatBreaksItsRules() throws Exception {
    publish("product", "another-product");
    // Each document below breaks one rule yet gets its own message rather than the signature
    // failure, so these rules are checked before the signature.
    assertEquals("The update metadata is for another product.", failure(() -> UpdateClient.check("1.1.0")));
    publish("sha256", "not a digest");
    assertEquals("The update metadata has an invalid digest.", failure(() -> UpdateClient.check("1.1.0")));
    publish("size", 0);
    assertEquals("The update package size is invalid.", failure(() -> UpdateClient.check("1.1.0")));
    publish("url", "http://downloads.example/programs/Seltalor.apk");
    assertEquals("The update address does not use HTTPS.", failure(() -> UpdateClient.check("1.1.0")));
  }

  @Test
  public void downloadedUpdateIsVerifiedThenHandedToTheInstallerOncePermitted() throws Exception {
    final Context context = RuntimeEnvironment.getApplication();
    final File apk = new File(context.getCacheDir(), "updates/Seltalor-for-Android-1.2.0.apk");
    // What Android's package parser reads from the file, and the installed app's signer.
    final PackageInfo update = new PackageInfo();
    update.packageName = "me.seltalor";
    update.versionName = "1.2.0";
    update.signatures = new Signature[] {new Signature("0a0b0c")};
    // The archive at the cache path parses to me.seltalor 1.2.0 with the same signer as the
    // installed app, so the checks after download pass.
    shadowOf(context.getPackageManager()).setPackageArchiveInfo(apk.getPath(), update);
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("me.seltalor").signatures =
        update.signatures;

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    SeltalorLauncher.settle();
    // Clearing first means the next started activity can only come from the download.
    shadowOf(activity).clearNextStartedActivities();
    // What the update dialog's Download button runs.
    ReflectionHelpers.callInstanceMethod(activity, "downloadUpdate",
        ClassParameter.from(UpdateClient.Candidate.class, candidate(sha256(PACKAGE))));
    SeltalorLauncher.settle();
    assertTrue(apk.isFile());
    // Without permission to request installs, the app opens the unknown-sources settings page for
    // its own package.
    final Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:me.seltalor", settings.getDataString());

    shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    // Granting the permission and resuming, as on return from settings, makes the app launch the
    // installer.
    controller.pause().resume();
    final Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("content://me.seltalor.update-files/updates/Seltalor-for-Android-1.2.0.apk",
        installer.getDataString());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    // The installer can read the content URI only through this grant.
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    controller.pause().resume();
    // A second resume starts nothing, so the installer is launched once per download.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void downloadFailsOnADigestMismatchOrAnUnreadablePackage() throws Exception {
    final Context context = RuntimeEnvironment.getApplication();
    // The digest of a single zero byte cannot match PACKAGE, so verification fails.
    assertEquals("The downloaded update failed its SHA-256 check.", failure(() ->
        UpdateClient.downloadAndVerify(context, candidate(sha256(new byte[1])), (done, total) -> {})));
    final File[] left = new File(context.getCacheDir(), "updates").listFiles();
    // listFiles would return null if the folder were absent, so the folder must exist, yet no .apk
    // may be left in it.
    assertTrue(Arrays.stream(left).noneMatch(file -> file.getName().endsWith(".apk")));

    // The digest matches, but no archive info is set for the path in this test, so the package
    // manager cannot parse it.
    assertEquals("Android could not read the downloaded update package.", failure(() ->
        UpdateClient.downloadAndVerify(context, candidate(sha256(PACKAGE)), (done, total) -> {})));
  }

  @Test
  public void versionsCompareByNumberAndThePayloadKeepsItsForm() {
    // Parts compare as numbers: 10 > 9, although "1.10" sorts before "1.9" as text.
    assertTrue(UpdateClient.compareVersions("1.10", "1.9") > 0);
    // A missing third part counts as zero.
    assertEquals(0, UpdateClient.compareVersions("1.2", "1.2.0"));
    assertTrue(UpdateClient.compareVersions("1.1.0", "1.1.1") < 0);
    assertEquals("Invalid version: 1", failure(() -> UpdateClient.compareVersions("1", "1.0")));
    // The signed payload joins schema, product, version, address, digest and size with newlines,
    // with no trailing newline.
    assertEquals("1\nseltalor-android\n1.2.0\n" + PACKAGE_URL + "\nab\n5",
        new String(UpdateClient.signedPayload(1, "seltalor-android", "1.2.0", PACKAGE_URL, "ab", 5),
            StandardCharsets.UTF_8));
  }
}
