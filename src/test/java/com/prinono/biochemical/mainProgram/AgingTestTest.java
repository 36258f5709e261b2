package com.prinono.biochemical.mainProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.prinono.biochemical.Host;
import com.prinono.biochemical.R;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android_serialport_api.SerialPort;

@RunWith(RobolectricTestRunner.class)
public class AgingTestTest {
    @After
    public void end() throws Exception {
        Host.end();
    }

    @org.junit.Test
    public void startedByNameRunsTwoCyclesAndCountsThem() {
        Host.device("scan.code", "A1");
        Host.launch();
        Host.next(Test.class, 20000);
        Intent intent = new Intent().setComponent(ComponentName.unflattenFromString("com.prinono.biochemical/.mainProgram.AgingTest"));
        ActivityInfo declared = Host.app().getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertTrue(declared.exported);
        AgingTest aging = Robolectric.buildActivity(AgingTest.class, intent).setup().get();
        SerialPort.requests.clear();
        ((EditText) aging.findViewById(R.id.agingFrequency)).setText("2");
        aging.findViewById(R.id.confirm).performClick();
        assertTrue(Host.runUntil(() -> aging.findViewById(R.id.confirm).isEnabled(), 60000));
        int[] counters = {R.id.currentCount, R.id.scanningFrequency, R.id.setTipHeadFrequency, R.id.holeFrequency, R.id.aspirationFrequency,
                R.id.spittingFluidFrequency, R.id.cleanTipFrequency, R.id.gatherFrequency, R.id.removeTipHeadFrequency};
        for (int id : counters) assertEquals("2", ((TextView) aging.findViewById(id)).getText().toString());
        assertEquals("3/07 04 FF", SerialPort.requests.stream().filter(r -> r.drive() != 0).findFirst().get().toString());
        assertEquals(2, SerialPort.requests.stream().filter(r -> r.toString().equals("4/05 00 07")).count());
        assertEquals(2, SerialPort.requests.stream().filter(r -> r.toString().equals("0/03")).count());
    }
}
