/*
 * Runs whole tests on the Test screen, using the device answers set through Host.device and
 * reconfigured through SerialPort.configure. boot copies the project card into a temporary
 * directory for the vendor server, waits for both temperature readouts, and sets the warm-up flag.
 * readCard, start and adult then step through reading the card, starting the test, advancing the
 * countdown and entering the pet. The tests check the results written to result_details and
 * result, the printer output, cancelling, the rate method, a card pulled out mid-read, a project
 * fetched by scan, the clock resuming, and the temperature export.
 */
package com.prinono.biochemical.mainProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;


import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.prinono.biochemical.Host;
import com.prinono.biochemical.R;
import com.prinono.biochemical.mainProgram.history.AdvancedInfo;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import android_serialport_api.SerialPort;
import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class TestScreenTest {
    /** Project 1001: ALB at cup 30 with LED 3, endpoint, k 1.5, calibrated at absorbance 0.5 for 10, 12 and 15 g/L (dog, cat, horse). */
    private static final String CARD = "src/test/resources/project-1001.json";
    private static final String SCAN = "001-1001-3@35503532@D250901";
    /** The same with disk batch D259995, whose scan reply's checksum ends in 55, which the board escapes. */
    private static final String SCAN_ESCAPED = "001-1001-3@35503532@D259995";
    /**
     * Created in boot and stopped after each test; it stays null if boot never ran.
     */
    private VendorServer server;

    @After
    public void end() throws Exception {
        if (server != null) server.stop();
        Host.end();
    }

    /** Boots to the Test screen of a warmed-up device whose uploads go to the vendor-server stand-in. */
    private Test boot(String... device) throws Exception {
        Host.device(device);
        // The card is copied as 1001.json into a fresh temporary directory, and that directory is
        // what the server answers from.
        Path files = Files.createTempDirectory("testfiles");
        Files.copy(Path.of(CARD), files.resolve("1001.json"));
        server = Host.vendorServer(files);
        Host.launch();
        Test test = Host.next(Test.class, 20000);
        SharedData.temperatureState = true;   // MainActivity sets it after 300 s of warm-up
        TextView rotary = test.findViewById(R.id.rotaryTemperature), ambient = test.findViewById(R.id.ambientTemperature);
        // Both readouts must show within 10 s before the test goes on.
        assertTrue(Host.runUntil(() -> "37.0°".equals(rotary.getText().toString()) && "25.0°".equals(ambient.getText().toString()), 10000));
        assertTrue(((TextView) test.findViewById(R.id.textDateTime)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        return test;
    }

    private static void readCard(Test test) {
        test.findViewById(R.id.readIDCard).performClick();
        // The card dialog shows Language.batchNumber followed by ": 1001".
        assertTrue(Host.runUntil(() -> Host.dialogTexts().toString().contains(Language.batchNumber + ": 1001"), 10000));
    }

    /** Presses Test and runs the countdown past 240 s once the blank readings are taken. */
    private Dialog start(Test test) {
        test.findViewById(R.id.test).performClick();
        // Pressing Test opens the pet dialog first; the countdown runs with it open.
        assertTrue(Host.runUntil(() -> dialog(R.id.petSpecies) != null, 15000));
        Dialog info = dialog(R.id.petSpecies);
        // the blank readings come before the turntable moves to 44 to take up the sample
        assertTrue(Host.runUntil(() -> Host.requestsSince(0).contains("1/07 00 00 00 00 00 2C"), 20000));
        // idleFor moves the looper's clock 240 s forward in one step, running every task delayed
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        return info;
    }

    /** Enters owner Ann with a pet of the species (1 dog, 2 cat, 3 horse) in its adult age group, and confirms. */
    private static void adult(Dialog info, int species) {
        ((EditText) info.findViewById(R.id.ownersName)).setText("Ann");
        ((Spinner) info.findViewById(R.id.petSpecies)).setSelection(species);
        // Idling lets the species change be handled before the age group is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) info.findViewById(R.id.petAgeGroup)).setSelection(2);
        info.findViewById(R.id.confirm).performClick();
    }

    private static Dialog dialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is showing and holds the view, so a dismissed
        // dialog or a different one doesn't count.
        return d != null && d.isShowing() && d.findViewById(id) != null ? d : null;
    }

    private static List<String> rows(String sql, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = SharedData.liteDatabase.getReadableDB().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Columns are joined with "|". A null column is appended as the text "null".
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                out.add(row.toString());
            }
        }
        return out;
    }

    @org.junit.Test
    public void sampleTestGivesTheCalibratedResultJudgesItForThePetSavesAndPrintsIt() throws Exception {
        Test test = boot("idcard.file", CARD, "scan.code", SCAN_ESCAPED, "light.30.3", "40000,4000");
        // The usage count file is biochemical.config in the public Documents directory; it is read
        // as JSON below.
        File config = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "biochemical.config");
        Host.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("usageCount", 100).commit();
        test.findViewById(R.id.sampleType).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.Radio4)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals("QC", ((Button) test.findViewById(R.id.sampleType)).getText().toString());
        EditText sampleNumber = test.findViewById(R.id.sampleNumber);
        sampleNumber.setText("S-17");

        readCard(test);
        Dialog info = start(test);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // the countdown ends while the data is processed
        TextView status = info.findViewById(R.id.testStatus);
        assertTrue(Host.runUntil(() -> Language.testSuccess.equals(status.getText().toString()), 20000));
        // Requests are checked from the first one, so this pair may come from any point in the
        // test.
        assertTrue(Host.requestsSince(0).contains("1/07 00 00 00 00 00 22, 3/07 04 01"));   // R2's clean hole 5 opened
        adult(info, 1);
        View results = test.findViewById(R.id.testResultItem);
        assertTrue(Host.runUntil(() -> Host.texts(results).contains("30.0↑"), 5000));   // dog, adult: 20~25
        String sn = ((EditText) test.findViewById(R.id.serialNumber)).getText().toString();
        // The serial number is today's date in yyyyMMdd followed by a two-digit count, 01 for the
        // first test.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()) + "01", sn);
        // A = -log10(4000 / 40000) = 1.0; (1.0 - 0) / (0.5 - 0) x 10, 12, 15 g/L (dog, cat, horse), x k 1.5
        assertEquals(List.of("30|ALB|[30.0,36.0,45.0]|g/L"), rows("SELECT cup, project_name, result, unit FROM result_details WHERE serial_number = ?", sn));
        // Species 1 and age group 2 are the dog and the adult group chosen in adult. The sample id
        // is S-17, taken from the field.
        assertEquals(List.of("1001|D259995|S-17|3|Ann|1|2"), rows("SELECT project_number, reagent_disk_batch_number, sample_id, sample_type, owners_name, pet_species, age_group FROM result WHERE serial_number = ?", sn));
        // The sample number field is cleared after the save.
        assertTrue(Host.runUntil(() -> sampleNumber.getText().length() == 0, 2000));
        assertEquals(1, JSON.parseObject(Files.readString(config.toPath())).getIntValue("usageCount"));
        // Waits for the finished test to post its upload, so the print below follows the save.
        server.await("receiveUploadData", 1, 10000);

        test.findViewById(R.id.printBtn).performClick();
        assertTrue(Host.runUntil(() -> Host.dialogTexts().contains(Language.printSuccess), 5000));
        String printed = new String(SerialPort.printed.toByteArray(), Charset.forName("GB2312"));
        assertTrue(printed, printed.contains("Liver Check") && printed.contains(sn));
        // (?s) lets . match newlines, so this requires one whole line holding exactly the ALB
        // value, range and unit.
        assertTrue(printed, printed.matches("(?s).*\nALB +30\\.0↑ +20\\.0~25\\.0 +g/L\n.*"));
        // with Chinese chosen, the text goes as GB2312 to a printer set to simplified Chinese (1C 38 01)
        Host.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("language", 0).commit();
        // The buffer is reset so the next check sees only the output of the Chinese print.
        SerialPort.printed.reset();
        test.findViewById(R.id.printBtn).performClick();
        assertTrue(Host.runUntil(() -> SerialPort.printed.size() > 0, 5000));
        assertTrue(HexFormat.of().formatHex(SerialPort.printed.toByteArray()).startsWith("1b2b001c261b7b001c3801"));
    }

    @org.junit.Test
    public void cancelSavesTheFinishedItemAndResetsTheMotors() throws Exception {
        // a second item, TP at cup 31, whose 600 s timer is still running when the test is cancelled
        JSONObject card = JSON.parseObject(Files.readString(Path.of(CARD)));
        // clone copies ALB's settings into TP, and then only the name, cup and timer are changed.
        JSONObject tp = card.getJSONArray("tests").getJSONObject(0).clone();
        tp.put("name", "TP");
        tp.put("cup", 31);
        tp.put("timer", 600);
        card.getJSONArray("tests").add(tp);
        File twoItems = File.createTempFile("project-1001-", ".json");
        Files.writeString(twoItems.toPath(), card.toJSONString());
        Test test = boot("idcard.file", twoItems.getPath(), "scan.code", SCAN, "light.30.3", "40000,4000", "light.default", "40000");
        readCard(test);
        Dialog info = start(test);
        adult(info, 3);   // a horse, chosen while TP has no result: TP stays blank
        View results = test.findViewById(R.id.testResultItem);
        // 45.0 is the horse's value from ALB's list.
        assertTrue(Host.runUntil(() -> Host.texts(results).contains("45.0"), 20000));   // horse, adult: 30~50
        String sn = ((EditText) test.findViewById(R.id.serialNumber)).getText().toString();
        test.findViewById(R.id.cancel).performClick();
        assertTrue(Host.dialogTexts().contains(Language.cancelPrompt));
        // sent marks where the cancel's requests start.
        int sent = SerialPort.requests.size();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertTrue(Host.runUntil(() -> test.findViewById(R.id.test).isEnabled(), 15000));
        // TP had no result when the test was cancelled, so its list is [0,0,0]. ALB keeps its
        // three values.
        assertEquals(List.of("30|ALB|[30.0,36.0,45.0]", "31|TP|[0,0,0]"), rows("SELECT cup, project_name, result FROM result_details WHERE serial_number = ? ORDER BY cup", sn));
        // allMotorReset ends with the tip dropped and the pipette homed
        assertTrue(Host.requestsSince(sent).contains("2/07 02 01, 2/07 05 00, 2/07 02 FF, 2/07 05 FF, 2/07 01 FF"));
        // The cancel clears the reagent disk field.
        assertEquals("", ((EditText) test.findViewById(R.id.reagentDisk)).getText().toString());
        assertTrue(Host.runUntil(() -> server.posts("receiveUploadData").stream().anyMatch(p -> p.text().contains("TestInformation") && p.text().contains(sn)), 10000));
        // the horse's record opens in AdvancedInfo, TP blank as the Test screen showed it
        History history = HistoryTest.history(test);
        HistoryTest.check(history, 0);
        history.findViewById(R.id.seniorBtn).performClick();
        View shown = Host.next(AdvancedInfo.class, 5000).findViewById(R.id.testResultItem);
        assertTrue(Host.runUntil(() -> Host.texts(shown).containsAll(List.of("ALB", "45.0", "TP")), 5000));
    }

    @org.junit.Test
    public void rateItemGivesTheChangeOfAbsorbanceOverTime() throws Exception {
        // ALB by the rate method, read every second from 1 s to 3 s; its absorbance stays at 1.0
        JSONObject card = JSON.parseObject(Files.readString(Path.of(CARD)));
        JSONObject alb = card.getJSONArray("tests").getJSONObject(0);
        alb.put("algorithm", 2);
        File rate = File.createTempFile("project-1001-", ".json");
        Files.writeString(rate.toPath(), card.toJSONString());
        Test test = boot("idcard.file", rate.getPath(), "scan.code", SCAN, "light.30.3", "40000,4000");
        readCard(test);
        adult(start(test), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        String sn = ((EditText) test.findViewById(R.id.serialNumber)).getText().toString();
        // The detail rows appear after the countdown, so the test waits for one to exist before
        // reading.
        assertTrue(Host.runUntil(() -> !rows("SELECT id FROM result_details").isEmpty(), 20000));
        // no change: no activity (0, kept as -0.01), not the 30 g/L that the mean absorbance would give
        assertEquals(List.of("30|ALB|[-0.01,-0.01,-0.01]"), rows("SELECT cup, project_name, result FROM result_details WHERE serial_number = ?", sn));
    }

    @org.junit.Test
    public void cardPulledOutWhileReadReadsWholeWhenReadAgain() throws Exception {
        // a card of two 1024-byte blocks
        String json = Files.readString(Path.of(CARD));
        File big = File.createTempFile("project-1001-", ".json");
        // 1200 spaces after the opening brace keep the JSON valid while making it longer than one
        // 1024-byte block.
        Files.writeString(big.toPath(), "{" + " ".repeat(1200) + json.substring(1));
        Test test = boot("idcard.file", big.getPath());
        Properties device = new Properties();
        device.setProperty("temp.rotary", "37.00");
        device.setProperty("temp.ambient", "25.00");
        test.findViewById(R.id.readIDCard).performClick();
        // The card file is left out after the click, so the read finds it gone after the first
        // block.
        SerialPort.configure(device);   // pulled out once the first block is read
        assertTrue(Host.runUntil(() -> Host.dialogTexts().contains(Language.unpluggedCard), 10000));
        assertTrue(Host.runUntil(() -> test.findViewById(R.id.readIDCard).isEnabled(), 5000));
        // Restoring the same file lets a fresh read get the whole card.
        device.setProperty("idcard.file", big.getPath());
        SerialPort.configure(device);
        readCard(test);
    }

    @org.junit.Test
    public void clockRunsAgainWhenTheScreenIsShownAgain() throws Exception {
        Test test = boot();
        test.findViewById(R.id.menu).performClick();
        Menu menu = Host.next(Menu.class, 5000);
        Host.leave(test);   // under the menu
        // Test's own threads, found by their enclosing class, must end while the menu covers it.
        assertTrue(Host.runUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getEnclosingClass() == Test.class), 5000));
        Host.back(test);   // the menu's back key
        TextView time = test.findViewById(R.id.textDateTime);
        String shown = time.getText().toString();
        // sent is taken after the return, so the poll found below belongs to the shown screen.
        int sent = SerialPort.requests.size();
        assertTrue(Host.runUntil(() -> !time.getText().toString().equals(shown), 3000));
        // the temperature polls go on
        assertTrue(Host.runUntil(() -> SerialPort.requests.stream().skip(sent).anyMatch(r -> r.toString().equals("0/01 01 00")), 8000));
    }

    @org.junit.Test
    public void downloadedProjectWithAFailedReadingStillEndsAndSavesNoValue() throws Exception {
        Test test = boot("scan.code", SCAN, "light.30.3", "0");   // no light: no absorbance
        adult(start(test), 1);   // the project is not on the device: the scan fetches it (GetHexFile)
        // currentProject becomes 1001, which shows the project fetched by scan was taken up.
        assertEquals("1001", Host.app().getSharedPreferences("config", Context.MODE_PRIVATE).getString("currentProject", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        String sn = ((EditText) test.findViewById(R.id.serialNumber)).getText().toString();
        assertTrue(Host.runUntil(() -> !rows("SELECT id FROM result_details").isEmpty(), 20000));
        // With no light there is no absorbance, and the failed reading is saved as [0,0,0].
        assertEquals(List.of("30|ALB|[0,0,0]"), rows("SELECT cup, project_name, result FROM result_details WHERE serial_number = ?", sn));
    }

    @org.junit.Test
    public void exportWritesTheTemperatureLogToTheUsbDrive() throws Exception {
        Test test = boot();
        File usb = Host.usbDrive();
        test.findViewById(R.id.export).performClick();
        File[] csv = new File[1];
        // A lambda can't assign to a local variable, so the file it finds is kept in csv[0]. The
        // wait ends once the single file exists and is not empty.
        assertTrue(Host.runUntil(() -> usb.listFiles().length == 1 && (csv[0] = usb.listFiles()[0]).length() > 0, 5000));
        // The file is named by the export time as yyyy-MM-dd_HH-mm-ss.csv.
        assertTrue(csv[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.csv"));
        assertTrue(Files.readString(csv[0].toPath(), Charset.forName("GBK")).contains("\n25.0,37.0\n"));   // ambient, rotary
    }
}
