/*
 * Checks the Menu screen reached from Test. Each button starts its screen, and the clock text
 * ticks, stops while another screen covers the menu, and ticks again on return. Exit finishes
 * every activity and then calls System.exit(0). The exit test installs a SecurityManager that
 * turns that call into an exception, so the test JVM keeps running. It restores the previous
 * manager afterwards.
 */
package com.prinono.biochemical.mainProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;


import com.prinono.biochemical.Host;
import com.prinono.biochemical.MainActivity;
import com.prinono.biochemical.R;
import com.prinono.biochemical.utils.Language;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @After
    public void end() throws Exception {
        Host.end();
    }

    @org.junit.Test
    public void buttonsOpenTheirScreensAndTheClockTicks() {
        Host.device();
        Host.launch();
        Host.next(Test.class, 20000).findViewById(R.id.menu).performClick();
        Menu menu = Host.next(Menu.class, 5000);
        // buttons[i] must start screens[i]. getNextStartedActivity removes each intent it returns,
        // so each check sees only the click just made.
        int[] buttons = {R.id.testBtn, R.id.historyBtn, R.id.projectBtn, R.id.projectCalibration, R.id.systemBtn};
        Class<?>[] screens = {Test.class, History.class, ProjectPage.class, CalibrationPage.class, SystemSettingPage.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        TextView time = menu.findViewById(R.id.textDateTime);
        // Waits up to 3 s for the clock to show HH:mm:ss.
        assertTrue(Host.runUntil(() -> time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"), 3000));
        String first = time.getText().toString();
        // A different text within 3 s shows the clock is ticking.
        assertTrue(Host.runUntil(() -> !time.getText().toString().equals(first), 3000));
        assertTrue(((TextView) menu.findViewById(R.id.textYears)).getText().toString().matches("\\d{4}/\\d\\d/\\d\\d"));
        // a screen opened over the menu stops its clock; back on the menu it ticks again
        Host.leave(menu);
        // The clock runs on a thread of a class nested in Menu. Leaving the menu must end every
        // such thread.
        assertTrue(Host.runUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getEnclosingClass() == Menu.class), 3000));
        Host.back(menu);
        // The text is read after returning to the menu, and it must change again within 3 s.
        String stopped = time.getText().toString();
        assertTrue(Host.runUntil(() -> !time.getText().toString().equals(stopped), 3000));
    }

    @org.junit.Test
    public void exitFinishesEveryActivityThenEndsTheProcess() {
        Host.device();
        MainActivity main = Host.launch();
        Test test = Host.next(Test.class, 20000);
        test.findViewById(R.id.menu).performClick();
        Menu menu = Host.next(Menu.class, 5000);
        menu.findViewById(R.id.exitSystem).performClick();
        assertTrue(Host.dialogTexts().contains(Language.exit));
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so only the exit call is blocked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The message carries the status, so the catch below can check that it is 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.confirm)).performClick();
            // This line is reached only if confirm returned without calling System.exit.
            fail("System.exit was not called");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // The previous manager is restored in finally, so later tests run with it whether or
            // not the assertion failed.
            System.setSecurityManager(before);
        }
        // All three activities are finishing, so every open activity was finished before the exit
        // call.
        for (Activity activity : new Activity[]{main, test, menu}) assertTrue(activity.isFinishing());
    }
}
