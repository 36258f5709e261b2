/*
 * Runs the project calibration screen end to end under Robolectric, with device settings that fix
 * the temperatures, light readings, card and scan code the device reports. screen and open boot
 * the app and reach the calibration tab, run presses a start button and moves the main looper past
 * the countdown, and calibrator waits until project 1001's active calibrator has a given id. The
 * checks then read the saved calibrator details, and in one test a later sample test whose result
 * must use them. page and tab are package-visible so that CalibrationRecordTest reuses them. end
 * stops the server and ends Host after each test.
 */
package com.prinono.biochemical.mainProgram.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.sdksandbox.flags.CustomFeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.prinono.biochemical.Host;
import com.prinono.biochemical.R;
import com.prinono.biochemical.entity.CalibratorDetails;
import com.prinono.biochemical.entity.ResultDetails;
import com.prinono.biochemical.mainProgram.CalibrationPage;
import com.prinono.biochemical.mainProgram.Menu;
import com.prinono.biochemical.mainProgram.Test;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.StringUtil;
import com.prinono.biochemical.utils.databaseUtils.DatabaseUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import android_serialport_api.SerialPort;
import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    /** Project 1001: ALB at cup 30 with LED 3, endpoint, k 1.5, card calibration 0.5 for 10, 12 and 15 g/L. */
    private static final String CARD = "src/test/resources/project-1001.json";
    private VendorServer server;
    private CalibrationPage page;

    @After
    public void end() throws Exception {
        // server stays null if booting fails before it is set, so the check keeps the teardown
        // from hiding that failure.
        if (server != null) server.stop();
        Host.end();
    }

    /** Boots, opens Calibration from Test's menu, and waits until the disk's temperature is shown as given. */
    private ProjectCalibration screen(String shown, String... device) throws Exception {
        Host.device(device);
        server = Host.vendorServer(Path.of("src/test/resources"));
        page = page();
        ProjectCalibration pc = tab(page, ProjectCalibration.class);
        TextView rotary = pc.findViewById(R.id.rotaryTemperature);
        // Waiting for the shown temperature means the first reading has arrived before any button
        // is pressed; the refusal test relies on its 35.2° being in place.
        assertTrue(Host.runUntil(() -> shown.equals(rotary.getText().toString()), 10000));
        return pc;
    }

    /** The calibration screen at 37.0°, with the ID card read. */
    private ProjectCalibration open(String... device) throws Exception {
        ProjectCalibration pc = screen("37.0°", device);
        pc.findViewById(R.id.readIDCard).performClick();
        // The card read counts as done only once a dialog shows the card's batch number 1001.
        assertTrue(Host.runUntil(() -> Host.dialogTexts().toString().contains(Language.batchNumber + ": 1001"), 10000));
        return pc;
    }

    /** Boots, and opens Calibration from Test's menu. */
    static CalibrationPage page() {
        Host.launch();
        // Booting is given 20000 ms, while later screens are given 5000 ms.
        Test test = Host.next(Test.class, 20000);
        test.findViewById(R.id.menu).performClick();
        Host.next(Menu.class, 5000).findViewById(R.id.projectCalibration).performClick();
        CalibrationPage page = Host.next(CalibrationPage.class, 5000);
        Host.leave(test);
        return page;
    }

    /** Starts the current tab's activity into the tab content as TabHost does on a device; Robolectric's TabHost only records tabs. */
    static <T extends Activity> T tab(CalibrationPage page, Class<T> type) {
        // without this flag SDK 35 asks Robolectric's missing system context whether the child activity is sandboxed
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", new CustomFeatureFlags((name, flag) -> false));
        TabHost host = page.findViewById(R.id.tabHostSet);
        TabHost.TabSpec spec = shadowOf(host).getCurrentTabSpec();
        // The child activity is started under the spec's tag, and the content intent comes from
        // Robolectric's shadow of the spec.
        View content = page.getLocalActivityManager().startActivity(spec.getTag(), shadowOf(spec).getContentAsIntent()).getDecorView();
        // Old content is removed first so that only the current tab's view is attached; the
        // records-and-back test asserts that this path hands back the same ProjectCalibration
        // instance.
        host.getTabContentView().removeAllViews();
        host.getTabContentView().addView(content);
        // Idling runs the child's posted startup work before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return type.cast(page.getLocalActivityManager().getActivity(spec.getTag()));
    }

    /** Presses the button (Calibration or Test), waits for cup 30's blank reading, and runs the countdown past 240 s. */
    private static void run(View button) {
        // The request count is taken before the click, so only requests sent after it are
        // searched.
        int sent = SerialPort.requests.size();
        button.performClick();
        assertTrue(Host.runUntil(() -> Host.requestsSince(sent).contains("4/05 00 03, 1/07"), 20000));
        // The looper is advanced 240 simulated seconds instead of waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
    }

    /** The details of the calibrator a sample test of project 1001 uses, once it is the given one. */
    private static List<CalibratorDetails> calibrator(int id) {
        // The card's own record is id 1, so a finished run shows up as a new active calibrator
        // with id 2; the detail query waits until that id is in place.
        assertTrue(Host.runUntil(() -> DatabaseUtils.queryCalibratorByProjectNumber(SharedData.liteDatabase.getReadableDB(), "1001", "0").getId() == id, 20000));
        return DatabaseUtils.queryCalibratorDetailsByCalibratorId(SharedData.liteDatabase.getReadableDB(), String.valueOf(id));
    }

    @org.junit.Test
    public void calibrationSavesTheMeasuredValueWhichTheNextSampleTestUses() throws Exception {
        // A = -log10(22494 / 40000) = 0.25 in calibration, then 1.0 in the sample test
        ProjectCalibration pc = open("idcard.file", CARD, "scan.code", "001-1001-3@35503532@D250901", "light.30.3", "40000,22494,40000,4000");
        // The page clock must show hours, minutes and seconds.
        assertTrue(((TextView) page.findViewById(R.id.textDateTime)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        run(pc.findViewById(R.id.calibration));
        page.findViewById(R.id.calibrationRecord).performClick();   // no switching while it runs
        // The tab index stays 0 because the switch is refused while the run is active.
        assertEquals(0, ((TabHost) page.findViewById(R.id.tabHostSet)).getCurrentTab());
        CalibratorDetails alb = calibrator(2).get(0);
        // Only the measured points change: the leading 0 stays, each card 0.5 becomes the measured
        // 0.25, and the blank and concentration arrays keep the card's values.
        assertEquals("[0.0,0.25,0.25,0.25]|[0,0,0,0]|[0,10,12,15]|[0.25]|40000.0", alb.getCalibrationValue() + "|" + alb.getBlankValue() + "|"
                + alb.getCalibrationConcentration() + "|" + alb.getCalibrationMainWavelengthAbsorbance() + "|" + alb.getSampleBlankMainLightIntensity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // the countdown ends
        // The calibration button is enabled again only after the countdown finishes.
        assertTrue(Host.runUntil(() -> pc.findViewById(R.id.calibration).isEnabled(), 20000));
        assertTrue(Host.texts(pc.findViewById(R.id.calibrationResultItem)).contains("0.25"));
        // a tap on the result row while a cup's colour redraws the list keeps the row selected
        RecyclerView results = pc.findViewById(R.id.calibrationResultItem);
        results.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The handler message is dispatched synchronously between the two taps, so the list redraw
        // lands after the first tap and before the second.
        pc.handler.dispatchMessage(pc.handler.obtainMessage(263, 30, Color.GREEN));
        results.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // #A8A8A8 is the background the selected result row must have after both taps.
        assertEquals(Color.parseColor("#A8A8A8"), ((ColorDrawable) results.getChildAt(0).getBackground()).getColor());
        // the records tab and back: the same calibration screen with its results
        page.findViewById(R.id.calibrationRecord).performClick();
        tab(page, CalibrationRecord.class);
        page.findViewById(R.id.projectCalibration).performClick();
        assertSame(pc, tab(page, ProjectCalibration.class));

        page.findViewById(R.id.menu).performClick();
        Host.next(Menu.class, 5000).findViewById(R.id.testBtn).performClick();
        Test test = Host.next(Test.class, 5000);
        Host.leave(page);
        SharedData.temperatureState = true;   // MainActivity sets it after 300 s of warm-up
        TextView rotary = test.findViewById(R.id.rotaryTemperature);
        assertTrue(Host.runUntil(() -> "37.0°".equals(rotary.getText().toString()), 10000));
        run(test.findViewById(R.id.test));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // reduce keeps the last of the shown dialogs that have a pet species field, which is the
        // newest result dialog.
        Dialog info = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.petSpecies) != null).reduce((a, b) -> b).get();
        TextView status = info.findViewById(R.id.testStatus);
        assertTrue(Host.runUntil(() -> Language.testSuccess.equals(status.getText().toString()), 20000));
        ((Spinner) info.findViewById(R.id.petSpecies)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) info.findViewById(R.id.petAgeGroup)).setSelection(2);
        // The result is confirmed only after a species and an age group are chosen.
        info.findViewById(R.id.confirm).performClick();
        // The serial number shown on Test is the key for finding the saved result rows.
        String sn = ((EditText) test.findViewById(R.id.serialNumber)).getText().toString();
        List<ResultDetails> saved = new ArrayList<>();
        // addAll returns true only when it added rows, so the wait ends on the first query that
        // finds results.
        assertTrue(Host.runUntil(() -> saved.addAll(DatabaseUtils.queryTestResultDetailsBySerialNumber(SharedData.liteDatabase.getReadableDB(), sn)), 5000));
        // (1.0 - 0) / (0.25 - 0) x 10, 12, 15 g/L x k 1.5
        assertEquals("[60.0,72.0,90.0]", saved.get(0).getResult());
    }

    @org.junit.Test
    public void aDiskBelowTemperatureIsRefusedWithItsPrompt() throws Exception {
        // A rotary reading of 35.20 is shown as 35.2° and is below the required temperature.
        ProjectCalibration pc = screen("35.2°", "temp.rotary", "35.20");
        int sent = SerialPort.requests.size();
        pc.findViewById(R.id.calibration).performClick();
        assertTrue(Host.runUntil(() -> Host.dialogTexts().contains(Language.temperatureIsNotEnough), 10000));
        // The refusal happens before anything is sent, so the request list stays empty.
        assertEquals("[]", Host.requestsSince(sent));

        // to the menu while the disk warms, and back: the clock and the temperature go on
        page.findViewById(R.id.menu).performClick();
        Host.next(Menu.class, 5000);
        Host.leave(page);
        // The condition never holds, so this only waits 1500 ms; its result is ignored.
        Host.runUntil(() -> false, 1500);   // the clocks' last second
        TextView clock = page.findViewById(R.id.textDateTime);
        String left = clock.getText().toString();
        Properties warm = new Properties();
        warm.setProperty("temp.rotary", "37.00");
        // The reported temperature changes while the page is in the background, so the new value
        // can only appear if readings keep arriving.
        SerialPort.configure(warm);
        Host.back(page);
        TextView rotary = pc.findViewById(R.id.rotaryTemperature);
        // Both the clock text changing and the new 37.0° reading prove that updates resumed after
        // the return.
        assertTrue(Host.runUntil(() -> !left.equals(clock.getText().toString()) && "37.0°".equals(rotary.getText().toString()), 10000));
    }

    @org.junit.Test
    public void aCardThatCannotBeSavedShowsOnlyTheFailure() throws Exception {
        Path card = Files.createTempFile("card", ".json");
        // The card's only test has no reference ranges, which makes the save fail.
        Files.writeString(card, "{\"sn\": \"1003\", \"name\": \"Kidney Check\", \"tests\": [{\"name\": \"CRE\", \"algorithm\": 0, \"gatherSpe\": 1}], \"calcs\": []}");
        ProjectCalibration pc = screen("37.0°", "idcard.file", card.toString());   // the test has no reference ranges
        pc.findViewById(R.id.readIDCard).performClick();
        assertTrue(Host.runUntil(() -> Host.dialogTexts().contains(Language.readFail), 10000));
        // The read button is enabled again, so the card can be read once more.
        assertTrue(pc.findViewById(R.id.readIDCard).isEnabled());
    }

    @org.junit.Test
    public void cancelThenABlankRunSavesOnlyItsOwnRow() throws Exception {
        // area 0x10 = 16, stored by the device as hex text
        String scan = "001-1001-16@" + StringUtil.registrationCodeEncryption("001", "1001", 16) + "@D250901";
        // Here cup 30 gives three readings, which are enough for the one blank run.
        ProjectCalibration pc = open("device.areaCode", "0010", "idcard.file", CARD, "scan.code", scan, "light.30.3", "40000,40000,4000");
        // Blank mode is chosen before the runs, so the finished run records blank values instead
        // of calibration values.
        pc.findViewById(R.id.blank).performClick();
        View calibration = pc.findViewById(R.id.calibration);
        pc.findViewById(R.id.cancel).performClick();   // before any run
        // Cancelling before any run must close every dialog.
        assertTrue(Host.runUntil(() -> Host.dialogTexts().isEmpty(), 10000));
        int sent = SerialPort.requests.size();
        calibration.performClick();
        // The second cancel comes only once the run has begun sending requests.
        assertTrue(Host.runUntil(() -> Host.requestsSince(sent).contains("4/05 00 03, 1/07"), 20000));
        pc.findViewById(R.id.cancel).performClick();
        // After a cancel during the run, the dialogs close and the calibration button is enabled
        // again.
        assertTrue(Host.runUntil(() -> Host.dialogTexts().isEmpty() && calibration.isEnabled(), 15000));

        run(calibration);
        List<CalibratorDetails> details = calibrator(2);
        // The cancelled run saved nothing, so the new calibrator holds a single detail row, the
        // one from the finished blank run.
        assertEquals(1, details.size());
        // A = -log10(4000 / 40000) = 1.0 is the blank now; the card's calibration stays
        assertEquals("[0,0.5,0.5,0.5]|[0.0,1.0,1.0,1.0]", details.get(0).getCalibrationValue() + "|" + details.get(0).getBlankValue());
    }
}
