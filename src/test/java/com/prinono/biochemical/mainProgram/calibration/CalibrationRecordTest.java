/*
 * Drives the calibration records tab under Robolectric: each test boots the app with the given
 * device settings, opens the calibration page and switches to the records tab. It then acts on the
 * tab's list and checks the row count, the page indicator and the database rows behind them. open
 * must run before records, because records uses the page field that open sets. end runs after
 * every test so that the next one starts from a fresh Host. The list helpers go through the
 * ListView adapter, where position 0 is the header view and its first child is the select-all
 * check box.
 */
package com.prinono.biochemical.mainProgram.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prinono.biochemical.Host;
import com.prinono.biochemical.R;
import com.prinono.biochemical.mainProgram.CalibrationPage;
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
import java.util.ArrayList;
import java.util.List;

import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class CalibrationRecordTest {
    private VendorServer server;
    private CalibrationPage page;

    @After
    public void end() throws Exception {
        // server stays null when a test fails before Host.vendorServer returns, so the check keeps
        // end from throwing over the real failure.
        if (server != null) server.stop();
        Host.end();
    }

    /** Boots with the vendor-server stand-in and opens Calibration from Test's menu. */
    private ProjectCalibration open(String... device) throws Exception {
        // The varargs are key and value pairs handed to Host.device, which choose what the device
        // reports, such as the ID card file to read.
        Host.device(device);
        server = Host.vendorServer(Path.of("src/test/resources"));
        page = CalibrationTest.page();
        return CalibrationTest.tab(page, ProjectCalibration.class);
    }

    /** Switches to the records tab. */
    private CalibrationRecord records() {
        page.findViewById(R.id.calibrationRecord).performClick();
        return CalibrationTest.tab(page, CalibrationRecord.class);
    }

    /** Clicks the list header's check box, which selects every row of the query. */
    private static void selectAll(CalibrationRecord cr) {
        ListView list = cr.findViewById(R.id.listView);
        ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0).performClick();
    }

    private static int rowsShown(CalibrationRecord cr) {
        ListView list = cr.findViewById(R.id.listView);
        // getCount includes the header view, so subtracting the header count leaves data rows
        // only; with one header and one record, 2 minus 1 gives 1.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    private static void click(CalibrationRecord cr, int button, String prompt) {
        cr.findViewById(button).performClick();
        // The click's result is only checked through its dialog: the test fails unless a dialog
        // with exactly this prompt text appears within 10000 ms.
        assertTrue(Host.runUntil(() -> Host.dialogTexts().contains(prompt), 10000));
    }

    private static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        // Only columns 0 to 2 are read, so a query must select at least three; a null column turns
        // into the text "null" through the concatenation.
        try (Cursor c = SharedData.liteDatabase.getReadableDB().rawQuery(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        }
        return out;
    }

    @org.junit.Test
    public void exportedRecordImportsWithTheSameValues() throws Exception {
        File usb = Host.usbDrive();
        ProjectCalibration pc = open("idcard.file", "src/test/resources/project-1001.json");
        pc.findViewById(R.id.readIDCard).performClick();
        assertTrue(Host.runUntil(() -> Host.dialogTexts().toString().contains(Language.batchNumber + ": 1001"), 10000));
        CalibrationRecord cr = records();
        // Reading the card creates the one record shown before anything is exported.
        assertEquals(1, rowsShown(cr));
        selectAll(cr);
        click(cr, R.id.exportBtn, Language.exportSuccess);
        // The export file is named from the card's batch number and project name, under a
        // calibration folder on the drive.
        assertTrue(new File(usb, "calibration/1001-Liver Check.csv").exists());
        click(cr, R.id.importBtn, Language.importCalibrationSuccess);
        // Importing the exported file adds a second record instead of replacing the first, so the
        // count goes from 1 to 2.
        assertEquals(2, rowsShown(cr));
        String card = "[0,0.5,0.5,0.5]|[0,0,0,0]|[0,10,12,15]";
        // Both detail rows must carry the card's arrays unchanged, so the export and import round
        // trip loses no value.
        assertEquals(List.of(card, card), rows("SELECT calibration_value, blank_value, calibration_concentration FROM calibrator_details ORDER BY id"));
    }

    @org.junit.Test
    public void pagingFollowsTheLatestImportAndSearchAndDeleteRemovesTheSelected() throws Exception {
        File folder = new File(Host.usbDrive(), "calibration");
        folder.mkdirs();
        // Files 1 to 11 are Liver projects and file 12 is Kidney; they are GBK-encoded and use a
        // full-width comma inside the arrays, so the import has to handle both.
        for (int i = 1; i <= 12; i++) {
            Files.writeString(new File(folder, i + (i < 12 ? "-Liver.csv" : "-Kidney.csv")).toPath(),
                    "name\nALB,[0，0.5],[0，0],[0，10]\n", Charset.forName("GBK"));
        }
        open();
        CalibrationRecord cr = records();
        TextView cut = cr.findViewById(R.id.cut);
        // An empty table still shows page 1 of 1.
        assertEquals("1/1", cut.getText().toString());
        click(cr, R.id.importBtn, Language.importCalibrationSuccess);
        // Twelve records need two pages, so a page holds 10 rows, and the view stays on page 1
        // after the import.
        assertEquals("1/2", cut.getText().toString());
        cr.findViewById(R.id.nextPage).performClick();
        assertEquals("2/2|2", cut.getText() + "|" + rowsShown(cr));

        cr.findViewById(R.id.searchBtn).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.projectName)).setText("Liver");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        cr.findViewById(R.id.nextPage).performClick();
        // Eleven Liver records fill page 1 with 10 rows, which leaves 1 row on page 2.
        assertEquals("2/2|1", cut.getText() + "|" + rowsShown(cr));   // the 11th Liver only

        selectAll(cr);
        cr.findViewById(R.id.deleteBtn).performClick();
        // Select-all had covered all 11 Liver matches across both pages, so after the delete only
        // the Kidney record is left, shown on a single page.
        assertEquals("1/1|1", cut.getText() + "|" + rowsShown(cr));
        // Records are counted on del = 0, so the remaining row must be project 12 with that flag
        // still clear.
        assertEquals(List.of("12|Kidney|0"), rows("SELECT project_number, project_name, del FROM calibrator WHERE del = 0"));
        // The delete must also reach the server: some post to receiveUploadData has to mention
        // DeleteCalibration within 10000 ms.
        assertTrue(Host.runUntil(() -> server.posts("receiveUploadData").stream().anyMatch(p -> p.text().contains("DeleteCalibration")), 10000));
    }
}
