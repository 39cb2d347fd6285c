/*
 * Checks the launcher activity under Robolectric against a local HTTPS UpdateServer on port 8443,
 * which serves target/update.json and target/served.apk. Each test writes or deletes those two
 * files and launches the activity with the launcher intent. It then runs the main looper through
 * awaitStarted until the app either starts an activity or shows a dialog with an enabled positive
 * button. Assertions read the latest AlertDialog and the next started intent from Robolectric's
 * shadows. startServer resets the files, the install permission and the FileProvider cache before
 * each test, and stopServer shuts the server down after it.
 */
package com.melnoto.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNativeApkAssets;
import org.robolectric.util.ReflectionHelpers;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherActivityTest {

    /**
     * Restricted to the app's own package, so queryIntentActivities and buildActivity resolve to
     * the app's launcher entry.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.melnoto.twa");

    /**
     * The server reads these files again on each request, so deleting one makes its path answer
     * 404.
     */
    private static final File JSON = new File("target/update.json");
    private static final File SERVED_APK = new File("target/served.apk");

    private UpdateServer server;

    @Before
    public void startServer() throws Exception {
        // Both files are deleted so that no test inherits a manifest or APK written by an earlier
        // test.
        JSON.delete();
        SERVED_APK.delete();
        // Port 8443 matches the url in forced(), so the manifest and its APK download come from
        // this same server.
        server = new UpdateServer(8443, JSON, SERVED_APK);
        // Static in Robolectric, and a device keeps one cache directory where each test has its own.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void stopServer() {
        // The null check is needed because failedOrUnusableChecksLaunch stops the server itself
        // and clears the field.
        if (server != null) server.stop();
    }

    /** A manifest that forces the installed version 1 to update to 9, with the given fields changed. */
    private static String forced(String... changes) {
        // minVersionCode 5 is above the installed version 1, which is why the update is forced.
        // With minVersionCode 1 the app launches instead, as failedOrUnusableChecksLaunch expects.
        String json = "{\"android\":{\"versionCode\":9,\"minVersionCode\":5,\"versionName\":\"2.1\","
                + "\"notes\":\"N\",\"url\":\"https://localhost:8443/update.apk\"}}";
        // Arguments come in pairs of target and replacement, applied in order with String.replace,
        // so every occurrence is swapped. An odd count must not be passed, since index i + 1 is
        // read.
        for (int i = 0; i < changes.length; i += 2) json = json.replace(changes[i], changes[i + 1]);
        return json;
    }

    /** Runs the main looper until the app opens something or its dialog waits on the user. */
    private static IntentForResult awaitStarted(AppLauncherActivity app) throws InterruptedException {
        // At most 200 rounds with a 50 ms sleep, about ten seconds. Sleeping lets work on other
        // threads, such as the server's responses, progress between idles.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A disabled positive button means the dialog is still busy, as during a download, so
            // only an enabled one counts as waiting. Because && binds before ||, a started
            // activity alone is enough to stop.
            if (started != null || dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Launches with the forced manifest served, and the given APK (target/*.apk, built by aapt) or none. */
    private static AppLauncherActivity launchForced(String apk) throws Exception {
        Files.writeString(JSON.toPath(), forced());
        if (apk != null) Files.copy(new File(apk).toPath(), SERVED_APK.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // setup() runs the full lifecycle, so the update check starts as it would on a real
        // launch.
        AppLauncherActivity app = Robolectric.buildActivity(AppLauncherActivity.class, LAUNCHER).setup().get();
        // A forced manifest must leave the user at the dialog rather than open anything.
        assertNull(awaitStarted(app));
        return app;
    }

    private static void assertDialog(AppLauncherActivity app, String message, int action) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        assertEquals(app.getString(action), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    private static void assertInstallerOpened(AppLauncherActivity app) {
        Intent view = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected content URI combines the FileProvider authority with the updates/update.apk
        // path that the download tests look for in the cache directory.
        assertEquals("content://com.melnoto.twa.fileprovider/updates/update.apk", view.getDataString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // Without this flag the installer could not read the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertDialog(app, app.getString(R.string.updateReady), R.string.updateInstall);
    }

    @Test
    public void launcherShowsWaitViewThenOpensTaggedLaunchUrlOnce() throws Exception {
        // Confirms that the manifest routes the launcher intent to AppLauncherActivity before the
        // rest of the test relies on it.
        assertEquals(AppLauncherActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().queryIntentActivities(LAUNCHER, 0).get(0).activityInfo.name);
        AppLauncherActivity app = Robolectric.buildActivity(AppLauncherActivity.class, LAUNCHER).setup().get();
        ViewGroup content = app.findViewById(android.R.id.content);
        assertEquals(app.getColor(R.color.backgroundColor),
                ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());

        assertEquals("https://app.example.com/?app=android", awaitStarted(app).intent.getDataString());
        // One more idle must start nothing further, and the activity must be finishing; this is
        // what "once" in the name means.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivityForResult());
        assertTrue(app.isFinishing());
    }

    @Test
    public void launchingUrlTagsOnlyHttpsOnHostWithoutApp() {
        // Each pair holds an input URL and the expected launching URL. Only https on the app host
        // without an existing app parameter gains &app=android, and the uppercase host shows that
        // the host comparison ignores case.
        String[][] cases = {
                {"https://APP.example.com/p?q=1", "https://APP.example.com/p?q=1&app=android"},
                {"http://app.example.com/p", "http://app.example.com/p"},
                {"https://other.example.com/p", "https://other.example.com/p"},
                {"https://app.example.com/p?app=ios", "https://app.example.com/p?app=ios"},
        };
        for (String[] c : cases) {
            // Built without setup, so onCreate does not launch anything and getLaunchingUrl reads
            // the ACTION_VIEW data directly.
            AppLauncherActivity app = Robolectric.buildActivity(AppLauncherActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(c[0]))).get();
            assertEquals(c[1], app.getLaunchingUrl().toString());
        }
    }

    @Test
    public void forcedUpdateShowsDialogThatOnlyExits() throws Exception {
        AppLauncherActivity app = launchForced(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.updateTitle), shadowOf(dialog).getTitle());
        // versionName is formatted in parentheses into the message, and the notes follow after a
        // blank line.
        assertDialog(app, app.getString(R.string.updateMessage, " (2.1)") + "\n\nN", R.string.updateAction);
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.LAYOUT_DIRECTION_RTL, dialog.getWindow().getDecorView().getLayoutDirection());
        assertEquals(app.getString(R.string.updateExit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Exit must finish the app without starting anything.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }

    @Test
    public void failedOrUnusableChecksLaunch() throws Exception {
        // Each body must still let the app launch: no manifest, cut JSON, a wrong platform key, an
        // http url, versionCode 0, minVersionCode 1, and notes of 65536 characters.
        String[] bodies = {null, forced("}}", "}"), forced("android", "ios"), forced("https:", "http:"),
                forced("\"versionCode\":9", "\"versionCode\":0"), forced("\"minVersionCode\":5", "\"minVersionCode\":1"),
                forced("\"N\"", "\"" + "N".repeat(64 * 1024) + "\"")};
        for (String body : bodies) {
            if (body == null) JSON.delete(); else Files.writeString(JSON.toPath(), body);
            launchesDespiteCheck();
        }
        // The final round has no server at all, so the failed connection must also fall through to
        // launching.
        server.stop();
        server = null;
        launchesDespiteCheck();
    }

    private static void launchesDespiteCheck() throws Exception {
        // Clears the previous round's dialog, because awaitStarted stops at any enabled dialog.
        ShadowAlertDialog.reset();
        AppLauncherActivity app = Robolectric.buildActivity(AppLauncherActivity.class, LAUNCHER).setup().get();
        assertEquals("https://app.example.com/?app=android", awaitStarted(app).intent.getDataString());
    }

    @Test
    public void downloadAsksForInstallPermissionThenInstalls() throws Exception {
        AppLauncherActivity app = launchForced("target/update.apk");
        Button action = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        action.performClick();
        // Right after the click, the message shows download progress and the action stays
        // disabled.
        assertDialog(app, app.getString(R.string.updateDownloading, "۰"), R.string.updateAction);
        assertFalse(action.isEnabled());

        IntentForResult settings = awaitStarted(app);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.melnoto.twa", settings.intent.getDataString());
        assertEquals(4101, settings.requestCode);
        assertDialog(app, app.getString(R.string.updateAllowInstalls), R.string.updateInstall);
        // A finished download leaves updates/update.apk and no .part file.
        assertTrue(new File(app.getCacheDir(), "updates/update.apk").isFile());
        assertFalse(new File(app.getCacheDir(), "updates/update.apk.part").exists());

        // Granting the permission and then returning RESULT_OK from the settings screen must lead
        // straight to the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertInstallerOpened(app);
    }

    @Test
    public void failedDownloadsLeaveNoFileAndOfferRetry() throws Exception {
        File update = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates/update.apk");
        // Three cases: null serves no APK, so its request answers 404, while other.apk and old.apk
        // are served but expected to be refused. Each case must leave no file behind and offer a
        // retry.
        for (String apk : new String[] {null, "target/other.apk", "target/old.apk"}) {
            SERVED_APK.delete();
            // Robolectric keeps each archive that it read by path, where a device reads the new file.
            ((Map<?, ?>) ReflectionHelpers.getStaticField(ShadowNativeApkAssets.class, "cachedApkAssetsPtrs"))
                    .remove(update.getAbsolutePath());
            // Each round starts with no dialog, so getLatestAlertDialog returns this round's
            // dialog.
            ShadowAlertDialog.reset();
            AppLauncherActivity app = launchForced(apk);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertNull(awaitStarted(app));
            assertDialog(app, app.getString(R.string.updateFailed), R.string.updateRetry);
            assertFalse(update.exists());
            assertFalse(new File(app.getCacheDir(), "updates/update.apk.part").exists());
        }
    }

    @Test
    public void checkedCachedApkInstallsWithoutDownload() throws Exception {
        // No APK is served, so the install can only use the copy placed in the cache. With the
        // permission already granted, the click opens the installer without a download or a
        // settings step.
        AppLauncherActivity app = launchForced(null);
        File cached = new File(app.getCacheDir(), "updates/update.apk");
        cached.getParentFile().mkdirs();
        Files.copy(new File("target/update.apk").toPath(), cached.toPath());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertInstallerOpened(app);
    }
}
