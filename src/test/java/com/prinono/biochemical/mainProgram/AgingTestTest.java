/*
 * Drives the AgingTest screen, started by its full component name as another app could start it,
 * and checks its cycle counters and the requests recorded in SerialPort.requests. Each test boots
 * to the Test screen first and then builds AgingTest from an explicit intent. The first test runs
 * two cycles and counts them. The second test reconfigures the device while the screen is up, so
 * that one move of the first cycle fails. It then checks that pressing Confirm again starts a
 * fresh run with fresh counts instead of adding to the failed run.
 */
package com.prinono.biochemical.mainProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prinono.biochemical.Host;
import com.prinono.biochemical.R;
import com.prinono.biochemical.utils.Language;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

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
        // The leading dot in ".mainProgram.AgingTest" makes unflattenFromString prefix the package
        // name, so the intent names com.prinono.biochemical.mainProgram.AgingTest.
        Intent intent = new Intent().setComponent(ComponentName.unflattenFromString("com.prinono.biochemical/.mainProgram.AgingTest"));
        ActivityInfo declared = Host.app().getPackageManager().resolveActivity(intent, 0).activityInfo;
        // Resolving through the package manager reads the manifest's declaration. The activity
        // must be exported for another app to be able to start it by this name.
        assertTrue(declared.exported);
        AgingTest aging = Robolectric.buildActivity(AgingTest.class, intent).setup().get();
        // Clearing the recorded requests leaves only those of the aging run for the counts below,
        // not the boot's.
        SerialPort.requests.clear();
        aging.findViewById(R.id.confirm).performClick();   // no count given: nothing runs
        // Confirm is disabled while a run is going, as the wait below relies on. Still being
        // enabled here shows that nothing started without a count.
        assertTrue(aging.findViewById(R.id.confirm).isEnabled());
        ((EditText) aging.findViewById(R.id.agingFrequency)).setText("2");
        aging.findViewById(R.id.confirm).performClick();
        // Confirm turning enabled again marks the end of both cycles. The 60 s limit has to cover
        // two whole cycles.
        assertTrue(Host.runUntil(() -> aging.findViewById(R.id.confirm).isEnabled(), 60000));
        int[] counters = {R.id.currentCount, R.id.scanningFrequency, R.id.setTipHeadFrequency, R.id.holeFrequency, R.id.aspirationFrequency,
                R.id.spittingFluidFrequency, R.id.cleanTipFrequency, R.id.gatherFrequency, R.id.removeTipHeadFrequency};
        // With agingFrequency 2, every one of the nine counters must read "2". This means the run
        // count and each step's count advance once per cycle.
        for (int id : counters) assertEquals("2", ((TextView) aging.findViewById(id)).getText().toString());
        // The first request with a nonzero drive is matched in full, which pins the first move of
        // the run.
        assertEquals("3/07 04 FF", SerialPort.requests.stream().filter(r -> r.drive() != 0).findFirst().get().toString());
        // Each of these two requests is sent once per cycle, so two cycles give a count of 2.
        assertEquals(2, SerialPort.requests.stream().filter(r -> r.toString().equals("4/05 00 07")).count());
        assertEquals(2, SerialPort.requests.stream().filter(r -> r.toString().equals("0/03")).count());
    }

    @org.junit.Test
    public void startAgainAfterABoardErrorRunsOnlyTheNewRun() {
        Host.device("scan.code", "A1");
        Host.launch();
        Host.next(Test.class, 20000);
        Intent intent = new Intent().setComponent(ComponentName.unflattenFromString("com.prinono.biochemical/.mainProgram.AgingTest"));
        AgingTest aging = Robolectric.buildActivity(AgingTest.class, intent).setup().get();
        // from here the turntable's fourth move (the first cycle's hole step) fails; the hole head's two moves still follow
        Properties device = new Properties();
        // configure is given the full set of answers, including the temperatures and the scan
        // code. fault.1's fourth entry, 7, is the code shown in the error dialog, and
        // reply.delayMs slows each answer.
        for (String[] kv : new String[][]{{"scan.code", "A1"}, {"temp.rotary", "37.00"}, {"temp.ambient", "25.00"}, {"fault.1", "0,0,0,7,0"}, {"reply.delayMs", "100"}}) {
            device.setProperty(kv[0], kv[1]);
        }
        SerialPort.configure(device);
        Button confirm = aging.findViewById(R.id.confirm);
        ((EditText) aging.findViewById(R.id.agingFrequency)).setText("1");
        confirm.performClick();
        // The dialog shows Language.rotaryMotorError followed by 7, so a contains check on the
        // joined dialog texts finds it.
        assertTrue(Host.runUntil(() -> Host.dialogTexts().toString().contains(Language.rotaryMotorError + 7), 30000));
        assertTrue(Host.runUntil(confirm::isEnabled, 10000));
        // sent is where the second run's requests begin, for requestsSince and skip below.
        int sent = SerialPort.requests.size();
        confirm.performClick();
        String before;
        // runUntil with a condition that is never true just lets 1.5 s pass. The loop ends once a
        // whole window adds no new requests after sent, meaning the new run has stopped.
        do {
            before = Host.requestsSince(sent);
            Host.runUntil(() -> false, 1500);
        } while (!before.equals(Host.requestsSince(sent)));
        assertTrue(confirm.isEnabled());
        // The counters read 1, not 2, so the failed run's count was not carried into the new run.
        assertEquals("1", ((TextView) aging.findViewById(R.id.currentCount)).getText().toString());
        assertEquals("1", ((TextView) aging.findViewById(R.id.holeFrequency)).getText().toString());
        // The hole request appears once among the new requests, so only the new run's cycle sent
        // it.
        assertEquals(1, SerialPort.requests.stream().skip(sent).filter(r -> r.toString().equals("4/05 00 07")).count());
    }
}
