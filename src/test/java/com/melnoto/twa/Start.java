/*
 * The start: the host's part under Robolectric. Sends the launcher intent to the activity that the
 * manifest names for it, runs the main looper and prints what the app opened and each state of the
 * dialog that it shows. -Dtap=action or -Dtap=exit presses that button of the dialog once; the
 * settings screen is answered by granting the permission to install packages.
 */
package com.melnoto.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.melnoto.twa");
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        Activity app = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher)
                .setup().get();
        String tap = System.getProperty("tap", "");
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) print(dialog);
            IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
            if (started != null) {
                System.out.println("opened: " + started.intent.toUri(0) + " request " + started.requestCode);
                if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.intent.getAction())) {
                    System.out.println("settings: install permission granted");
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                    shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, null);
                }
            }
            if (dialog != null && !tap.isEmpty()) {
                System.out.println("tap: " + tap);
                dialog.getButton(tap.equals("exit") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE)
                        .performClick();
                tap = "";
                print(dialog);
            }
            boolean waits = dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
            if (started == null && (app.isFinishing() || waits && tap.isEmpty())) break;
            Thread.sleep(50);
        }
        System.out.println(app.isFinishing() ? "app finished" : "app waits on its dialog");
    }

    private String shown = "";

    /** Prints the dialog's title, message and buttons when they changed. */
    private void print(AlertDialog dialog) {
        Button action = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        String now = "dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage()
                + "\n[" + action.getText() + (action.isEnabled() ? "] [" : " (disabled)] [")
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]";
        if (!now.equals(shown)) System.out.println(shown = now);
    }
}
