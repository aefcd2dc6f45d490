/*
 * Tests the activity's wiring and the image saver. The first test checks that launching creates
 * the three managers and finishes Google billing setup, and that text sent from worker threads
 * reaches the WebView quoted by JSONObject.quote. The others check that saving to the gallery asks
 * for storage permission first, fails while a plain file holds the target folder's name, and
 * inserts the written image into MediaStore, and that downloading saves the image whether or not
 * the URL ends in an extension.
 */
package com.melsaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import com.melsaro.hms.account.HuaWeiAccountManager;
import com.melsaro.hms.iap.HuaWeiIapManager;
import com.melsaro.iab.GoogleIabManager;
import com.melsaro.tools.Functions;
import com.melsaro.utils.PokerImageSaver;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

public class PokerAppActivityTest extends AppTestBase {
    @Test
    public void launchJoinsThePartsAndHandsTextToJavascriptUnchanged() throws Exception {
        assertNotNull(GoogleIabManager.getInstance());
        assertNotNull(HuaWeiAccountManager.getInstance());
        assertNotNull(HuaWeiIapManager.getInstance());
        // Finished setup is seen through its log line, where 0 is the response code BillingClient
        // uses for OK.
        assertTrue(ShadowLog.getLogsForTag("GoogleIabManager").stream()
                .anyMatch(log -> log.msg.startsWith("onBillingSetupFinished: 0")));

        // Calling from a worker thread makes the script get posted to the main looper, which
        // awaitScript then runs.
        Thread worker = new Thread(() -> Functions.callJsCallback(activity, 7, "say \"hi\"\\\n</script>"));
        worker.start();
        worker.join();
        // JSONObject.quote puts a backslash before each double quote and backslash, writes the
        // newline as backslash-n and writes </ as <\/, so the expected script holds each of these
        // escapes.
        awaitScript("callJsCallback(7, \"say \\\"hi\\\"\\\\\\n<\\/script>\")");

        Thread purchase = new Thread(() -> InvokeHelper.returnPurchaseResult("{\"code\":0}"));
        purchase.start();
        purchase.join();
        awaitScript("returnPurchaseResult(\"{\\\"code\\\":0}\")");
    }

    @Test
    public void saveToGalleryAsksForStorageThenWritesAndInsertsTheImage() throws Exception {
        File image = File.createTempFile("shot", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With no permission granted the save returns false and requests both storage permissions
        // at once.
        assertFalse(PokerImageSaver.pokerSaveToGallery(activity, image.getPath()));
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        grantStorage();
        // A plain file named like the target folder makes the save fail with nothing inserted;
        // once the file is deleted the same save succeeds.
        File blocked = new File(Environment.getExternalStorageDirectory(), "New Spark Game");
        assertTrue(blocked.createNewFile());
        assertFalse(PokerImageSaver.pokerSaveToGallery(activity, image.getPath()));
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertTrue(blocked.delete());
        assertTrue(PokerImageSaver.pokerSaveToGallery(activity, image.getPath()));
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // The saved path is read from the DATA column of the first insert, and its parent must be
        // that folder.
        File saved = new File(insert.getContentValues().getAsString(MediaStore.Images.Media.DATA));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "New Spark Game"), saved.getParentFile());
        assertTrue(saved.length() > 0);

        // A source path that does not exist makes the save return false.
        assertFalse(PokerImageSaver.pokerSaveToGallery(activity, image.getPath() + ".missing"));
    }

    @Test
    public void downloadAndSaveKeepsTheUrlExtension() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        try {
            grantStorage();
            String url = "http://localhost:" + images.getAddress().getPort() + "/avatar.png";
            assertTrue(PokerImageSaver.pokerDownLoadAndSaveImage(activity, url));
            String path = shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                    .getContentValues().getAsString(MediaStore.Images.Media.DATA);
            assertTrue(path.endsWith(".png"));
            assertTrue(new File(path).length() > 0);

            // The second URL's only dot is in a folder name; the test checks only that a non-empty
            // file is still written.
            assertTrue(PokerImageSaver.pokerDownLoadAndSaveImage(activity, url.replace("avatar.png", "v1.2/avatar")));
            path = shadowOf(activity.getContentResolver()).getInsertStatements().get(1)
                    .getContentValues().getAsString(MediaStore.Images.Media.DATA);
            assertTrue(path, new File(path).length() > 0);

            // With the image server stopped the download cannot connect and the method returns
            // false.
            images.stop(0);
            assertFalse(PokerImageSaver.pokerDownLoadAndSaveImage(activity, url));
        } finally {
            images.stop(0);
        }
    }

    /**
     * Granting through the shadow application makes later permission checks pass without a prompt.
     */
    private void grantStorage() throws IOException {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
