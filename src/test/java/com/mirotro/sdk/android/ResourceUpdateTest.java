/*
 * Drives the resource update path under Robolectric against the FakeGame's local HTTP server. The
 * tests fill its package folder with zips through pack, then run checkUpdate, init and the
 * off-WiFi prompt. Helpers set the active network's transport, read version.json back from the
 * resource folder, and walk dialog view trees for progress bars and texts. The tests expect a
 * starting local version of 2. ResourceManager is one shared instance, so files and version.json
 * written by one step are seen by later steps of the same test.
 */
package com.mirotro.sdk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirotro.sdk.android.MirotroUserV2.FakeGame;
import com.mirotro.sdk.android.MirotroUserV2.UserManager;

import io.flutter.embedding.engine.FlutterEngineCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ResourceUpdateTest {
    /**
     * A fresh game for every test, since JUnit builds a new instance per test method; tearDown
     * closes it.
     */
    private final FakeGame game = new FakeGame();
    /**
     * One shared instance across all tests, so any flag a test changes on it, such as debug, is
     * reset in a finally block.
     */
    private final ResourceManager resources = ResourceManager.getInstance();

    /**
     * The throws clause lets field initializers such as new FakeGame() throw checked exceptions,
     * which Java requires each constructor to declare.
     */
    public ResourceUpdateTest() throws Exception {
    }

    @After
    public void tearDown() {
        // Runs after every test, failing ones included, so each game is released before the next
        // test builds its own.
        game.close();
    }

    @Test
    public void checkComparesTheServersNewestPackageWithTheLocalVersion() throws Exception {
        // With no zip in the folder, the server answers with the request's own resVersion, which
        // check reports as none.
        assertEquals("none", check());
        assertEquals(2, localVersion().getInt("resourceVersion"));

        // Version 3 is above the local 2, so the answer carries it and the zip's size, which check
        // formats as "needed 3 <length>".
        File zip = pack("3", "android/assets/a.txt");
        assertEquals("needed 3 " + zip.length(), check());
        // A 3.wait file beside the zip makes the server answer needWait true, and the update is
        // then reported as not needed.
        new File(zip.getParentFile(), "3.wait").createNewFile();
        assertEquals("none", check());

        // Points the server property at the zip URL, whose handler serves zip bytes for any
        // method, so the RPC reply is not JSON and parsing fails.
        System.setProperty("mirotro.resource.server", game.server.rpcUrl().replace("/rpc", "/android/3.zip"));
        assertEquals("error Failed to parse response", check());
        // With the server stopped, only the error prefix is checked, and init must still finish
        // with code 0 afterwards.
        game.server.close();
        assertTrue(check().startsWith("error "));
        assertTrue(game.init().startsWith("Init 0 "));
    }

    @Test
    public void offWifiCancelGoesOnWithInit() throws Exception {
        askOffWifi(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, localVersion().getInt("resourceVersion"));
    }

    @Test
    public void offWifiUpdateDownloads() throws Exception {
        askOffWifi(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, localVersion().getInt("resourceVersion"));
    }

    /**
     * Forces a cellular transport with a version 3 package available, starts init, waits for the
     * confirmation dialog and presses the given button. The size line reads 0.0M because the zip
     * holds only a few bytes. Init must end with code 0 for either button.
     */
    private void askOffWifi(int button) throws Exception {
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        pack("3", "android/assets/a.txt");
        UserManager.getInstance().init(game.activity, FakeGame.config(), game);
        FakeGame.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("资源大小 : 0.0M\n当前为非WIFI环境"));

        ask.getButton(button).performClick();
        assertTrue(game.await("Init").startsWith("Init 0 "));
    }

    @Test
    public void onWifiTheUpdateIsUnpackedAndItsLibAppGoesToTheEngine() throws Exception {
        // aarch64 makes the arm64 library the one handed to the engine; the old value is restored
        // in finally.
        String arch = System.getProperty("os.arch");
        System.setProperty("os.arch", "aarch64");
        try {
            network(NetworkCapabilities.TRANSPORT_WIFI);
            // pack writes each entry's own name as its content, which the read of assets/a.txt
            // below relies on.
            pack("3", "android/assets/a.txt", "android/jni/arm64-v8a/libapp.so", "android/jni/armeabi-v7a/libapp.so");
            assertTrue(game.init().startsWith("Init 0 "));

            // Exactly one dialog, the download one, is expected, since on WiFi no confirmation is
            // asked.
            Dialog download = ShadowDialog.getShownDialogs().get(0);
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            assertEquals(100, find(download.getWindow().getDecorView(), ProgressBar.class, null).getProgress());
            // Each text must match a TextView exactly; the text doubles as the assertion message,
            // so a failure names the missing one.
            for (String text : new String[]{"版本 2.7.0 → 3", "更新完成", "正在解压安装资源文件...", "100%"}) {
                assertTrue(text, find(download.getWindow().getDecorView(), TextView.class, text) != null);
            }

            // Entries under android/ land in sdk_v2 with that prefix dropped, so
            // android/assets/a.txt becomes sdk_v2/assets/a.txt.
            File sdk = new File(resources.getResourceDirPath(), "sdk_v2");
            assertEquals("android/assets/a.txt", read(new File(sdk, "assets/a.txt")));
            assertEquals(new File(sdk, "jni/arm64-v8a/libapp.so").getPath(), resources.getArm64LibAppPath());
            assertEquals(new File(sdk, "jni/armeabi-v7a/libapp.so").getPath(), resources.getArmv7LibAppPath());
            // Only the arm64 path reaches the cached engine, as a single Dart VM argument,
            // matching the arch set above.
            assertArrayEquals(new String[]{"--aot-shared-library-name=" + resources.getArm64LibAppPath()},
                    FlutterEngineCache.getInstance().get("mirotro_sdk_engine").getDartVmArgs());

            assertEquals(3, localVersion().getInt("resourceVersion"));
            // version.json now records version 3 and the URL the zip came from, so a second check
            // finds nothing newer.
            assertEquals(game.server.rpcUrl().replace("/rpc", "/android/3.zip"), localVersion().getString("resourceUrl"));
            assertEquals("none", check());

            // With debug on, checkResourceFiles is expected to log each unpacked file's path under
            // the ResourceManager tag.
            ResourceManager.setDebug(true);
            resources.checkResourceFiles(game.activity);
            String unpacked = new File(sdk, "assets/a.txt").getPath();
            assertTrue(ShadowLog.getLogsForTag("ResourceManager").stream().anyMatch(l -> l.msg.contains(unpacked)));
        } finally {
            System.setProperty("os.arch", arch);
            ResourceManager.setDebug(false);
        }
    }

    @Test
    public void withoutAnUpdateTheEngineGetsNoLibApp() {
        assertTrue(game.init().startsWith("Init 0 "));
        // No package was packed, so no library path is set and the engine gets no Dart VM
        // arguments.
        assertEquals(0, FlutterEngineCache.getInstance().get("mirotro_sdk_engine").getDartVmArgs().length);
        assertNull(resources.getArm64LibAppPath());
        assertNull(resources.getArmv7LibAppPath());
    }

    @Test
    public void anEntryOutsideTheResourceFolderIsRefused() throws Exception {
        network(NetworkCapabilities.TRANSPORT_WIFI);
        // The entry climbs two levels above android/, so a plain unpack would put it beside the
        // resource folder, where the assertion below looks.
        File zip = pack("3", "android/../../escaped.txt");
        assertTrue(game.init().startsWith("Init 0 "));
        assertFalse(new File(new File(resources.getResourceDirPath()).getParentFile(), "escaped.txt").exists());
        // The refused package leaves the version at 2, so the same update is still reported, with
        // the same size.
        assertEquals("needed 3 " + zip.length(), check());
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndInitGoesOn() throws Exception {
        network(NetworkCapabilities.TRANSPORT_WIFI);
        // The server lists this directory as version 3 because its name matches, but serveZip
        // wants a regular file and answers 404.
        new File(game.packages, "android/3.zip").mkdirs(); // listed, but the server can't serve it
        assertTrue(game.init().startsWith("Init 0 "));
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(find(download.getWindow().getDecorView(), TextView.class, "更新失败 : Download failed: HTTP 404") != null);
        // The failed download leaves the local version unchanged.
        assertEquals(2, localVersion().getInt("resourceVersion"));
    }

    /**
     * Runs checkUpdate and waits until a callback has fired, returning the first result as "needed
     * <version> <size>", "none" or "error <message>".
     */
    private String check() {
        List<String> result = new ArrayList<>();
        resources.checkUpdate(game.activity, new ResourceManager.UpdateCallback() {
            @Override public void onUpdateNeeded(int newVersion, long fileSize) { result.add("needed " + newVersion + " " + fileSize); }
            @Override public void onNoUpdateNeeded() { result.add("none"); }
            @Override public void onError(String error) { result.add("error " + error); }
        });
        FakeGame.waitFor(() -> !result.isEmpty());
        return result.get(0);
    }

    /**
     * Gives the active network capabilities with only the given transport, so the update flow sees
     * WiFi or cellular as the test needs.
     */
    private void network(int transport) {
        ConnectivityManager cm = game.activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Writes <packages>/android/<version>.zip, the layout the server scans, and returns it so
     * tests can compare its length with the reported size.
     */
    private File pack(String version, String... entries) throws Exception {
        File zip = new File(game.packages, "android/" + version + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes());
            }
        }
        return zip;
    }

    private JSONObject localVersion() throws Exception {
        return new JSONObject(read(new File(resources.getResourceDirPath(), "version.json")));
    }

    /**
     * Decodes with the platform default charset, which is enough for the ASCII entry names written
     * by pack.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** The first view of that type (with that text, for a TextView) under root. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // A text is only passed with TextView types, because the view is cast to TextView to
        // compare it.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        // Depth-first in child order, so the first match in that order wins; a view that is not a
        // group skips the loop.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }
}
