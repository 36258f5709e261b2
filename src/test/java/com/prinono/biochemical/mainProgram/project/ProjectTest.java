/*
 * Drives the project screens end to end under Robolectric. openProjects seeds a USB json folder
 * and a vendor server, boots the program through Host, and walks Test → Menu → ProjectPage to the
 * ProjectSetting tab. Robolectric's TabHost never starts tab content, so tab() starts each tab's
 * activity by hand and has to be called again after every tab switch. Tests click views, then
 * check the shared preferences and query the SQLite tables behind SharedData to see what the
 * screens stored. After each test, end() stops the server and Host so the next test boots fresh.
 */
package com.prinono.biochemical.mainProgram.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.sdksandbox.flags.CustomFeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.prinono.biochemical.Host;
import com.prinono.biochemical.R;
import com.prinono.biochemical.mainProgram.Menu;
import com.prinono.biochemical.mainProgram.ProjectPage;
import com.prinono.biochemical.mainProgram.Test;
import com.prinono.biochemical.utils.JsonUtil;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import vendorserver.VendorServer;

/** ProjectPage's two tabs, opened from Menu: projects from USB or the vendor server, their reference ranges and scripts. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTest {
    /**
     * Null until openProjects starts the server. A test that fails before that point leaves it
     * null, and the check in end() keeps teardown from throwing and hiding the real failure.
     */
    private VendorServer server;
    private ProjectPage page;
    /**
     * The ProjectSetting activity that tab() returned. readAll, clickRow and listed search its
     * views.
     */
    private ProjectSetting setting;

    @After
    public void end() throws Exception {
        if (server != null) server.stop();
        Host.end();
    }

    /**
     * A USB drive whose json folder holds the given test files and a vendor-server stand-in that
     * has project 1001; boots the program and opens Menu → Projects as a user does, on its
     * ProjectSetting tab.
     */
    private void openProjects(String... usbFiles) throws Exception {
        Host.device();
        File json = new File(Host.usbDrive(), "json");
        json.mkdirs();
        // Files.copy throws FileAlreadyExistsException when the target exists, so each name may
        // appear only once in usbFiles.
        for (String f : usbFiles) Files.copy(Paths.get("src/test/resources", f), new File(json, f).toPath());
        Path testFiles = Files.createTempDirectory("testFiles");
        // The server offers project 1001 under the name 1001.json. This is the number
        // downloadByProductNumberStoresTheProject types in.
        Files.copy(Paths.get("src/test/resources/project-1001.json"), testFiles.resolve("1001.json"));
        server = Host.vendorServer(testFiles);
        Host.launch();
        // Each Host.next waits, up to the given timeout, for the named activity to come up before
        // its button is clicked.
        Host.next(Test.class, 20000).findViewById(R.id.menu).performClick();
        Host.next(Menu.class, 5000).findViewById(R.id.projectBtn).performClick();
        page = Host.next(ProjectPage.class, 5000);
        // The page opens on the ProjectSetting tab. tab() asserts that class, so a different
        // default tab fails here.
        setting = tab(ProjectSetting.class);
    }

    /** Starts the current tab's activity through the page's LocalActivityManager under the tab's tag, as TabHost does on a device (Robolectric's TabHost starts none). */
    private <T extends Activity> T tab(Class<T> type) {
        // without this flag SDK 35 asks Robolectric's missing system context whether the child activity is sandboxed
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", new CustomFeatureFlags((name, flag) -> false));
        // Reads the tab that TabHost shows now, so callers click the page's tab button first and
        // then call tab().
        TabHost.TabSpec spec = shadowOf(ProjectPage.mTabHost).getCurrentTabSpec();
        Intent intent = shadowOf(spec).getContentAsIntent();
        // Fails when a click did not switch tabs: the intent must name the expected activity
        // class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Starting the same tag again with an equal intent returns the child activity already
        // running. Coming back to a tab therefore keeps that instance and its state, which the
        // species check in paramEditsOfTheItemOnScreenAreStoredInTheScript relies on.
        View content = page.getLocalActivityManager().startActivity(spec.getTag(), intent).getDecorView();
        // The previous tab's view is removed, so views with the same ids in two tabs cannot shadow
        // each other.
        ProjectPage.mTabHost.getTabContentView().removeAllViews();
        ProjectPage.mTabHost.getTabContentView().addView(content);
        // Runs the queued main-looper work, so the returned activity's views are filled before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return type.cast(page.getLocalActivityManager().getActivity(spec.getTag()));
    }

    /** Reads every test file on the USB drive, as Read all does. */
    private void readAll() {
        // readHex opens the file dialog. getLatestDialog must run right after the click to get
        // that dialog and not an older one.
        setting.findViewById(R.id.readHex).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.readAll).performClick();
    }

    /**
     * Clicks the first row of the table whose first cell starts with the prefix. Each row must be
     * a ViewGroup whose first child is a TextView, or the casts throw. When nothing matches, the
     * error lists every text of the table.
     */
    private void clickRow(int table, String startsWith) {
        ViewGroup rows = setting.findViewById(table);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().startsWith(startsWith)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + startsWith + " in " + Host.texts(rows));
    }

    /**
     * The texts of the storageProject table, one per project row, such as "(1001)Liver Check"
     * followed by Language.current.
     */
    private List<String> listed() {
        return Host.texts(setting.findViewById(R.id.storageProject));
    }

    /**
     * Returns the first column of the first row, or null when nothing matches. try-with-resources
     * closes the cursor.
     */
    private static String query(String sql, String... args) {
        try (Cursor c = SharedData.liteDatabase.getReadableDB().rawQuery(sql, args)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    /**
     * Imports one file through the file dialog, then all files; makes the project that is not
     * current the current one; then deletes it.
     */
    @org.junit.Test
    public void importFromUsbThenListedMadeCurrentAndDeleted() throws Exception {
        openProjects("project-1001.json", "project-2002.json");
        setting.findViewById(R.id.readHex).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup files = dialog.findViewById(R.id.radioGroupId);
        // Clicks the RadioButton whose label is project-2002.json, so confirm imports only that
        // file.
        for (int i = 0; i < files.getChildCount(); i++) {
            if (((TextView) files.getChildAt(i)).getText().toString().equals("project-2002.json")) files.getChildAt(i).performClick();
        }
        dialog.findViewById(R.id.confirm).performClick();
        // The row label is the number in parentheses, then the project name, then
        // Language.current.
        assertEquals(List.of("(2002)Renal Check" + Language.current), listed());

        readAll();
        // Read all takes 2002 again, yet the table holds two rows, so reading an imported file
        // again adds no duplicate.
        assertEquals(2, listed().size());
        // Each file read becomes current; choose the other one.
        String other = "1001".equals(SharedData.sharedPreferences.getString("currentProject", "")) ? "2002" : "1001";
        clickRow(R.id.storageProject, "(" + other + ")");
        setting.findViewById(R.id.setCurrent).performClick();
        assertEquals(other, SharedData.sharedPreferences.getString("currentProject", ""));
        // The Language.current suffix is expected on the row just made current.
        assertTrue(listed().toString(), listed().stream().anyMatch(t -> t.startsWith("(" + other + ")") && t.endsWith(Language.current)));

        clickRow(R.id.storageProject, "(" + other + ")");
        setting.findViewById(R.id.delete).performClick();
        // The delete is soft: the row leaves the list, but project_details keeps it with del set
        // to 1.
        assertEquals(1, listed().size());
        assertEquals("1", query("select del from project_details where project_number = ?", other));
    }

    @org.junit.Test
    public void paramEditsOfTheItemOnScreenAreStoredInTheScript() throws Exception {
        openProjects("project-1001.json");
        readAll();
        ((Spinner) setting.findViewById(R.id.petSpecies)).setSelection(2);
        page.findViewById(R.id.projectParam).performClick();
        ProjectParam param = tab(ProjectParam.class);
        // The stored script gives r2Time the value 1 before any edit.
        assertEquals("1", ((EditText) param.findViewById(R.id.r2Time)).getText().toString());
        ((EditText) param.findViewById(R.id.incubationTime)).setText("4");
        ((EditText) param.findViewById(R.id.r2Time)).setText("2");
        EditText k = param.findViewById(R.id.k);
        assertTrue(k.isEnabled());
        // incubationTime is disabled for this item, but setText ignores the enabled state. The 4
        // typed there is still saved, as the timer assertion below shows.
        assertFalse(param.findViewById(R.id.incubationTime).isEnabled());
        k.setText("2.6");
        param.findViewById(R.id.save).performClick();

        // Reads the active script (del = 0) and takes tests[0], the item on screen. r2's timer
        // sits inside the nested r2 object.
        Map<String, Object> test = ((List<Map<String, Object>>) JsonUtil.parseJsonToMap(
                query("select script from project_details where project_number = ? and del = 0", "1001")).get("tests")).get(0);
        assertEquals(4, test.get("timer"));
        assertEquals(2, ((Map<String, Object>) test.get("r2")).get("timer"));
        // k is compared through Number because the parser may give any numeric type. A delta of 0
        // demands the exact value.
        assertEquals(2.6, ((Number) test.get("k")).doubleValue(), 0);

        // back on the settings tab, its species is still the one chosen
        page.findViewById(R.id.projectSetting).performClick();
        // tab() starts the ProjectSetting child under its tag again, which brings back the same
        // activity, so the spinner still shows index 2.
        assertEquals(2, ((Spinner) tab(ProjectSetting.class).findViewById(R.id.petSpecies)).getSelectedItemPosition());
    }

    @org.junit.Test
    public void paramShowsAMissingTestOrKeyAsEmptyAndSavesItAbsent() throws Exception {
        openProjects();
        // a stored script whose first test is null and whose second has no algorithm and no clean
        SharedData.liteDatabase.getWritableDB().execSQL("insert into project_details(project_number, project_name, script, del) values (?, ?, ?, 0)",
                new Object[]{"3003", "Gaps", "{\"sn\":\"3003\",\"name\":\"Gaps\",\"testTime\":245,\"sample\":50,\"expdate\":\"2027-12-31\",\"gatherMode\":1,"
                        + "\"tests\":[null,{\"name\":\"TP\",\"cup\":31,\"param\":20,\"unit\":\"g/L\",\"timer\":3,\"gatherTime\":1,\"gatherSpe\":1,\"k\":1.5,"
                        + "\"mainLight\":3,\"secondaryLight\":1}],\"calcs\":[]}"});
        // commit() writes at once, so the preference is in place before the param tab reads it.
        SharedData.sharedPreferences.edit().putString("currentProject", "3003").commit();
        page.findViewById(R.id.projectParam).performClick();
        ProjectParam param = tab(ProjectParam.class);
        // The null first test is shown as empty fields instead of failing.
        assertEquals("", ((EditText) param.findViewById(R.id.cup)).getText().toString());
        ((Spinner) param.findViewById(R.id.projectName)).setSelection(1);
        // The spinner's selection listener runs only when the looper runs, so the looper is idled
        // before cup is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("31", ((EditText) param.findViewById(R.id.cup)).getText().toString());
        // The missing clean key shows as an empty field.
        assertEquals("", ((EditText) param.findViewById(R.id.cleanCup)).getText().toString());
        param.findViewById(R.id.save).performClick();

        Map<String, Object> test = ((List<Map<String, Object>>) JsonUtil.parseJsonToMap(
                query("select script from project_details where project_number = ? and del = 0", "3003")).get("tests")).get(1);
        // After save, tests[1] keeps cup as the integer 31, and the empty clean field adds no key.
        assertEquals(31, test.get("cup"));
        assertFalse(test.toString(), test.containsKey("clean"));
    }

    @org.junit.Test
    public void clockRunsAgainWhenTheUserComesBackFromMenu() throws Exception {
        openProjects();
        page.findViewById(R.id.menu).performClick();
        Host.next(Menu.class, 5000);
        Host.leave(page);   // as Android stops the page under Menu
        // A condition that is never true makes runUntil simply let 1.5 s pass.
        Host.runUntil(() -> false, 1500);
        Host.back(page);   // Menu's back: the page shows again
        TextView time = page.findViewById(R.id.textDateTime);
        String first = time.getText().toString();
        // The clock text has to change within 3 s of coming back, which proves that its updating
        // restarts after the page was stopped.
        assertTrue(first, Host.runUntil(() -> !time.getText().toString().equals(first), 3000));
    }

    /**
     * Edits ALB's range for pet_species 1. The arrays hold one value per age group, and only the
     * slot of the group on screen changes.
     */
    @org.junit.Test
    public void referenceRangeEditIsStoredForTheSpeciesAndAge() throws Exception {
        openProjects("project-1001.json");
        readAll();
        // Dog, the second age group, as the screen opens.
        assertEquals("[ALB, g/L, 20.0, 25.0]", Host.texts(setting.findViewById(R.id.tableContent)).subList(0, 4).toString());
        clickRow(R.id.tableContent, "ALB");
        setting.findViewById(R.id.update).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.referenceLow)).setText("18");
        ((EditText) dialog.findViewById(R.id.referenceHigh)).setText("26");
        dialog.findViewById(R.id.confirm).performClick();

        // Worked example: the table showed low 20.0 for that group, and the stored low array
        // becomes [0.0,18.0,20.0,20.0]. Only index 1 changed from 20.0 to 18.0. The high array
        // likewise changes only at index 1, from 25.0 to 26.0.
        assertEquals("[0.0,18.0,20.0,20.0]", query("select range_low from reference_range where project_name = ? and pet_species = 1", "ALB"));
        assertEquals("[0.0,26.0,25.0,25.0]", query("select range_high from reference_range where project_name = ? and pet_species = 1", "ALB"));
        // The table reloads after confirm and shows the new pair.
        assertEquals("[ALB, g/L, 18.0, 26.0]", Host.texts(setting.findViewById(R.id.tableContent)).subList(0, 4).toString());
    }

    @org.junit.Test
    public void downloadByProductNumberStoresTheProject() throws Exception {
        openProjects();
        setting.findViewById(R.id.downloadIDCard).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtInputId)).setText("1001");
        dialog.findViewById(R.id.save).performClick();
        // The download completes asynchronously, so the list is polled for up to 10 s until the
        // row appears. After that the dialog must already have closed.
        assertTrue(listed().toString(), Host.runUntil(() -> listed().contains("(1001)Liver Check" + Language.current), 10000));
        assertFalse(dialog.isShowing());
    }
}
