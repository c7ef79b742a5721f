/*
 * Runs the update check from the game-info screen against UpdateServer, which serves release.json
 * and a release file from a per-test folder on loopback. HTTPS URLs under AppUpdater.BASE are sent
 * to that server. The Robolectric package manager is given a signer, archive info and the install
 * permission. Each test then publishes a manifest, presses through the UI and waits for a toast or
 * dialog. URL.setURLStreamHandlerFactory may be set only once per JVM, so the routing is installed
 * once, guarded by a system property. The port, which changes per test, is read on each
 * connection.
 */
package kr.evdevel.moonlittiles;

import static java.nio.charset.StandardCharsets.UTF_8;
import static kr.evdevel.moonlittiles.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 16: 게임정보 → 업데이트 확인 against the update server's stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class UpdateTest {
    /**
     * Each test gets an empty folder, removed afterwards, so no release files carry over between
     * tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * These bytes are the served release file, and their length is the size written to each
     * manifest.
     */
    final byte[] release = "moonlit tiles 2.4.0".getBytes(UTF_8);
    UpdateServer server;

    @Before public void serve() throws IOException {
        server = new UpdateServer(folder.getRoot().toPath());
        // The port is set before the once-only guard so a later test's server is reached even
        // though the handler was installed earlier.
        System.setProperty("update.port", Integer.toString(server.port()));
        if (System.getProperty("update.routed") != null) return;
        System.setProperty("update.routed", "yes");
        // The device reaches the update host over TLS; here the update address leads to the stand-in.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                if (!url.toString().startsWith(AppUpdater.BASE)) throw new IOException("no network here");
                String name = url.toString().substring(AppUpdater.BASE.length());
                return new URL("http", "127.0.0.1", Integer.getInteger("update.port"), "/" + name).openConnection();
            }
        });
    }

    @After public void stop() { server.close(); }

    /**
     * The hash is taken from hashed rather than from release, so a test can publish a sha256 that
     * the served file won't match. The manifest's file name may differ from
     * moonlittiles-2.4.0.apk, the name actually written.
     */
    void publish(int versionCode, String file, byte[] hashed) throws Exception {
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(hashed));
        JSONObject json = new JSONObject().put("versionCode", versionCode).put("versionName", "2.4.0")
                .put("file", file).put("sha256", sha).put("size", release.length).put("notes", "달빛 정원");
        Files.writeString(folder.getRoot().toPath().resolve("release.json"), json.toString());
        Files.write(folder.getRoot().toPath().resolve("moonlittiles-2.4.0.apk"), release);
    }

    /** What the device knows: this app's signer, and what the downloaded file holds. */
    static void device(MainActivity a, boolean mayInstall) {
        // The installed package and the downloaded archive share one signer, and the archive
        // reports versionCode 23.
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        Signature[] signer = {new Signature("0a0b0c")};
        PackageInfo installed = pm.getInternalMutablePackageInfo(a.getPackageName());
        PackageInfo archive = new PackageInfo();
        archive.packageName = a.getPackageName();
        archive.versionCode = 23;
        for (PackageInfo info : new PackageInfo[]{installed, archive}) {
            info.signatures = signer;
            // SigningInfo has no public constructor here, so it is built by reflection and its
            // signers set through its shadow.
            info.signingInfo = ReflectionHelpers.callConstructor(SigningInfo.class);
            shadowOf(info.signingInfo).setSignatures(signer);
        }
        // The archive info is registered under both the partial and the final download names in
        // files/updates, so an archive lookup succeeds under either name.
        for (String name : new String[]{"candidate.part", "candidate.apk"})
            pm.setPackageArchiveInfo(new File(a.getFilesDir(), "updates/" + name).getAbsolutePath(), archive);
        pm.setCanRequestPackageInstalls(mayInstall);
    }

    /**
     * Launches the app, sets up the device, then presses 게임정보 and clicks website to start the
     * check that the tests wait on.
     */
    static MainActivity check(boolean mayInstall) {
        MainActivity a = launch();
        device(a, mayInstall);
        press(a, "게임정보");
        click(a, "website");
        return a;
    }

    /**
     * A published versionCode of 22 ends in the up-to-date toast naming v2.3.0, with no dialog.
     */
    @Test public void sameVersionIsUpToDate() throws Exception {
        publish(22, "moonlittiles-2.4.0.apk", release);
        check(true);
        until(() -> "최신 버전입니다 · v2.3.0".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void newerVersionDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        publish(23, "moonlittiles-2.4.0.apk", release);
        MainActivity a = check(false);
        until(() -> title().equals("새 버전 · 2.4.0"));
        // Without install permission, accepting the offer leads to a second dialog, and accepting
        // that opens the unknown-sources settings for this package.
        answer(DialogInterface.BUTTON_POSITIVE);
        until(() -> title().equals("설치 허용이 필요합니다"));
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:kr.evdevel.moonlittiles", settings.getDataString());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // After permission is granted, pausing and resuming the activity makes it go on to start
        // the installer. The installer gets a content URI from the updates authority with the APK
        // MIME type.
        running.pause().resume();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("kr.evdevel.moonlittiles.updates", install.getData().getAuthority());
    }

    /**
     * The manifest hash comes from other bytes, so the download fails verification with a SHA-256
     * message. The updates folder is left absent or empty.
     */
    @Test public void aFileWithAnotherHashIsRefusedAndDropped() throws Exception {
        publish(23, "moonlittiles-2.4.0.apk", "another file".getBytes(UTF_8));
        MainActivity a = check(true);
        until(() -> title().startsWith("새 버전"));
        answer(DialogInterface.BUTTON_POSITIVE);
        until(() -> title().equals("업데이트를 완료하지 못했습니다"));
        assertEquals("다운로드 파일의 SHA-256이 다릅니다.", message());
        String[] left = new File(a.getFilesDir(), "updates").list();
        assertTrue(left == null || left.length == 0);
    }

    /**
     * A file name holding ../ is refused as invalid update info.
     */
    @Test public void aReleaseFileWithAPathIsRefused() throws Exception {
        publish(23, "../moonlittiles-2.4.0.apk", release);
        check(true);
        until(() -> dialog() != null && title().equals("업데이트를 완료하지 못했습니다"));
        assertEquals("올바르지 않은 업데이트 정보입니다.", message());
    }

    @Test public void validateManifestRefusesEachBadField() throws Exception {
        // good has a 64-character lowercase hex sha256 and no notes field, and it passes.
        String good = "{versionCode:23,versionName:'2.4.0',file:'moonlittiles-2.4.0.apk',sha256:'" + "ab".repeat(32) + "',size:10}";
        AppUpdater.validateManifest(new JSONObject(good));
        // Each entry replaces one field of good: versionCode 0, a 41-character versionName, a file
        // in a folder, a non-.apk file, uppercase hex, a short hash, size 0 and size 150,000,001.
        // Each must fail with the same message.
        Object[][] bad = {{"versionCode", 0}, {"versionName", "v".repeat(41)}, {"file", "updates/moonlittiles-2.apk"},
                {"file", "moonlittiles-2.zip"}, {"sha256", "AB".repeat(32)}, {"sha256", "ab"}, {"size", 0}, {"size", 150_000_001L}};
        for (Object[] field : bad) {
            try {
                AppUpdater.validateManifest(new JSONObject(good).put((String) field[0], field[1]));
                fail(field[0] + " " + field[1]);
            } catch (Exception refused) {
                assertEquals("올바르지 않은 업데이트 정보입니다.", refused.getMessage());
            }
        }
    }
}
