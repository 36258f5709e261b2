/*
 * Robolectric tests that boot the program from its launcher intent against Host's SerialPort
 * values and VendorServer, then check what startup leaves behind: the database, the stored device
 * settings, the handling of a stored upgrade package, a finished update download, and a board
 * error prompt. Every test calls Host.device first so it starts from fresh defaults, and end stops
 * the screens' clock threads so none carries into the next test.
 */
package com.prinono.biochemical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.ProgressBar;

import com.prinono.biochemical.mainProgram.Test;
import com.prinono.biochemical.utils.Language;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @After
    public void end() throws Exception {
        // Runs after every test, even a failed one, so clock threads from its screens cannot keep
        // sending frames during the next test.
        Host.end();
    }

    @org.junit.Test
    public void onCreateRunsToItsEnd() {
        Host.device();
        MainActivity main = Host.launch();
        // Together the three checks show that onCreate created the database file, loaded strings
        // matching Language, and inflated the layout holding the progress bar.
        assertTrue(main.getDatabasePath("BIOCHEMICAL.db").exists());
        assertEquals(main.getString(R.string.testSuccess), Language.testSuccess);
        assertTrue(main.findViewById(R.id.progressBar) instanceof ProgressBar);
    }

    @org.junit.Test
    public void selfCheckStoresWhatTheBoardsSayAndOpensTest() {
        Host.device();
        Host.launch();
        // Waits up to 20 s for self-check to open Test, then expects the four preferences to equal
        // the values Host.device handed to SerialPort.
        Host.next(Test.class, 20000);
        SharedPreferences config = Host.app().getSharedPreferences("config", Context.MODE_PRIVATE);
        assertEquals("TEST-UNIT-01-2025090042", config.getString("deviceNumber", null));
        assertEquals("3F1A9C07", config.getString("machineCode", null));
        assertEquals("Greenfield Veterinary Clinic", config.getString("institutionName", null));
        assertEquals("0003", config.getString("areaCode", null));
    }

    @org.junit.Test
    public void noNewerVersionDeletesOnlyTheStoredPackage() throws Exception {
        Host.device();
        // The server serves an empty folder, so there is no newer version to fetch.
        VendorServer server = Host.vendorServer(Files.createTempDirectory("updates"));
        try {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            downloads.mkdirs();
            File old = new File(downloads, "Biochemical.apk"), photo = new File(downloads, "photo.jpg");
            Files.write(old.toPath(), new byte[]{1});
            Files.write(photo.toPath(), new byte[]{2});
            config().edit().putString("upgradePath", old.getPath()).commit();
            Host.launch();
            // Only the file named by upgradePath may go; photo.jpg in the same folder must
            // survive, and the key must be removed.
            assertTrue(Host.runUntil(() -> !old.exists(), 10000));
            assertFalse(config().contains("upgradePath"));
            assertTrue(photo.exists());
        } finally {
            server.stop();
        }
    }

    @org.junit.Test
    public void finishedUpdateDownloadIsStoredThoughAnotherDownloadIsListedFirst() throws Exception {
        Host.device();
        Path updates = Files.createTempDirectory("updates");
        Files.write(updates.resolve("99.0.apk"), new byte[]{1});
        VendorServer server = Host.vendorServer(updates);
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            DownloadManager downloads = (DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE);
            // Enqueues an unrelated download first, so the program's request is neither the only
            // one nor the first one listed.
            long other = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/video.mp4")));
            shadowOf(shadowOf(downloads).getRequest(other)).setStatus(DownloadManager.STATUS_RUNNING);
            Host.launch();
            // A request count of 2 shows the program has enqueued its download, which the test
            // takes to have the id other + 1.
            assertTrue(Host.runUntil(() -> shadowOf(downloads).getRequestCount() == 2, 10000));
            shadowOf(shadowOf(downloads).getRequest(other + 1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // Marks that download done and broadcasts its id, as DownloadManager would; the test
            // then expects the stored path even though the other download is listed first.
            Host.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, other + 1));
            String apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Biochemical.apk").getPath();
            assertTrue(Host.runUntil(() -> apk.equals(config().getString("upgradePath", null)), 5000));
        } finally {
            server.stop();
        }
    }

    private static SharedPreferences config() {
        return Host.app().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    @org.junit.Test
    public void boardErrorShowsItsPromptWhoseConfirmOpensTest() {
        // The extra key overrides one of SerialPort's defaults so that startup meets a board
        // error.
        Host.device("fault.3", "0,7");
        Host.launch();
        assertTrue(Host.runUntil(() -> Host.dialogTexts().toString().contains(Language.openHoleMotorError), 20000));
        Button confirm = ShadowDialog.getLatestDialog().findViewById(R.id.confirm);
        assertNotNull(confirm);
        // The prompt must carry a confirm button, and clicking it is what lets startup go on to
        // Test.
        confirm.performClick();
        Host.next(Test.class, 5000);
    }
}
