package com.melnoto.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherActivityTest {

    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.melnoto.twa");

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
}
