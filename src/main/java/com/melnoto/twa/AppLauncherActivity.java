/*
 * Shows a plain background while a worker thread fetches a small JSON update manifest, then either
 * opens the trusted web activity or blocks on a dialog that cannot be cancelled when the installed
 * version is below the manifest's floor. The update path downloads the APK to a partial file in
 * the cache, renames it, checks its package name and version code, then hands it to the system
 * installer through a FileProvider URI. On API 26+ it first asks for the unknown-sources
 * permission. Network work runs on plain threads and results come back through runOnUiThread. The
 * flags mChecking, mLaunched and mDownloading keep checks, launches and downloads from repeating.
 */
package com.melnoto.twa;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * LauncherActivity of App.
 */
public class AppLauncherActivity extends LauncherActivity {

    /**
     * Request code for the unknown-sources settings screen, matched in onActivityResult to resume
     * the install.
     */
    private static final int REQ_UNKNOWN_SOURCES = 4101;

    /**
     * Kept short because app start waits on this check: a dead server delays launch by about 2.5 s
     * for the connect and 2.5 s for each read.
     */
    private static final int CHECK_TIMEOUT_MS = 2500;
    private static final int DOWNLOAD_TIMEOUT_MS = 20000;
    /**
     * Upper bound on the manifest body enforced by readSmall; larger bodies are treated as no
     * update.
     */
    private static final int MAX_JSON_BYTES = 64 * 1024;
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private AlertDialog mDialog;
    private boolean mChecking;
    private boolean mLaunched;
    /**
     * Set on the UI thread before the download thread starts and cleared on the UI thread when it
     * ends.
     */
    private volatile boolean mDownloading;
    private Update mUpdate;
    private File mApk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class has already finished the activity, neither the wait view nor the check
        // is started.
        if (isFinishing()) return;

