/*
 * Tests in-app updates against the test server and Robolectric's package manager. The installed
 * app is given a signer, the server offers version 12 through the update manifest, and the test
 * drives the dialogs the activity shows on launch. Downloads land in the cache folder apk-updates,
 * where the server's callback registers archive info for each file. That lets the package manager
 * read the download as the same package, version and signer. UpdatePackage is also tested on its
 * own: which archives verify, and which manifests are accepted, ignored or refused.
 */
package com.melvatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

  private static final String APK_URL = "https://ver.web-host.example/downloads/melvatix-12.apk";
  /**
   * The bytes actually served for the APK address; their SHA-256 is what a correct manifest
   * carries.
   */
  private static final byte[] APK = "APK of version 12".getBytes(StandardCharsets.UTF_8);

  private StandInServer server;
  private Context context;
  private ShadowPackageManager packages;

  @Before
  public void start() throws Exception {
    server = TestHost.newProcess();
    context = RuntimeEnvironment.getApplication();
    packages = shadowOf(context.getPackageManager());
    // The installed app and the good archive share this signer; verification compares the two.
    signedBy(packages.getInternalMutablePackageInfo(context.getPackageName()), "0a0b");
  }

  private static PackageInfo signedBy(PackageInfo info, String signer) {
    info.signingInfo = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(info.signingInfo))
        .setSignatures(new Signature[] {new Signature(signer)});
    return info;
  }

  private static PackageInfo archive(String packageName, long versionCode, String signer) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.setLongVersionCode(versionCode);
    return signedBy(info, signer);
  }

  private static JSONObject manifest(Object versionCode, String sha256, String apkUrl)
      throws Exception {
    return new JSONObject()
        .put("versionCode", versionCode)
        .put("versionName", "1.0.11")
        .put("sha256", sha256)
        .put("apkUrl", apkUrl);
  }

  /**
   * Lower-case hex with two digits per byte, the form the manifest's sha256 field uses.
   */
  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      hex.append(String.format("%02x", value));
    }
    return hex.toString();
  }

  /** Offers version 12 with the digest of digested; the APK served is the good one. */
  private void offerVersion12(byte[] digested) throws Exception {
    // The manifest's digest comes from digested, but the served bytes are always APK, so any other
    // argument makes the download fail its digest check.
    server.serve(AppConfig.UPDATE_MANIFEST_URL, manifest(12, sha256(digested), APK_URL)
        .toString().getBytes(StandardCharsets.UTF_8));
    // The host's view of the file being downloaded, which lies in the cache folder apk-updates.
    server.serve(APK_URL, APK, () -> {
      // Every file in the folder at that moment is registered as version 12 of this package with
      // the matching signer.
      for (File file : new File(context.getCacheDir(), "apk-updates").listFiles()) {
        packages.setPackageArchiveInfo(file.getAbsolutePath(), archive(context.getPackageName(), 12, "0a0b"));
      }
    });
  }

  private static AlertDialog dialogWith(String positive) throws InterruptedException {
    // The wait passes only when the latest dialog is a showing AlertDialog whose positive button
    // has the given text, so a dialog left from an earlier step does not match.
    TestHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
        && ShadowDialog.getLatestDialog().isShowing()
        && positive.equals(((AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()));
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static void click(AlertDialog dialog) {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The dialog hands the click on through the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void offerDownloadVerifyAndInstallFromTheStart() throws Exception {
    File downloads = new File(context.getCacheDir(), "apk-updates");
    downloads.mkdirs();
    File old = new File(downloads, "melvatix-old.apk");
    old.createNewFile();
    // Two days old; the test expects it to be removed once the download is started.
    old.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
    offerVersion12(APK);
    // With install permission granted, the verified download goes straight to the system
    // installer.
    packages.setCanRequestPackageInstalls(true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    click(dialogWith("下载更新"));
    assertFalse(old.exists());
    TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
    // The installer gets a content URI from the app's updates authority rather than a file path.
    assertTrue(installer.getDataString().startsWith("content://com.melvatix.app.updates/"));
  }

  @Test
  public void aDigestMismatchOffersTheDownloadAgain() throws Exception {
    offerVersion12("another APK".getBytes(StandardCharsets.UTF_8));
    Robolectric.buildActivity(MainActivity.class).setup();
    click(dialogWith("下载更新"));
    // After a mismatch, a second dialog offers the download again, and the bad file has been
    // deleted, leaving the folder empty.
    dialogWith("重新下载");
    assertEquals(0, new File(context.getCacheDir(), "apk-updates").listFiles().length);
  }

  @Test
  public void withoutInstallPermissionTheSettingsScreenIsAskedFor() throws Exception {
    offerVersion12(APK);
    // Without permission the flow stops at a dialog that opens the unknown-sources settings for
    // this package.
    packages.setCanRequestPackageInstalls(false);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(dialogWith("下载更新"));
    click(dialogWith("打开设置"));
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.melvatix.app", settings.getDataString());
  }

  @Test
  public void onlyTheSamePackageAtTheOfferedNewerVersionAndSignersVerify() throws Exception {
    File apk = new File(context.getCacheDir(), "melvatix-1.apk");
    String pkg = context.getPackageName();
    packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive(pkg, 12, "0a0b"));
    // Verifies only when package name, signer and version all match and the archive's version
    // equals the one offered; 13 offered against an archive of 12 fails.
    assertTrue(UpdatePackage.isVerifiedUpdate(context, apk, 12));
    assertFalse(UpdatePackage.isVerifiedUpdate(context, apk, 13));
    packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive("com.other.app", 12, "0a0b"));
    assertFalse(UpdatePackage.isVerifiedUpdate(context, apk, 12));
    packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive(pkg, 11, "0a0b"));
    // Version 11 fails even though it matches the offer, because it is not newer than the
    // installed app.
    assertFalse(UpdatePackage.isVerifiedUpdate(context, apk, 11));
    packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive(pkg, 12, "0c0d"));
    // A different signer fails although name and version match.
    assertFalse(UpdatePackage.isVerifiedUpdate(context, apk, 12));
  }

  @Test
  public void manifestsThatMeanNoUpdateOrAreInvalid() throws Exception {
    String digest = sha256(APK);
    // parse takes the manifest and the current version code; an integer code above the current one
    // gives a package.
    assertEquals(12, UpdatePackage.parse(manifest(12, digest, APK_URL), 11).versionCode);
    // A code sent as a string, a fractional code, a code equal to the current one, and 2100000001
    // all give null, meaning no update.
    assertNull(UpdatePackage.parse(manifest("12", digest, APK_URL), 11));
    assertNull(UpdatePackage.parse(manifest(12.5, digest, APK_URL), 11));
    assertNull(UpdatePackage.parse(manifest(11, digest, APK_URL), 11));
    assertNull(UpdatePackage.parse(manifest(2100000001L, digest, APK_URL), 11));
    // Measured against the installed app's version, not the version this build was first given.
    packages.getInternalMutablePackageInfo(context.getPackageName()).setLongVersionCode(12);
    server.serve(AppConfig.UPDATE_MANIFEST_URL,
        manifest(12, digest, APK_URL).toString().getBytes(StandardCharsets.UTF_8));
    // check reads the installed version from the package manager, now 12, so a manifest offering
    // 12 means no update.
    assertNull(UpdatePackage.check(context));
    // These manifests are refused with IOException rather than null: a digest two characters
    // short, an http APK address, and a blank version name.
    for (JSONObject invalid : new JSONObject[] {
        manifest(12, digest.substring(2), APK_URL),
        manifest(12, digest, APK_URL.replace("https:", "http:")),
        manifest(12, digest, APK_URL).put("versionName", " ")}) {
      try {
        UpdatePackage.parse(invalid, 11);
        fail(invalid.toString());
      } catch (IOException expected) {
        // Refused.
      }
    }
  }
}
