/*
 * Static helpers that play Android's and the instrument's part in Robolectric tests. A test calls
 * device to reset shared state and set SerialPort's values, optionally vendorServer and usbDrive,
 * then launch, then waits with runUntil or next while the program's own threads talk to
 * SerialPort; end, run after each test, stops those threads. runUntil is the common engine: it
 * drives the main looper so that messages posted from background threads get handled.
 */
package com.prinono.biochemical;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinono.biochemical.database.LiteDatabase;
import com.prinono.biochemical.utils.SharedData;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import android_serialport_api.SerialPort;
import vendorserver.VendorServer;

/**
 * What Android and the instrument would give the program in a test: the bound MqttService, the
 * device stand-in's values, the vendor-server stand-in, a USB drive, and a main looper that runs
 * while a test waits.
 */
public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Binds paho's MqttService as Android would, for the program's MqttAndroidClient. */
    public static MqttService bindMqttService() {
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        // Registers the binder under MqttService's ComponentName, so a bindService from the
        // program connects to this instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MqttService.class), service.onBind(new Intent()));
        return service;
    }

    /** Starts the vendor-server stand-in serving the test files in the folder, and points "serverAddress" at it. */
    public static VendorServer vendorServer(Path testFiles) throws Exception {
        // Port 0 lets the system pick any free port.
        VendorServer server = VendorServer.start(0, testFiles, testFiles);
        // commit writes synchronously, so the address is stored before the program reads it; the
        // tests call this before launch.
        app().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("serverAddress", server.address()).commit();
        return server;
    }

    /**
     * Begins a test: a new process's database singleton and the device stand-in's values from
     * key, value pairs (see stubs/device.properties) over a registered instrument's defaults.
     */
    public static void device(String... keyValues) {
        try {
            // Clearing the static instance through reflection makes the next use build a fresh
            // LiteDatabase, as in a new process, instead of reusing one tied to an earlier test.
            java.lang.reflect.Field instance = LiteDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // motroStatus is static, so marks left by an earlier test would otherwise still be
        // present.
        SharedData.motroStatus.clear();
        Properties p = new Properties();
        p.setProperty("device.number", "TEST-UNIT-01-2025090042");
        p.setProperty("device.machineCode", "3F1A9C07");
        p.setProperty("device.institutionName", "Greenfield Veterinary Clinic");
        p.setProperty("device.institutionAddress", "18 Park Road");
        p.setProperty("device.areaCode", "0003");
        p.setProperty("temp.rotary", "37.00");
        p.setProperty("temp.ambient", "25.00");
        // Pairs are read two at a time and a trailing key without a value is ignored;
        // device("fault.3", "0,7") adds one property over the defaults.
        for (int i = 0; i + 1 < keyValues.length; i += 2) p.setProperty(keyValues[i], keyValues[i + 1]);
        SerialPort.configure(p);
        // Clears what the previous test sent and printed, so requests and printed start empty for
        // this test.
        SerialPort.requests.clear();
        SerialPort.printed.reset();
    }

    /** Boots the program from the launcher's intent and returns MainActivity. */
    public static MainActivity launch() {
        // Binding first puts the service in place before MainActivity starts.
        bindMqttService();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup drives create, start, postCreate, resume and visible, so onCreate's work has run
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most the given milliseconds. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Idling runs every message already due on the main looper, which is how posts from
            // the program's background threads reach their handlers in a test.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                // The 10 ms sleep gives those threads time to work between checks; a zero or
                // negative millis returns false without checking even once.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it, and gives up.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * The board frames received from the given index on, less the temperature polls (0/01) that
     * screens send every 5 s between a run's commands. A snapshot, since the program's threads go
     * on sending while a test reads.
     */
    public static String requestsSince(int from) {
        // Skips the first from frames, then drops any with drive 0 and ctrl 1; toList copies the
        // result, so later sends do not change it.
        return SerialPort.requests.stream().skip(from).filter(r -> r.drive() != 0 || r.ctrl() != 1).toList().toString();
    }

    /**
     * Ends what a test started, as the end of its process would: each screen's clock thread stops
     * as the screen's own lb_StopThread stops it, and the main looper runs until they have ended,
     * so that none polls the boards into the next test.
     */
    public static void end() throws ReflectiveOperationException {
        List<Thread> clocks = new ArrayList<>();
        for (Thread clock : Thread.getAllStackTraces().keySet()) {
            // A screen's clock is taken to be any thread whose class is nested in an Activity
            // subclass.
            Class<?> screen = clock.getClass().getEnclosingClass();
            if (screen == null || !Activity.class.isAssignableFrom(screen)) continue;
            // this$0 is the hidden reference an inner class holds to its enclosing instance; both
            // lookups throw if the thread class is static or the screen class declares no
            // lb_StopThread itself, which fails the test.
            Field outer = clock.getClass().getDeclaredField("this$0"), stop = screen.getDeclaredField("lb_StopThread");
            outer.setAccessible(true);
            stop.setAccessible(true);
            // Sets lb_StopThread on the very screen instance that owns this thread.
            stop.setBoolean(outer.get(clock), true);
            clock.interrupt();   // out of its sleep
            clocks.add(clock);
        }
        // A clock may wait for a reply that went to a later screen's handler: the process's end drops that mark.
        if (!runUntil(() -> {
            // Cleared inside the condition so it is cleared again after every looper pass that may
            // have set it.
            SharedData.motroStatus.clear();
            return clocks.stream().noneMatch(Thread::isAlive);
        }, 10000)) throw new AssertionError("still running: " + clocks);
    }

    /** Stops a screen the user left, as Android does (Robolectric leaves it running), so its clock ends. */
    public static void leave(Activity activity) {
        Instrumentation android = new Instrumentation();
        // Pause then stop is the order Android uses when a screen is left; back reverses it with
        // restart, start and resume.
        android.callActivityOnPause(activity);
        android.callActivityOnStop(activity);
    }

    /** Shows a stopped screen again, as Android does when the user comes back to it. */
    public static void back(Activity activity) {
        Instrumentation android = new Instrumentation();
        android.callActivityOnRestart(activity);
        android.callActivityOnStart(activity);
        android.callActivityOnResume(activity);
    }

    /** Waits for the next activity the program starts, and starts it as Android would. */
    public static <T extends Activity> T next(Class<T> type, long millis) {
        // A one-element array lets the lambda store the intent it finds, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call consumes one start;
        // on timeout the message lists every frame sent to the boards, to show where startup
        // stopped.
        if (!runUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null, millis)) {
            throw new AssertionError("no activity started; the boards were sent " + SerialPort.requests);
        }
        if (!type.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("started " + next[0].getComponent().getClassName());
        }
        // The new screen is built from the very intent the program sent, so its extras reach it.
        T activity = Robolectric.buildActivity(type, next[0]).setup().get();
        // Idling once more runs the messages the screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A removable volume on a new temporary folder, which USBUtil finds as the USB drive. */
    public static File usbDrive() throws Exception {
        File root = Files.createTempDirectory("usb").toFile();
        StorageManager storage = (StorageManager) app().getSystemService(Context.STORAGE_SERVICE);
        // Resetting first leaves this removable, mounted volume as the only one listed.
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("usb", root, "USB", UserHandle.CURRENT, "mounted")
                .setIsRemovable(true).build());
        return root;
    }

    /** The visible texts of the latest dialog, or an empty list. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so the isShowing check keeps its texts
        // out.
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // An invisible or gone view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Buttons extend TextView, so their labels are included; the walk is depth-first in child
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        }
        return out;
    }
}
