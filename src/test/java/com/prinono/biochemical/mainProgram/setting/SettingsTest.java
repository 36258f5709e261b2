/*
 * Exercises the system settings screens end to end. Each test prepares a device through Host,
 * points the program at a VendorServer shared by the whole class, and opens SystemSettingPage on
 * one tab through open() and show(). Tests act through dialogs: check picks a radio item and
 * clickDialog presses a button in the latest dialog. They then inspect the config preferences,
 * files, the posts the server received, serial requests, toasts or started intents. The server
 * starts once per class with an updates folder that a test may fill; Host.end runs after each
 * test.
 */
package com.prinono.biochemical.mainProgram.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.prinono.biochemical.Host;
import com.prinono.biochemical.MainActivity;
import com.prinono.biochemical.R;
import com.prinono.biochemical.mainProgram.Menu;
import com.prinono.biochemical.mainProgram.SystemSettingPage;
import com.prinono.biochemical.mainProgram.Test;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.file.FileUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Arrays;
import java.util.Random;

import android_serialport_api.SerialPort;
import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Ends the booted program after each test, while the class-wide server keeps running.
     */
    @After
    public void end() throws Exception {
        Host.end();
    }

    /**
     * Shared by every test. Port 0 lets the system choose a free port, which is read back through
     * address().
     */
    private static VendorServer server;
    /**
     * The folder the server offers updates from. onlineUpdateReplacesOnlyTheOldPackage puts an apk
     * there and deletes it in finally, so the other tests see none.
     */
    private static Path updates;

    @BeforeClass
    public static void startServer() throws Exception {
        // The first folder holds the test files (empty here), the second holds the updates.
        updates = Files.createTempDirectory("updates");
        server = VendorServer.start(0, Files.createTempDirectory("tests"), updates);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static SharedPreferences config() {
        return Host.app().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Boots, then Test's menu, Menu's system button, and the page's side button for the tab. */
    private static <T extends Activity> T open(int sideButton, Class<T> tab) {
        // Written before launch, so the program finds the server address when it boots.
        config().edit().putString("serverAddress", server.address()).commit();
        // Starting a tab's activity checks this flag's SDK sandbox, which Robolectric cannot answer.
        ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", new com.android.sdksandbox.flags.CustomFeatureFlags((flag, get) -> false));
        Host.launch();
        Host.next(Test.class, 20000).findViewById(R.id.menu).performClick();
        Host.next(Menu.class, 5000).findViewById(R.id.systemBtn).performClick();
        // The cast throws if the side button opened a different tab's activity.
        return tab.cast(show(Host.next(SystemSettingPage.class, 5000), sideButton));
    }

    /** Clicks the page's side button for a tab and returns the tab's activity. */
    private static Activity show(SystemSettingPage page, int sideButton) {
        page.findViewById(sideButton).performClick();
        // Robolectric's TabHost does not start a tab's content: start its intent as TabHost does.
        TabHost.TabSpec spec = shadowOf(SystemSettingPage.mTabHost).getCurrentTabSpec();
        // The content is not attached to the TabHost here; tests reach views through the returned
        // activity. Starting an existing tag again with the same intent returns the running
        // activity, which switchingTabsKeepsWhatWasTyped checks with assertSame.
        page.getLocalActivityManager().startActivity(spec.getTag(), shadowOf(spec).getContentAsIntent());
        return page.getLocalActivityManager().getActivity(spec.getTag());
    }

    /**
     * Checks the radio button at the given child index in the latest dialog's group. That child
     * has to be a RadioButton.
     */
    private static void check(int child) {
        ((RadioButton) ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radioGroupId)).getChildAt(child)).setChecked(true);
    }

    private static void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @org.junit.Test
    public void firmwareFromTheUsbDriveReachesTheBoardIntact() throws Exception {
        Host.device();
        File folder = new File(Host.usbDrive(), "FIA_update/device1");
        folder.mkdirs();
        // Fixed seeds make the firmware contents repeatable, so any byte dropped or changed on the
        // way to the board makes the check fail.
        byte[] arm = new byte[2500], boot = new byte[1100];
        new Random(1).nextBytes(arm);
        new Random(2).nextBytes(boot);
        Files.write(new File(folder, "LPC1756.bin").toPath(), arm);
        Files.write(new File(folder, "LPC1756_BOOT.bin").toPath(), boot);
        SystemSetting setting = open(R.id.systemSettings, SystemSetting.class);
        setting.findViewById(R.id.detectionBoardUpgrade).performClick();
        check(1);
        clickDialog(R.id.confirm);
        // The upgrade runs in the background, so the test polls up to 30 s for the success text.
        assertTrue(Host.runUntil(() -> Host.dialogTexts().contains(Language.deviceUpgradeSuccess), 30000));
        // The stand-in answers each closing packet with success only if length and MD5 match the bytes received.
        assertEquals(2, SerialPort.requests.stream().filter(r -> r.drive() == 1 && r.ctrl() == 0x0A && r.at(6) == 0xFF).count());
    }

    @org.junit.Test
    @Config(qualifiers = "zh")
    public void chosenLanguageShowsFromTheNextStart() {
        Host.device();
        SystemSetting setting = open(R.id.systemSettings, SystemSetting.class);
        // Under the zh qualifier the settings show Chinese, so the label 语言 is present.
        assertTrue(Host.texts(setting.getWindow().getDecorView()).contains("语言"));
        setting.findViewById(R.id.languageBtn).performClick();
        assertTrue(Host.dialogTexts().containsAll(Arrays.asList("中文", "English", "Deutsch")));
        // The second choice is English, as the next start shows.
        check(1);
        clickDialog(R.id.confirm);
        setting.findViewById(R.id.confirm).performClick();

        // A second Host.device and launch model a restart within the test. The English texts prove
        // that the choice was stored and read at boot.
        Host.device();
        Host.launch();
        Test test = Host.next(Test.class, 20000);
        assertTrue(Host.texts(test.getWindow().getDecorView()).contains("Menu"));
        // The Language fields are loaded again at start, so testSuccess now holds the English
        // text.
        assertEquals("Test complete", Language.testSuccess);
    }

    @org.junit.Test
    public void lisSaveRefusesABadIpAndStoresAGoodOne() {
        Host.device();
        LISSetting lis = open(R.id.lisSetting, LISSetting.class);
        EditText remoteIp = lis.findViewById(R.id.remoteIp);
        // An octet above 255 has to be refused with the illegalIP dialog, and nothing may be
        // written to config.
        remoteIp.setText("192.168.1.256");
        lis.findViewById(R.id.save).performClick();
        assertTrue(Host.dialogTexts().contains(Language.illegalIP));
        assertFalse(config().contains("remoteIp"));
        // Dismisses the error dialog before the second try.
        clickDialog(R.id.confirm);
        remoteIp.setText("127.0.0.1");
        lis.findViewById(R.id.save).performClick();
        assertEquals("127.0.0.1", config().getString("remoteIp", null));
    }

    @org.junit.Test
    public void switchingTabsKeepsWhatWasTyped() {
        Host.device();
        LISSetting lis = open(R.id.lisSetting, LISSetting.class);
        ((EditText) lis.findViewById(R.id.remoteIp)).setText("10.0.0.9");
        // The tab host's context is the page itself, which show() needs in order to switch tabs.
        SystemSettingPage page = (SystemSettingPage) SystemSettingPage.mTabHost.getContext();
        show(page, R.id.systemSettings);
        // Coming back to the LIS tab must return the same instance, so the text typed into it is
        // never lost to a new activity.
        assertSame(lis, show(page, R.id.lisSetting));
        assertEquals("10.0.0.9", ((EditText) lis.findViewById(R.id.remoteIp)).getText().toString());
    }

    @org.junit.Test
    public void clockRunsAgainWhenThePageComesBack() {
        Host.device();
        open(R.id.institution, AboutInstitutions.class);
        SystemSettingPage page = (SystemSettingPage) SystemSettingPage.mTabHost.getContext();
        Host.leave(page);
        Host.runUntil(() -> false, 1500);   // a while in the background
        Host.back(page);
        TextView clock = page.findViewById(R.id.textDateTime);
        String shown = clock.getText().toString();
        assertTrue(Host.runUntil(() -> !clock.getText().toString().equals(shown), 3000));
    }

    @org.junit.Test
    public void connectingFromAnotherNetworkWaitsPastItsDisconnect() {
        Host.device();
        // Wi-Fi scan results require the fine location permission.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifiManager = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        ScanResult lab = new ScanResult();
        lab.SSID = "Lab";
        lab.capabilities = "[ESS]";
        lab.level = -50;
        // One open network (ESS only, no security flags), so clicking it starts connecting without
        // asking for a password.
        shadowOf(wifiManager).setScanResults(Arrays.asList(lab));
        WifiSetting setting = open(R.id.wifiSettings, WifiSetting.class);
        ListView list = setting.findViewById(R.id.wifiItem);
        // Building the row view for position 0 and calling performItemClick fires the list's item
        // listener as a tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(Host.runUntil(() -> Host.dialogTexts().contains("正在连接 Lab..."), 5000));
        Dialog connecting = ShadowDialog.getLatestDialog();
        // The connection leaves the network it was on first.
        Host.app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED));
        // A DISCONNECTED state arriving right after the connect belongs to the earlier network, so
        // the dialog has to stay up for the full second.
        assertFalse(Host.runUntil(() -> !connecting.isShowing(), 1000));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Lab");
        shadowOf(wifiManager).setConnectionInfo(info);
        // The dialog closes only after the connection info names Lab and the state reaches
        // COMPLETED.
        Host.app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        assertTrue(Host.runUntil(() -> !connecting.isShowing(), 5000));
        // The toast names the network that was joined.
        assertEquals(Language.connectionSuccess + ": Lab", ShadowToast.getTextOfLatestToast());
    }

    @org.junit.Test
    public void onlineUpdateReplacesOnlyTheOldPackage() throws Exception {
        Host.device();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Downloads holds an old package named Biochemical.apk and an unrelated file, and the
        // server offers 99.0.apk, which leads the program to ask whether to upgrade.
        File old = new File(downloads, "Biochemical.apk"), photo = new File(downloads, "photo.jpg");
        Files.write(old.toPath(), new byte[]{1});
        Files.write(photo.toPath(), new byte[]{2});
        Files.write(updates.resolve("99.0.apk"), new byte[]{1});
        try {
            AboutInstitutions about = open(R.id.institution, AboutInstitutions.class);
            about.findViewById(R.id.onlineUpdate).performClick();
            assertTrue(Host.runUntil(() -> Host.dialogTexts().contains(Language.whetherUpgrade), 10000));
            clickDialog(R.id.confirm);
            // Confirming deletes only the old package and leaves other files in Downloads alone.
            assertFalse(old.exists());
            assertTrue(photo.exists());
        } finally {
            // Removed in finally, so later tests in the class find no update on the shared server.
            Files.delete(updates.resolve("99.0.apk"));
        }
    }

    @org.junit.Test
    public void registrationStoresTheInstitutionAndUploadsTheDeviceData() throws Exception {
        // Sets the device property device.areaCode to 0005. Registration has to copy it into
        // config as areaCode.
        Host.device("device.areaCode", "0005");
        AboutInstitutions about = open(R.id.institution, AboutInstitutions.class);
        about.findViewById(R.id.register).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.institutionName)).setText("Northside Animal Hospital");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.institutionAddress)).setText("7 Mill Lane");
        clickDialog(R.id.confirm);
        // Registration completes in the background, so the stored name is polled. The upload must
        // then reach the server's receiveUploadData with the name in its body within 20 s.
        assertTrue(Host.runUntil(() -> "Northside Animal Hospital".equals(config().getString("institutionName", null)), 5000));
        assertEquals("7 Mill Lane", config().getString("institutionAddress", null));
        assertTrue(Host.runUntil(() -> server.posts("receiveUploadData").stream().anyMatch(post -> post.text().contains("Northside Animal Hospital")), 20000));
        assertEquals("0005", config().getString("areaCode", null));
    }

    @org.junit.Test
    public void logFolderIsZippedAndUploaded() throws Exception {
        Host.device();
        SystemSetting setting = open(R.id.systemSettings, SystemSetting.class);
        // A day folder under LOGS_PATH with one log file. The upload is expected to hold it as a
        // zip named after the folder.
        File day = new File(FileUtils.LOGS_PATH, "2025-09-01");
        day.mkdirs();
        Files.write(new File(day, "run.log").toPath(), "self-check ok".getBytes());
        setting.findViewById(R.id.uploadLog).performClick();
        check(0);
        clickDialog(R.id.confirm);
        // await blocks until one post to uploadLog arrives or 10 s pass. The multipart parts are
        // then searched for the zip by file name.
        VendorServer.Post post = server.await("uploadLog", 1, 10000).get(0);
        assertTrue(post.parts.stream().anyMatch(part -> "2025-09-01.zip".equals(part.fileName)));
        // The toast follows the server's reply, so it is polled.
        assertTrue(Host.runUntil(() -> Language.uploadSuccess.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @org.junit.Test
    public void factoryResetClearsDataAndRestarts() throws Exception {
        Host.device();
        SystemSetting setting = open(R.id.systemSettings, SystemSetting.class);
        setting.findViewById(R.id.cleanData).performClick();
        // An array, so the anonymous SecurityManager can record the exit code. A value of -1 means
        // exit was never called.
        int[] status = {-1};
        SecurityManager before = System.getSecurityManager();
        // The manager turns System.exit into a SecurityException so the test JVM keeps running.
        // Its empty checkPermission allows everything else, including putting the old manager
        // back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            // The exception thrown from exit leaves the click here and is expected.
            clickDialog(R.id.confirm);
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally, so later tests run without the interceptor.
            System.setSecurityManager(before);
        }
        // The program exited with status 0 after clearing its data.
        assertEquals(0, status[0]);
        assertFalse(setting.getDatabasePath("BIOCHEMICAL.db").exists());
        // What the next start reads.
        assertFalse(new String(Files.readAllBytes(new File(setting.getDataDir(), "shared_prefs/config.xml").toPath())).contains("serverAddress"));
        // Before exiting, the program started MainActivity again.
        Intent restart = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
