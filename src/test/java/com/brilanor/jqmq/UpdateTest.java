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
        if (server != null) server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The update server stand-in serves a folder holding update.html with this code, and the app. */
    void serve(String code) throws Exception {
        Files.writeString(new File(folder.getRoot(), "update.html").toPath(), "{\"code\":\"" + code
                + "\",\"apkurl\":\"http://jqmq.site-b.example/jqmq/jqmq.apk\",\"des\":\"新版说明\"}");
        Files.write(new File(folder.getRoot(), "jqmq.apk").toPath(), new byte[20000]);
        server = UpdateServer.start(folder.getRoot(), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static JqmqActivity checkForUpdate() throws Exception {
        JqmqActivity activity = Host.start(false);
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowToast.reset();
        about.findViewById(R.id.btn_newer_check).performClick();
        await(() -> ShadowToast.getLatestToast() != null || ShadowAlertDialog.getLatestDialog() != about);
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

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        serve("1.69");
        JqmqActivity activity = checkForUpdate();
        AlertDialog update = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity().getType() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(activity.getExternalFilesDir(null), "jqmq.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals(new byte[20000], Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void sameVersionIsAlreadyNewest() throws Exception {
        serve("1.68");
        JqmqActivity activity = checkForUpdate();
        assertEquals(activity.getString(R.string.txt_info_already_newest), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noServerIsAConnectFailure() throws Exception {
        serve("1.69");
        server.stop(0);
        JqmqActivity activity = checkForUpdate();
        assertEquals(activity.getString(R.string.txt_info_connect_failure), ShadowToast.getTextOfLatestToast());
    }
}
