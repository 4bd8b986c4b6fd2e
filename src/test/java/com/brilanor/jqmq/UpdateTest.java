/*
 * Exercises the About dialog and the update check against a local HTTP server. serve() writes
 * update.html and an archive into a temporary folder, starts UpdateServer on a free loopback port,
 * and points Java's HTTP proxy properties at it. The app's own URLs therefore reach that folder
 * unchanged. checkForUpdate and upgrade click through the dialogs, then poll with await until the
 * expected toast or dialog appears. stopServer undoes both the server and the proxy properties
 * after every test.
 */
package com.brilanor.jqmq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;

    @After
    public void stopServer() {
        // The proxy properties are JVM-wide, so they must be cleared or later tests would send
        // HTTP to a closed port.
        if (server != null) server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The update server stand-in serves a folder holding update.html with this code, and the app's archive. */
    void serve(String code, byte[] apk) throws Exception {
        // The update check compares code against the app's version, 1.68, so 1.69 is newer and
        // 1.68 is not.
        Files.writeString(new File(folder.getRoot(), "update.html").toPath(), "{\"code\":\"" + code
                + "\",\"apkurl\":\"http://jqmq.site-b.example/jqmq/jqmq.apk\",\"des\":\"新版说明\"}");
        Files.write(new File(folder.getRoot(), "jqmq.apk").toPath(), apk);
        // Port 0 lets the system pick a free port, read back from the server's address.
        server = UpdateServer.start(folder.getRoot(), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 600 × 25 ms, about 15 s, idling the main looper each round so results
        // posted back from the app's worker threads run; on timeout it returns silently and the
        // test's asserts fail instead.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static JqmqActivity checkForUpdate() throws Exception {
        JqmqActivity activity = Host.start(false);
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Clears toasts so that one shown earlier can't satisfy the wait below.
        ShadowToast.reset();
        about.findViewById(R.id.btn_newer_check).performClick();
        // && binds tighter than ||: the wait ends on a toast that isn't the recognition-ready one,
        // or on a newer dialog, the update offer, replacing the About dialog.
        await(() -> ShadowToast.getLatestToast() != null // other than recognition's restart once the dialog closes
                && !ShadowToast.getTextOfLatestToast().startsWith("引擎就绪") || ShadowAlertDialog.getLatestDialog() != about);
        return activity;
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheManual() throws Exception {
        JqmqActivity activity = Host.start(false);
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("当前版本：1.68", ((TextView) about.findViewById(R.id.txtversion)).getText().toString());
        about.findViewById(R.id.btn_help_topic).performClick();
        Intent manual = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertTrue(manual.getDataString().endsWith("xmq_manual/"));
    }

    /** This app's archive as aapt builds it. */
    static byte[] app() throws Exception {
        // This file exists only after the build has packaged the resources into target.
        return Files.readAllBytes(new File("target/resources.ap_").toPath());
    }

    /** Answers 升级, and 重新下载 when an earlier download is still there. */
    static JqmqActivity upgrade(boolean downloadedBefore) throws Exception {
        JqmqActivity activity = checkForUpdate();
        ShadowToast.reset();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        if (downloadedBefore) {
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // A toast starting with SDcard doesn't end the wait.
        await(() -> ShadowToast.getLatestToast() != null && !ShadowToast.getTextOfLatestToast().startsWith("SDcard"));
        return activity;
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        serve("1.69", app());
        JqmqActivity activity = upgrade(false);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download goes to jqmq.apk in the app's external files folder, the same file the
        // install intent points at.
        File apk = new File(activity.getExternalFilesDir(null), "jqmq.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals(app(), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void anEarlierDownloadIsReplacedWhenAsked() throws Exception {
        serve("1.69", app());
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "jqmq.apk");
        // 20000 zero bytes fill that file, so the later comparison shows it was overwritten by the
        // served archive.
        Files.write(apk.toPath(), new byte[20000]);
        JqmqActivity activity = upgrade(true);
        assertArrayEquals(app(), Files.readAllBytes(apk.toPath()));
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void aDownloadThatIsNotThisAppIsNotInstalled() throws Exception {
        // The served bytes are not a valid archive of this app, so the download must be rejected.
        serve("1.69", new byte[20000]);
        JqmqActivity activity = upgrade(false);
        assertEquals(activity.getString(R.string.txt_info_download_failure), ShadowToast.getTextOfLatestToast());
        // The next started intent carries no package-archive type, so nothing was handed to an
        // installer.
        assertEquals(null, shadowOf(activity).getNextStartedActivity().getType()); // no installer
    }

    @Test
    public void sameVersionIsAlreadyNewest() throws Exception {
        serve("1.68", app());
        JqmqActivity activity = checkForUpdate();
        assertEquals(activity.getString(R.string.txt_info_already_newest), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noServerIsAConnectFailure() throws Exception {
        serve("1.69", app());
        // The proxy properties still point at the now-closed port, so the request can't connect.
        server.stop(0);
        JqmqActivity activity = checkForUpdate();
        assertEquals(activity.getString(R.string.txt_info_connect_failure), ShadowToast.getTextOfLatestToast());
    }
}
