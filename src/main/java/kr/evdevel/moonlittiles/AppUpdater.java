/*
 * Checks a release manifest on an update server, downloads the listed APK, verifies it and hands
 * it to the Android package installer. Work moves from the UI thread to one background worker and
 * back through ui(), which drops results from any run that a later begin(), cancel() or
 * launchVerifiedInstaller() has replaced. A verified download is kept as candidate.apk next to a
 * saved copy of its manifest, and a stored pending flag records it. resumeInstall() is what
 * actually opens the installer, and it re-verifies the file each time.
 */
package kr.evdevel.moonlittiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * busy, foreground and dialog are used only on the UI thread, while session and connection are
 * volatile because the worker reads them and the UI thread changes them.
 */
final class AppUpdater {
    /**
     * open() rejects any URL that does not start with this prefix, and both the manifest and the
     * APK are fetched as this prefix plus a relative name.
     */
    static final String BASE = "https://updates.example/games/moonlittiles/";

    private static final String NAME = "월하패";
    /**
     * Preference key set to true after a verified APK and its manifest are saved, and removed when
     * resumeInstall starts to act on them.
     */
    private static final String PENDING = "install_pending";
    /**
     * The manifest's file name must match this fully, so it has the fixed prefix and .apk suffix
     * and contains no slash.
     */
    private static final String FILE_PATTERN =
            "moonlittiles-[0-9A-Za-z._-]+\\.apk";
    private final Activity activity;
    /**
     * A single thread runs check, download and install verification one at a time, in the order
     * they are submitted.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor();
    private final File directory;
    private AlertDialog dialog;
    private volatile HttpURLConnection connection;
    /**
     * Run token: each run captures the value that begin or launchVerifiedInstaller gives it, and a
     * changed value means that run was cancelled or superseded.
     */
    private volatile int session;
    private boolean busy, foreground;

    AppUpdater(Activity host) {
        activity = host;
        directory = new File(host.getFilesDir(), "updates");
        // Keep a downloaded update only while it is pending and newer than this build.
        if (!prefs().getBoolean(PENDING, false) || cachedVersion() <= BuildConfig.VERSION_CODE)
            clearCache();
    }

    /**
     * Fetches the manifest on the worker, validates it, then compares its versionCode with this
     * build on the UI thread and offers a download only when the manifest's code is higher.
     */
    void check() {
        if (busy) return;
        int run = begin("월하패 업데이트", "새 버전을 확인하고 있습니다…");
        worker.execute(() -> {
            try {
                String json;
                // The 64 KiB limit passed to open only rejects a declared Content-Length, so the
                // read loop below enforces the same cap when the length is unknown.
                try (InputStream stream = open(
                        BASE + "release.json", 64 * 1024L)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    for (int read; (read = stream.read(chunk)) != -1; ) {
                        // With 4096-byte chunks, sixteen full reads reach 65536 bytes, and any
                        // further data then pushes the total over the cap and aborts.
                        if (out.size() + read > 64 * 1024)
                            throw new Exception("업데이트 정보가 너무 큽니다.");
                        out.write(chunk, 0, read);
                    }
                    json = new String(out.toByteArray(),
                            StandardCharsets.UTF_8);
                } finally {
                    // Runs even when the size check throws, so the connection is always released
                    // before parsing.
                    disconnect();
                }
                JSONObject release = new JSONObject(json);
                validateManifest(release);
                int code = release.getInt("versionCode");
                ui(run, () -> {
                    end();
                    // Equal to this build's own versionCode means up to date; lower means the
                    // server lists an older release than the one installed.
                    if (code <= BuildConfig.VERSION_CODE) {
                        message(code == BuildConfig.VERSION_CODE
                                ? "최신 버전입니다 · v2.3.0"
                                : "설치된 버전이 배포 버전보다 높습니다.");
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("새 버전 · "
                                    + release.optString("versionName"))
                            .setMessage(
                                    release.optString("notes") +
                                            "\n\n앱에서 직접 다운로드한 " +
                                            "뒤 Android 설치 화면을 엽니다. " +
                                            "설치 후 ‘열기’로 계속하세요.")
                            .setPositiveButton("다운로드 및 설치",
                                    (dialog, which) ->
                                            download(release))
                            .setNegativeButton("나중에", null)
                            .show();
                });
            } catch (Exception error) {
                failed(run, error);
            }
        });
    }

    /**
     * Rejects manifests whose fields are missing, mistyped or out of range, and it is applied both
     * to fresh manifests and to the copy saved on disk. The digest must be 64 lowercase hex
     * digits, because verify formats its own hash that way, and the size must be from 1 to
     * 150,000,000 bytes.
     */
    static void validateManifest(JSONObject release) throws Exception {
        if (release.getInt("versionCode") < 1 ||
                release.getString("versionName").length() > 40 ||
                !release.getString("file").matches(FILE_PATTERN) ||
                !release.getString("sha256").matches("[0-9a-f]{64}") ||
                release.getLong("size") < 1 ||
                release.getLong("size") > 150_000_000L) {
            throw new Exception("올바르지 않은 업데이트 정보입니다.");
        }
    }

    private InputStream open(String url, long maximumBytes)
            throws Exception {
        if (!url.startsWith(BASE))
            throw new Exception("허용되지 않은 다운로드 주소입니다.");
        connection = (HttpURLConnection) new URL(url).openConnection();
        // A redirect therefore comes back as a 3xx code, which fails the HTTP_OK check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // getContentLengthLong returns -1 when the server sends no length, so this check passes
        // and the caller must limit what it reads.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK ||
                connection.getContentLengthLong() > maximumBytes) {
            throw new Exception("업데이트 서버 응답을 확인할 수 없습니다.");
        }
        return connection.getInputStream();
    }