        showWaitView();
        checkForUpdate();
    }

    @Override
    protected Uri getLaunchingUrl() {
        Uri uri = super.getLaunchingUrl();
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return uri;
        if (!getString(R.string.hostName).equalsIgnoreCase(uri.getHost())) return uri;
        // اگر پارامتر app از قبل هست دست نزن.
        if (uri.getQueryParameter("app") != null) return uri;
        return uri.buildUpon().appendQueryParameter("app", "android").build();
    }

    private void showWaitView() {
        // تا چک به‌روزرسانی تمام شود، فقط رنگ پس‌زمینه نشان داده می‌شود.
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(getColorCompat(R.color.backgroundColor));
        setContentView(container);
    }

    @SuppressWarnings("deprecation")
    private int getColorCompat(int id) {
        return getColor(id);
    }

    private long installedVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older devices fall back to the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Long.MAX_VALUE makes both comparisons in onChecked false, so the app simply
            // launches.
            return Long.MAX_VALUE; // اگر خواندن نسخه شکست خورد، اجباری نشود
        }
    }

    private void checkForUpdate() {
        // Stops a second thread from starting while one check is still running; cleared in
        // onChecked.
        if (mChecking) return;
        mChecking = true;
        new Thread(() -> {
            Update found = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(getString(R.string.updateCheckUrl)).openConnection();
                conn.setConnectTimeout(CHECK_TIMEOUT_MS);
                conn.setReadTimeout(CHECK_TIMEOUT_MS);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject android = new JSONObject(readSmall(conn.getInputStream())).optJSONObject("android");
                    if (android != null) {
                        Update u = new Update();
                        // Missing fields default to 0, so a manifest without minVersionCode never
                        // forces an update.
                        u.versionCode = android.optLong("versionCode", 0L);
                        u.minVersionCode = android.optLong("minVersionCode", 0L);
                        u.versionName = android.optString("versionName", "");
                        u.notes = android.optString("notes", "");
                        u.url = android.optString("url", "");
                        // فقط لینک HTTPS معتبر دانلود قبول می‌شود.
                        if (u.versionCode > 0 && u.url.startsWith("https://")) found = u;
                    }
                }
            } catch (Exception ignored) {
                // چک ناموفق = اجرای مستقیم اپ، هیچ‌وقت گیر نکند
            } finally {
                if (conn != null) conn.disconnect();
            }
            // Copied into an effectively final local so the UI-thread lambda can capture it.
            Update result = found;
            runOnUiThread(() -> onChecked(result));
        }).start();
    }

    private static String readSmall(InputStream in) throws Exception {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; the size test after each
            // write throws once more than 64 KiB has arrived.
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                if (out.size() > MAX_JSON_BYTES) throw new Exception("too large");
            }
            return out.toString("UTF-8");
        }
    }

    private void onChecked(Update update) {
        mChecking = false;
        // The activity may have closed while the thread ran, so nothing is shown or launched then.
        if (isFinishing() || isDestroyed()) return;

        long installed = installedVersionCode();
        // Both tests must hold: installed 5 with min 7 and version 8 is forced, while installed 7
        // with min 7 launches, and a floor above the offered version never forces.
        if (update != null && installed < update.minVersionCode && installed < update.versionCode) {
            // نسخهٔ نصب‌شده زیر کف است → اجباری
            mUpdate = update;
            showForcedUpdate();
        } else {
            launchOnce();
        }
    }

    private void launchOnce() {
        // Makes launchTwa run at most once for this activity instance.
        if (mLaunched) return;
        mLaunched = true;
        launchTwa();
    }

    private void showForcedUpdate() {
        // A versionName of "2.1" becomes " (2.1)" and fills the placeholder in updateMessage; an
        // empty name inserts nothing.
        String version = mUpdate.versionName.isEmpty()
                ? ""
                : " (" + mUpdate.versionName + ")";
        String message = getString(R.string.updateMessage, version);
        if (!mUpdate.notes.isEmpty()) message += "\n\n" + mUpdate.notes;

        // Buttons get null listeners here and real ones once shown, because getButton returns them
        // only after the dialog exists.
        mDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.updateTitle)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.updateAction, null)
                .setNegativeButton(R.string.updateExit, null)
                .create();
        mDialog.setOnShowListener(d -> {
            if (mDialog.getWindow() != null) {
                mDialog.getWindow().getDecorView()
                        .setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            // دستی تا پنجره با «دانلود» بسته نشود
            mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> startUpdate());
            // Exit closes the activity and removes its task, so the web app is never reached.
            mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> finishAndRemoveTask());
        });
        mDialog.show();
    }

    private void setDialog(String message, String action, boolean enabled) {
        // Progress and result callbacks can arrive after the dialog is gone or the activity is
        // finishing; they are ignored then.
        if (mDialog == null || isFinishing()) return;
        mDialog.setMessage(message);
        Button b = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (b != null) {
            b.setText(action);
            b.setEnabled(enabled);
        }
    }

    private File apkFile() {
        File dir = new File(getCacheDir(), "updates");
        // The mkdirs result is ignored, since an existing directory is fine and a failure surfaces
        // later as a write error.
        dir.mkdirs();
        return new File(dir, "update.apk");
    }

    /** آیا APK موجود، بستهٔ همین اپ با کد نسخهٔ به‌روزتر از نصب فعلی است؟ */
    private boolean isGoodApk(File file) {
        if (file == null || !file.isFile() || file.length() == 0) return false;
        PackageInfo info = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (info == null || !getPackageName().equals(info.packageName)) return false;
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        // The archive must reach the manifest's versionCode and also be newer than the install;
        // for example code 8 passes with manifest 8 and installed 5.
        return code >= mUpdate.versionCode && code > installedVersionCode();
    }

    private void startUpdate() {
        // Button presses during a download do nothing.
        if (mDownloading) return;
        File apk = apkFile();
        // قبلاً همین نسخه دانلود و تأییدشده؟ مستقیم به نصب برو
        if (isGoodApk(apk)) {
            mApk = apk;
            install();
            return;
        }

        mDownloading = true;
        setDialog(getString(R.string.updateDownloading, percent(0)), getString(R.string.updateAction), false);
        new Thread(() -> {
            // Bytes go to a separate .part file, so update.apk only ever appears after a full
            // download and rename.
            File part = new File(apk.getParentFile(), "update.apk.part");
            String error = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(mUpdate.url).openConnection();
                conn.setConnectTimeout(DOWNLOAD_TIMEOUT_MS);
                conn.setReadTimeout(DOWNLOAD_TIMEOUT_MS);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Accept", APK_MIME);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP " + conn.getResponseCode());
                }
                // -1 means the length is unknown; progress updates and the completeness check are
                // then skipped.
                long total = conn.getContentLengthLong();
                long done = 0;
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[65536];
                    int n, lastPct = -1;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            // For example 3,000,000 of 12,000,000 bytes gives 25; the UI is posted
                            // only when the percentage changes, not for every 64 KiB chunk.
                            int pct = (int) (done * 100 / total);
                            if (pct != lastPct) {
                                lastPct = pct;
                                runOnUiThread(() -> setDialog(
                                        getString(R.string.updateDownloading, percent(pct)),
                                        getString(R.string.updateAction), false));
                            }
                        }
                    }
                }
                if (total > 0 && done != total) throw new Exception("incomplete");
                // A failed rename is treated like any other error, and the partial file is
                // deleted.
                if (!part.renameTo(apk)) throw new Exception("rename");
                if (!isGoodApk(apk)) {
                    // The renamed file is removed here, because the catch block deletes only the
                    // partial file.
                    apk.delete();
                    throw new Exception("not this app");
                }
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", so error is never null after an
                // exception and ok stays false.
                error = String.valueOf(e.getMessage());
                part.delete();
            } finally {
                if (conn != null) conn.disconnect();
            }

            boolean ok = (error == null);
            runOnUiThread(() -> {
                mDownloading = false;
                if (ok) {
                    mApk = apk;
                    install();
                } else {
                    setDialog(getString(R.string.updateFailed), getString(R.string.updateRetry), true);
                }
            });
        }).start();
    }

    private void install() {
        if (mApk == null) return;
        // From API 26 each app needs its own unknown-sources permission before it can start a
        // package install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            // دسترسی «نصب از منبع ناشناس» برای همین اپ
            setDialog(getString(R.string.updateAllowInstalls), getString(R.string.updateInstall), true);
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                // The user's choice returns through onActivityResult with this request code.
                startActivityForResult(i, REQ_UNKNOWN_SOURCES);
            } catch (Exception e) {
                // If the settings screen cannot be opened, the Install button stays enabled;
                // pressing it reruns startUpdate, which finds the cached APK and calls install
                // again.
                setDialog(getString(R.string.updateAllowInstalls), getString(R.string.updateInstall), true);
            }
            return;
        }

        try {
            Uri apkUri = FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", mApk);
            Intent i = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apkUri, APK_MIME);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
            // The dialog stays up after the installer opens, so pressing the button again goes
            // back through startUpdate to the cached APK.
            setDialog(getString(R.string.updateReady), getString(R.string.updateInstall), true);
        } catch (Exception e) {
            setDialog(getString(R.string.updateFailed), getString(R.string.updateRetry), true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resumes only when a verified APK is waiting and permission is now granted; a refusal
        // leaves the dialog for the user to retry.
        if (requestCode == REQ_UNKNOWN_SOURCES && mApk != null
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls())) {
            // مجوز داده شد، نصب را ادامه بده
            install();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the window goes away, so it is not left attached to a
        // destroyed activity.
        if (mDialog != null) mDialog.dismiss();
        super.onDestroy();
    }

    private static String percent(int p) {
        String latin = String.format(Locale.US, "%d", p);
        StringBuilder sb = new StringBuilder();
        for (char c : latin.toCharArray()) {
            // Shifts each ASCII digit onto the Extended Arabic-Indic digit range, so 45 becomes
            // "۴۵".
            if (c >= '0' && c <= '9') c = (char) ('۰' + (c - '0'));
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Fields read from the manifest's "android" object; kept only when versionCode is positive and
     * url starts with https.
     */
    private static final class Update {
        long versionCode;
        long minVersionCode;
        String versionName;
        String notes;
        String url;
    }

    /**
     * False keeps the base class from launching in onCreate, so launchOnce starts the web activity
     * after the check.
     */
    @Override protected boolean shouldLaunchImmediately() { return false; }
}
