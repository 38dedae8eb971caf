/*
 * Robolectric tests of the bridge's APK update path. The APK comes from a local HTTP server, and
 * FileDownloader's service is bound by hand. The tests check the progress and finish calls made to
 * the page and the file saved under tmpdir1. They also check the install intent through the app's
 * com.mk.zwjh.provider authority, deletion of the APK and its temp file, and the toast shown when
 * there is nothing to install.
 */
package com.mk.zwjh;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.OpenableColumns;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The APK update from a server on this machine, its deletion and its install. */
public class ApkUpdateTest extends AppTestBase {

    /** A new process: FileDownloader keeps its context in a static, which lives on across tests here. */
    @Before
    public void newProcess() {
        FileDownloadHelper.holdContext(null);
    }

    @Test
    public void updateDownloadsReportsProgressAndInstallsThroughTheProvider() throws Exception {
        // 300 000 bytes sent in 30 000-byte chunks, 20 ms apart, make ten writes, which leaves
        // time for at least one progress call before the finish.
        byte[] apk = new byte[300_000];
        Arrays.fill(apk, (byte) 7);
        HttpServer server = rangeServer(apk);
        try {
            start(true);
            // The download runs in FileDownloader's service, which Robolectric does not bind by
            // itself, so it is bound before updateApk is called.
            bindDownloadService();
            String saveRoot = FileDownloadUtils.getDefaultSaveRootPath();
            // Any StatFs query on the save root now reports 1 000 000 blocks, so a free-space
            // query sees room instead of zero.
            ShadowStatFs.registerStats(saveRoot, 1_000_000, 1_000_000, 1_000_000);
            bridge().updateApk("http://127.0.0.1:" + server.getAddress().getPort() + "/27.apk", "27");

            List<String> urls = new ArrayList<>();
            // add always returns true, so each poll records the URL current at that moment. A
            // progress call is kept in urls even after apkSendFinish replaces it as the last URL.
            idleUntil(() -> urls.add(lastUrl()) && "javascript:apkSendFinish('yes')".equals(lastUrl()));
            assertEquals("javascript:apkSendFinish('yes')", lastUrl());
            // Progress must read bytes-so-far/total, for example apkSendProgress('150000/300000').
            assertTrue(urls.toString(), urls.stream().anyMatch(u -> u != null && u.matches("javascript:apkSendProgress\\('\\d+/300000'\\)")));
            // The version argument 27 becomes the file name 27.apk inside tmpdir1 under the
            // default save root.
            File downloaded = new File(saveRoot, "tmpdir1/27.apk");
            assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));

            // The install must use a content URI with a read grant, not a file path, and the
            // provider must serve that URI under the file's own name and exact size.
            bridge().h5InstallApk();
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("content", install.getData().getScheme());
            assertEquals("com.mk.zwjh.provider", install.getData().getAuthority());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Querying the URI from the intent proves it resolves to the downloaded file: name
            // 27.apk, size 300000.
            try (Cursor served = app.getContentResolver().query(install.getData(), null, null, null, null)) {
                assertTrue(served.moveToFirst());
                assertEquals("27.apk", served.getString(served.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(apk.length, served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
            }

            // A version with folder segments still lands in tmpdir1.
            bridge().updateApk("http://127.0.0.1:" + server.getAddress().getPort() + "/28.apk", "../28");
            // Only the last segment of ../28 is used, so the test waits for all 300 000 bytes to
            // reach tmpdir1/28.apk and then confirms nothing landed one level up.
            File inside = new File(saveRoot, "tmpdir1/28.apk");
            idleUntil(() -> inside.length() == apk.length);
            assertEquals(apk.length, inside.length());
            assertFalse(new File(saveRoot, "28.apk").exists());
        } finally {
            // A delay of 0 closes the server at once, even when an assertion failed part way
            // through a download.
            server.stop(0);
        }
    }

    @Test
    public void deleteRemovesTheApkAndItsTempFile() throws Exception {
        start(true);
        File apk = new File(FileDownloadUtils.getDefaultSaveRootPath(), "tmpdir1/27.apk");
        File temp = new File(FileDownloadUtils.getTempPath(apk.getPath()));
        // Builds a one-byte APK, its FileDownloader temp file, and a same-named APK one level
        // above tmpdir1.
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1});
        Files.write(temp.toPath(), new byte[]{1});
        File outside = new File(FileDownloadUtils.getDefaultSaveRootPath(), "27.apk");
        Files.write(outside.toPath(), new byte[]{1});
        // Version 27 removes both the finished file and the temp path that FileDownloadUtils
        // derives from it.
        bridge().deleteLocalApk("27");
        assertFalse(apk.exists());
        assertFalse(temp.exists());
        // A version of ../27 must leave the file outside tmpdir1 in place.
        bridge().deleteLocalApk("../27");
        assertTrue(outside.exists());
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installWithoutADownloadSaysItFailed() {
        start(true);
        // With no downloaded file, h5InstallApk shows the failure toast and starts no install.
        bridge().h5InstallApk();
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }

    /** What Android does for FileDownloader: it binds the library's download service. */
    private void bindDownloadService() {
        // Builds the library's SeparateProcessService and registers its binder with Robolectric,
        // so a bindService call for that component connects to it.
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        IBinder binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent)
                .create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), binder);
    }

    /** Serves the body in slow chunks to any path, answering "Range: bytes=a-b" with 206 as FileDownloader asks. */
    private static HttpServer rangeServer(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, and the test reads it back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing Range header into the text null, which does not match
            // the pattern, so the whole body is sent with status 200.
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            int from = 0;
            int to = body.length - 1;
            int status = 200;
            if (range.matches()) {
                from = Integer.parseInt(range.group(1));
                // An open range such as bytes=100000- runs to the end of the body. A closed range
                // is capped at the last byte, so bytes=0-999999 ends at 299999.
                if (!range.group(2).isEmpty()) {
                    to = Math.min(to, Integer.parseInt(range.group(2)));
                }
                status = 206;
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
            // The declared length is the exact slice size: 300000 for the whole body, 200000 for
            // bytes=100000-.
            exchange.sendResponseHeaders(status, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                // Each write is at most 30 000 bytes, and the last one is shorter when the slice
                // does not divide evenly. The 20 ms pause after each write keeps the transfer slow
                // enough for progress to be seen.
                for (int at = from; at <= to; at += 30_000) {
                    out.write(body, at, Math.min(30_000, to + 1 - at));
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so the server thread can stop.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return server;
    }
}