    /**
     * Streams the APK into candidate.part and renames it to candidate.apk only after verify
     * succeeds, so candidate.apk never holds an unverified download from this method.
     */
    private void download(JSONObject release) {
        if (busy) return;
        int run = begin("업데이트 다운로드", "0% · 다운로드 준비 중");
        worker.execute(() -> {
            File part = new File(directory, "candidate.part");
            File apk = new File(directory, "candidate.apk");
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new Exception("저장 공간을 만들 수 없습니다.");
                }
                long expected = release.getLong("size");
                long total = 0;
                try (InputStream stream =
                             open(BASE + release.getString("file"),
                                     expected);
                     FileOutputStream out =
                             new FileOutputStream(part)) {
                    byte[] chunk = new byte[32768];
                    long lastUi = 0;
                    for (int read; (read = stream.read(chunk)) != -1; ) {
                        // Checked on every chunk so that a cancel stops the copy promptly, and the
                        // later failure is dropped by ui() because run no longer matches.
                        if (run != session)
                            throw new InterruptedException();
                        total += read;
                        // The manifest size is the hard ceiling, so a body larger than announced
                        // fails as soon as it goes past that size.
                        if (total > expected)
                            throw new Exception(
                                    "파일 크기가 배포 정보와 다릅니다.");
                        out.write(chunk, 0, read);
                        long now = SystemClock.uptimeMillis();
                        // Progress is posted at most once every 200 ms. For example, 7,500,000 of
                        // 15,000,000 bytes gives (7,500,000 × 100) / 15,000,000 = 50%.
                        if (now - lastUi > 200) {
                            lastUi = now;
                            int percent =
                                    (int) (total * 100 / expected);
                            ui(run, () -> {
                                if (dialog != null) dialog.setMessage(
                                        percent + "% · 다운로드 중");
                            });
                        }
                    }
                    // Flushes the bytes to storage before hashing and renaming, so the verified
                    // file is the one on disk.
                    out.getFD().sync();
                }
                disconnect();
                // A body that ends early leaves total below expected, which the size check in
                // verify would also catch.
                if (total != expected)
                    throw new Exception("다운로드가 완성되지 않았습니다. " +
                            "다시 시도하세요.");
                verify(part, release);
                // Hashing a large file takes time, so cancellation is checked again before the
                // candidate replaces any earlier one.
                if (run != session) throw new InterruptedException();
                Files.move(part.toPath(), apk.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                // The manifest is saved beside the APK so that launchVerifiedInstaller and the
                // constructor can use it after a restart.
                try (FileOutputStream out = new FileOutputStream(
                        new File(directory, "release.json"))) {
                    out.write(release.toString()
                            .getBytes(StandardCharsets.UTF_8));
                    out.getFD().sync();
                }
                // commit writes synchronously, so the flag is stored before the UI step below
                // runs.
                prefs().edit().putBoolean(PENDING, true).commit();
                ui(run, () -> {
                    end();
                    // When the activity is not in the foreground, the pending flag lets a later
                    // resumeInstall call continue the install.
                    if (foreground) resumeInstall();
                });
            } catch (Exception error) {
                // Only the partial file is removed, and a candidate.apk already in place stays.
                part.delete();
                failed(run, error);
            }
        });
    }

    /**
     * Checks the size and SHA-256 against the manifest, then checks that the archive has this
     * app's package name, exactly the manifest's versionCode, a code higher than the installed
     * one, and the same signers as the installed app.
     */
    void verify(File apk, JSONObject release) throws Exception {
        validateManifest(release);
        // The length is checked first so that a file of the wrong size is rejected without hashing
        // it.
        if (apk.length() != release.getLong("size"))
            throw new Exception("파일 크기 검증에 실패했습니다.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(apk)) {
            byte[] chunk = new byte[32768];
            for (int read; (read = in.read(chunk)) != -1; )
                digest.update(chunk, 0, read);
        }
        StringBuilder hash = new StringBuilder();
        for (byte value : digest.digest())
            hash.append(String.format(Locale.ROOT, "%02x",
                    value & 0xff));
        if (!hash.toString().equals(release.getString("sha256")))
            throw new Exception("다운로드 파일의 SHA-256이 다릅니다.");
        PackageManager pm = activity.getPackageManager();
        int flags = PackageManager.GET_SIGNATURES;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            flags |= PackageManager.GET_SIGNING_CERTIFICATES;
        PackageInfo archive =
                pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo current =
                pm.getPackageInfo(activity.getPackageName(), flags);
        if (archive == null ||
                !activity.getPackageName().equals(archive.packageName) ||
                archive.versionCode != release.getInt("versionCode") ||
                archive.versionCode <= current.versionCode) {
            throw new Exception("앱 또는 버전 검증에 실패했습니다.");
        }
        Signature[] newSignature = signers(archive);
        Signature[] oldSignature = signers(current);
        // Arrays.equals compares the signers in order, element by element, and an empty or missing
        // signer list is rejected outright.
        if (newSignature == null || newSignature.length == 0 ||
                !Arrays.equals(newSignature, oldSignature)) {
            throw new Exception("기존 앱과 서명이 다릅니다.");
        }
    }

    /**
     * On Android P and later, when signingInfo is present, it returns the current APK content
     * signers, and otherwise it returns the older signatures array.
     */
    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                info.signingInfo != null) {
            return info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    /**
     * Marks the activity as in the foreground and, if a verified download is pending and nothing
     * is running, either asks for install permission or starts the installer.
     */
    void resumeInstall() {
        foreground = true;
        if (busy || !prefs().getBoolean(PENDING, false)) return;
        // The flag is cleared before any prompt, so later resumes do not repeat it.
        prefs().edit().remove(PENDING).apply();
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("설치 허용이 필요합니다")
                    .setMessage("Android 설정에서 월하패의 ‘이 출처 " +
                            "허용’을 켜고 돌아오면 설치 화면이 열립니다.")
                    .setPositiveButton("설정 열기", (dialog, which) -> {
                        // The flag is set again before leaving for Settings, so the next
                        // resumeInstall on return retries the install.
                        prefs().edit().putBoolean(PENDING, true).commit();
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" +
                                            activity.getPackageName())));
                        } catch (ActivityNotFoundException error) {
                            message("설정 화면을 열 수 없습니다. Android 설정" +
                                    "에서 직접 허용해 주세요.");
                        }
                    })
                    .setNegativeButton("나중에", null)
                    .show();
            return;
        }
        launchVerifiedInstaller();
    }

    void pause() {
        foreground = false;
    }

    /**
     * Re-verifies the saved APK against its saved manifest, because the file may have changed
     * since it was downloaded. This sets busy and takes a run token like begin, but it shows no
     * progress dialog.
     */
    private void launchVerifiedInstaller() {
        busy = true;
        int run = ++session;
        worker.execute(() -> {
            try {
                String json = new String(Files.readAllBytes(
                        new File(directory, "release.json").toPath()),
                        StandardCharsets.UTF_8);
                File apk = new File(directory, "candidate.apk");
                verify(apk, new JSONObject(json));
                ui(run, () -> {
                    end();
                    Uri uri = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".updates", apk);
                    Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri,
                                    "application/vnd.android" +
                                            ".package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivity(install);
                    } catch (ActivityNotFoundException error) {
                        message("이 기기에서 Android 설치 화면을 " +
                                "찾을 수 없습니다.");
                    }
                });
            } catch (Exception error) {
                // A candidate that fails verification is discarded along with its manifest and the
                // pending flag.
                clearCache();
                failed(run, error);
            }
        });
    }

    /**
     * Sets busy, takes a new run token and shows a progress dialog that cannot be dismissed except
     * through its cancel button.
     */
    private int begin(String title, String message) {
        busy = true;
        int run = ++session;
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("취소", (alert, which) -> cancel())
                .show();
        return run;
    }

    /**
     * Runs the action on the UI thread only if the run is still current and the activity is not
     * finishing or destroyed.
     */
    private void ui(int run, Runnable action) {
        activity.runOnUiThread(() -> {
            if (run != session || activity.isFinishing() ||
                    activity.isDestroyed()) return;
            action.run();
        });
    }

    /**
     * Plain Exception instances carry a message written for the user and are shown as they are.
     * Manifest parse errors get a retry message, and every other type, such as an I/O failure,
     * gets a connection and storage message.
     */
    private void failed(int run, Exception error) {
        disconnect();
        String message = error.getClass() == Exception.class
                ? error.getMessage()
                : error instanceof JSONException
                ? "업데이트 정보를 읽을 수 없습니다. 잠시 뒤 다시 " +
                "시도하세요."
                : "서버에 연결하지 못했습니다. 인터넷 연결과 저장 " +
                "공간을 확인하세요.";
        ui(run, () -> {
            end();
            new AlertDialog.Builder(activity)
                    .setTitle("업데이트를 완료하지 못했습니다")
                    .setMessage(message)
                    .setPositiveButton("확인", null)
                    .show();
        });
    }

    /**
     * Returns -1 when the saved manifest is missing or unreadable, which makes the constructor
     * clear the cache.
     */
    private int cachedVersion() {
        try {
            return new JSONObject(new String(Files.readAllBytes(
                    new File(directory, "release.json").toPath()),
                    StandardCharsets.UTF_8)).getInt("versionCode");
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Deletes the files directly inside the updates directory and drops the pending flag.
     */
    private void clearCache() {
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) file.delete();
        prefs().edit().remove(PENDING).apply();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("updater", Activity.MODE_PRIVATE);
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears busy and closes the dialog, skipping dismiss on a destroyed activity, and does
     * nothing more if no dialog is shown.
     */
    private void end() {
        busy = false;
        if (dialog != null) {
            if (!activity.isDestroyed()) dialog.dismiss();
            dialog = null;
        }
    }

    private void disconnect() {
        // A local copy is read once, so the null check and the disconnect use the same reference
        // even if the worker replaces the field.
        HttpURLConnection value = connection;
        connection = null;
        if (value != null) value.disconnect();
    }

    /**
     * Bumping session makes the worker loop stop and ui() drop pending callbacks, while the
     * disconnect unblocks a read in progress.
     */
    private void cancel() {
        session++;
        disconnect();
        end();
    }

    /**
     * shutdownNow also interrupts the worker thread and discards tasks still queued.
     */
    void close() {
        cancel();
        worker.shutdownNow();
    }
}
