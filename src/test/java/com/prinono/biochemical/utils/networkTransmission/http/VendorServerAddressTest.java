/*
 * Runs the whole app under Robolectric against a local VendorServer to check that requests go to
 * the address stored under serverAddress in the config preferences. The order matters: the scan
 * code and the address are set before Host.launch, and the boot's receiveUploadData post is
 * awaited once the Test screen is up. Only then is the temperature flag set and the test button
 * pressed. The server gets new, empty temp folders, so the getTestFile request ends in
 * Language.downloadError.
 */
package com.prinono.biochemical.utils.networkTransmission.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.prinono.biochemical.Host;
import com.prinono.biochemical.R;
import com.prinono.biochemical.mainProgram.Test;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.List;

import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class VendorServerAddressTest {
    @After
    public void end() throws Exception {
        // JUnit runs this after each test, whether it passed or failed.
        Host.end();
    }

    /** With serverAddress set, the boot's device details reach the stand-in, and a scanned project it has no file for gives the download error. */
    @org.junit.Test
    public void requestsGoToServerAddressAndAMissingTestFileGivesTheDownloadError() throws Exception {
        VendorServer server = VendorServer.start(0, Files.createTempDirectory("tests"), Files.createTempDirectory("updates"));
        try {
            Host.device("scan.code", "001-1001-3@35503532");
            // It is stored with commit(), which writes synchronously, and before Host.launch, so
            // the address is already in place when the boot sends its first request.
            Host.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("serverAddress", server.address()).commit();
            Host.launch();
            Test test = Host.next(Test.class, 20000);
            List<VendorServer.Post> uploads = server.await("receiveUploadData", 1, 10000);
            assertEquals(1, uploads.size());
            assertTrue(uploads.get(0).text(), uploads.get(0).text().contains("\"deviceSerialNumber\":\"TEST-UNIT-01-2025090042\""));

            SharedData.temperatureState = true;   // MainActivity sets it after 300 s of warm-up
            TextView rotary = test.findViewById(R.id.rotaryTemperature);
            assertTrue(Host.runUntil(() -> "37.0°".equals(rotary.getText().toString()), 10000));
            test.findViewById(R.id.test).performClick();
            assertTrue(Host.runUntil(() -> Host.dialogTexts().contains(Language.downloadError), 20000));
            // The test file request must name product 1001, the middle part of the scan code set
            // before launch.
            assertTrue(server.posts("getTestFile").get(0).text().contains("\"productNo\":\"1001\""));
        } finally {
            // It is stopped in finally so that a failed assertion still stops the server.
            server.stop();
        }
    }
}
