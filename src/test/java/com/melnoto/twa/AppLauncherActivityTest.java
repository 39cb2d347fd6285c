package com.melnoto.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherActivityTest {

    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.melnoto.twa");

    private static final File JSON = new File("target/update.json");

    /** A manifest that forces the installed version 1 to update to 9, with the given fields changed. */
    private static String forced(String... changes) {
        String json = "{\"android\":{\"versionCode\":9,\"minVersionCode\":5,\"versionName\":\"2.1\","
                + "\"notes\":\"N\",\"url\":\"https://localhost:8443/update.apk\"}}";
        for (int i = 0; i < changes.length; i += 2) json = json.replace(changes[i], changes[i + 1]);
        return json;
    }

    /** Runs the main looper until the app opens something or shows its dialog. */
    private static Intent awaitStarted(AppLauncherActivity app) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null || ShadowAlertDialog.getLatestAlertDialog() != null) return started;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void launcherShowsWaitViewThenOpensTaggedLaunchUrlOnce() throws Exception {
        assertEquals(AppLauncherActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().queryIntentActivities(LAUNCHER, 0).get(0).activityInfo.name);
        AppLauncherActivity app = Robolectric.buildActivity(AppLauncherActivity.class, LAUNCHER).setup().get();
        ViewGroup content = app.findViewById(android.R.id.content);
        assertEquals(app.getColor(R.color.backgroundColor),
                ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());

        assertEquals("https://app.example.com/?app=android", awaitStarted(app).getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(app.isFinishing());
    }

    @Test
    public void launchingUrlTagsOnlyHttpsOnHostWithoutApp() {
        String[][] cases = {
                {"https://APP.example.com/p?q=1", "https://APP.example.com/p?q=1&app=android"},
                {"http://app.example.com/p", "http://app.example.com/p"},
                {"https://other.example.com/p", "https://other.example.com/p"},
                {"https://app.example.com/p?app=ios", "https://app.example.com/p?app=ios"},
        };
        for (String[] c : cases) {
            AppLauncherActivity app = Robolectric.buildActivity(AppLauncherActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(c[0]))).get();
            assertEquals(c[1], app.getLaunchingUrl().toString());
        }
    }

    @Test
    public void forcedUpdateShowsDialogThatOnlyExits() throws Exception {
        Files.writeString(JSON.toPath(), forced());
        UpdateServer server = new UpdateServer(8443, JSON, new File("target/none"));
        try {
            AppLauncherActivity app = Robolectric.buildActivity(AppLauncherActivity.class, LAUNCHER).setup().get();
            assertNull(awaitStarted(app));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.updateTitle), shadowOf(dialog).getTitle());
            assertEquals(app.getString(R.string.updateMessage, " (2.1)") + "\n\nN", shadowOf(dialog).getMessage());
            assertFalse(shadowOf(dialog).isCancelable());
            assertEquals(View.LAYOUT_DIRECTION_RTL, dialog.getWindow().getDecorView().getLayoutDirection());
            assertEquals(app.getString(R.string.updateAction), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
            assertEquals(app.getString(R.string.updateExit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(app.isFinishing());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedOrUnusableChecksLaunch() throws Exception {
        String[] bodies = {null, forced("}}", "}"), forced("android", "ios"), forced("https:", "http:"),
                forced("\"versionCode\":9", "\"versionCode\":0"), forced("\"minVersionCode\":5", "\"minVersionCode\":1"),
                forced("\"N\"", "\"" + "N".repeat(64 * 1024) + "\"")};
        UpdateServer server = new UpdateServer(8443, JSON, new File("target/none"));
        try {
            for (String body : bodies) {
                if (body == null) JSON.delete(); else Files.writeString(JSON.toPath(), body);
                launchesDespiteCheck();
            }
        } finally {
            server.stop();
        }
        launchesDespiteCheck();
    }

    private static void launchesDespiteCheck() throws Exception {
        ShadowAlertDialog.reset();
        AppLauncherActivity app = Robolectric.buildActivity(AppLauncherActivity.class, LAUNCHER).setup().get();
        assertEquals("https://app.example.com/?app=android", awaitStarted(app).getDataString());
    }
}
