package com.prinono.biochemical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ProgressBar;

import com.prinono.biochemical.mainProgram.Test;
import com.prinono.biochemical.utils.Language;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @After
    public void end() throws Exception {
        Host.end();
    }

    @org.junit.Test
    public void onCreateRunsToItsEnd() {
        Host.device();
        MainActivity main = Host.launch();
        assertTrue(main.getDatabasePath("BIOCHEMICAL.db").exists());
        assertEquals(main.getString(R.string.testSuccess), Language.testSuccess);
        assertTrue(main.findViewById(R.id.progressBar) instanceof ProgressBar);
    }

    @org.junit.Test
    public void selfCheckStoresWhatTheBoardsSayAndOpensTest() {
        Host.device();
        Host.launch();
        Host.next(Test.class, 20000);
        SharedPreferences config = Host.app().getSharedPreferences("config", Context.MODE_PRIVATE);
        assertEquals("TEST-UNIT-01-2025090042", config.getString("deviceNumber", null));
        assertEquals("3F1A9C07", config.getString("machineCode", null));
        assertEquals("Greenfield Veterinary Clinic", config.getString("institutionName", null));
        assertEquals("0003", config.getString("areaCode", null));
    }

    @org.junit.Test
    public void boardErrorShowsItsPromptWhoseConfirmOpensTest() {
        Host.device("fault.3", "0,7");
        Host.launch();
        assertTrue(Host.runUntil(() -> Host.dialogTexts().toString().contains(Language.openHoleMotorError), 20000));
        Button confirm = ShadowDialog.getLatestDialog().findViewById(R.id.confirm);
        assertNotNull(confirm);
        confirm.performClick();
        Host.next(Test.class, 5000);
    }
}
