/*
 * Boots the app through Host.launch, then runs a loop until a deadline passes. Each pass idles the
 * main looper, builds whatever activity the app asked to start, and prints that activity's name
 * and visible texts. It also prints each newly shown dialog once. The "config" preferences are
 * written before the launch so the first screen already reads them. The local variable shown
 * carries state between passes, so a dialog that stays up is printed only once.
 */
package com.prinono.biochemical;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program as Android's launcher does, under Robolectric, and prints each screen that
 * comes up: the activity's name and its visible texts, and each dialog it shows. Not part of the
 * test run; the README gives the command. -Dstart.seconds sets how long it runs (default 60);
 * -DserverAddress and -DmqttAddress set those "config" preferences before the start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        // Only keys given as system properties are written; an absent property leaves any stored
        // value as it was.
        SharedPreferences.Editor config = Host.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        for (String key : new String[]{"serverAddress", "mqttAddress"}) {
            if (System.getProperty(key) != null) config.putString(key, System.getProperty(key));
        }
        // commit writes synchronously, so the values are stored before Host.launch starts the
        // first activity.
        config.commit();
        show(Host.launch());
        // The start.seconds property is read as whole seconds, and 60 is used when it is unset.
        // For example, -Dstart.seconds=5 puts the end 5000 ms after now.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 60);
        Dialog shown = null;
        while (System.currentTimeMillis() < end) {
            // Idling runs the work posted to the main thread, which is what starts activities and
            // shows dialogs, before either is looked for.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(Host.app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // Robolectric only records the started intent, so the activity is built here from
                // the intent's class name and given the intent itself. asSubclass throws if the
                // named class is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                show(Robolectric.buildActivity(type, next).setup().get());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog keeps returning the same dialog until another one appears. Comparing
            // it with shown prints each dialog once, and isShowing skips one that was already
            // dismissed.
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("  dialog: " + Host.dialogTexts());
            }
            // Sleeping keeps the loop from spinning. The wall-clock deadline still applies, so a
            // run lasts start.seconds no matter how many passes it makes.
            Thread.sleep(20);
        }
    }

    private static void show(Activity activity) {
        // Idling first lets the activity's posted startup work fill its views before the texts are
        // collected.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + Host.texts(activity.getWindow().getDecorView()));
    }
}
