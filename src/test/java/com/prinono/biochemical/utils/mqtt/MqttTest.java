/*
 * Runs the program against a real mosquitto broker over TLS. A class-wide setup makes a
 * self-signed certificate with keytool, writes it and its key as PEM files for the broker, and
 * makes the JVM trust the keystore. Before each test, a broker starts on a free loopback port
 * along with a VendorServer, and config points mqttAddress and serverAddress at them. After each
 * test, Host, the server and the broker are stopped in that order. Tests publish retained messages
 * as a separate client and poll the database or preferences for the program's reaction.
 */
package com.prinono.biochemical.utils.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

import com.prinono.biochemical.Host;
import com.prinono.biochemical.R;
import com.prinono.biochemical.mainProgram.Test;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Base64;

import vendorserver.VendorServer;

/** Remote commands from a mosquitto broker on 127.0.0.1, over TLS with a certificate made here. */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    /**
     * A temporary folder shared by all tests. It holds the keystore, the PEM files and the broker
     * config, and serves as both of the server's folders.
     */
    private static File dir;
    /**
     * The running broker process. broker() replaces it when a test restarts the broker.
     */
    private Process broker;
    private int port;
    private VendorServer server;
    private String address;

    /** A self-signed certificate for 127.0.0.1 (keytool), trusted by the JVM, and its PEM files for mosquitto. */
    @BeforeClass
    public static void certificate() throws Exception {
        dir = Files.createTempDirectory("mqtt").toFile();
        File store = new File(dir, "broker.p12");
        // Uses keytool from the running JDK. TLS hostname checks match a connection by IP against
        // the subject alternative names, not the CN, hence san=ip. The validity is counted in
        // days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "changeit", "-alias", "broker", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2").inheritIO().start();
        // A nonzero exit means no keystore was written, so setup stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        // The "PRIVATE KEY" label matches the PKCS#8 encoding that getEncoded returns for the key.
        pem(new File(dir, "cert.pem"), "CERTIFICATE", keys.getCertificate("broker").getEncoded());
        pem(new File(dir, "key.pem"), "PRIVATE KEY", keys.getKey("broker", "changeit".toCharArray()).getEncoded());
        // These JVM-wide properties make the TLS clients in this JVM, the program's MQTT client
        // among them, trust this keystore's certificate.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    private static void pem(File file, String type, byte[] der) throws Exception {
        // The MIME encoder wraps lines at 76 characters, which PEM readers accept.
        String text = "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Starts mosquitto on a free port with a TLS listener and the vendor-server stand-in, and points the program at them. */
    @Before
    public void startBroker() throws Exception {
        // Binding port 0 yields a free port, and closing the socket at once leaves the port for
        // mosquitto.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // "user root": run as root, mosquitto would switch to its own user, who cannot read this temporary folder
        File conf = new File(dir, "mosquitto.conf");
        // allow_anonymous lets the program and publish() connect without credentials. cafile is
        // the same self-signed certificate.
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\ncafile " + dir + "/cert.pem\ncertfile " + dir
                + "/cert.pem\nkeyfile " + dir + "/key.pem\nallow_anonymous true\nuser root\n").getBytes(StandardCharsets.US_ASCII));
        broker();
        address = "ssl://127.0.0.1:" + port;
        server = VendorServer.start(0, dir.toPath(), dir.toPath());
        Host.device();
        // Committed after Host.device and before any test launches, so the program reads both
        // addresses at boot.
        Host.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("mqttAddress", address).putString("serverAddress", server.address()).commit();
    }

    /** Starts mosquitto with the configuration that startBroker wrote, and waits until it listens. */
    private void broker() throws Exception {
        File conf = new File(dir, "mosquitto.conf");
        // Uses /usr/sbin/mosquitto when it exists, otherwise the one on PATH.
        String mosquitto = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        broker = new ProcessBuilder(mosquitto, "-c", conf.getPath()).inheritIO().start();
        // Tries a TCP connect up to 100 times, 50 ms apart (about 5 s). If the broker never
        // listens it returns anyway, and the test's own waits time out later.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
    }

    @After
    public void stopBroker() throws Exception {
        Host.end();
        server.stop();
        broker.destroy();
        // Waiting for the process to exit ensures the old broker is gone before the next test
        // starts one.
        broker.waitFor();
    }

    /** Publishes as the vendor's server would: retained, so the device gets it once it has subscribed. */
    private void publish(String topic, String payload) throws Exception {
        // QoS 1 with retained set makes the broker keep the message and deliver it whenever the
        // program subscribes, even after this client has disconnected.
        MqttClient client = new MqttClient(address, "vendor", new MemoryPersistence());
        client.connect();
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, true);
        client.disconnect();
        client.close();
    }

    /** A test file of one ALT item for the project number, as the vendor's server sends it. */
    private static String testFile(String sn) {
        return "{\"sn\":\"" + sn + "\",\"name\":\"Liver Check\",\"tests\":[{\"name\":\"ALT\",\"unit\":\"U/L\","
                + "\"algorithm\":0,\"gatherSpe\":5,\"range_l\":[[0]],\"range_h\":[[50]],\"detectionRangeLow\":0,\"detectionRangeHigh\":1000,"
                + "\"calibrationValue\":\"[1]\",\"blankValue\":\"[0]\",\"calibrationConcentration\":\"[100]\"}],\"calcs\":[]}";
    }

    /** The calibrations that test files of the project have stored. */
    private static int calibrations(String sn) {
        // Counts the calibrator rows of one project number. The restart test expects exactly one
        // per stored file.
        try (Cursor c = SharedData.liteDatabase.getWritableDB().rawQuery("SELECT count(*) FROM calibrator WHERE project_number = ?", new String[]{sn})) {
            c.moveToNext();
            return c.getInt(0);
        }
    }

    @org.junit.Test
    public void testFileMessageIsStoredAsProject() throws Exception {
        Host.launch();
        publish("biochemical/testFile", testFile("3003"));
        String[] name = new String[1];
        // Polls for up to 20 s. The name is handed out through a one-element array because a
        // lambda cannot assign a local variable.
        assertTrue(Host.runUntil(() -> {
            try (Cursor c = SharedData.liteDatabase.getWritableDB().rawQuery(
                    "SELECT project_name FROM project_details WHERE project_number = ? AND del = 0", new String[]{"3003"})) {
                return c.moveToNext() && (name[0] = c.getString(0)) != null;
            }
        }, 20000));
        assertEquals("Liver Check", name[0]);
    }

    @org.junit.Test
    public void aTestFileAfterTheBrokerRestartedIsStoredOnce() throws Exception {
        // the device number a booted device keeps: its client ID is the same on every connection
        Host.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("deviceNumber", "TEST-UNIT-01-2025090042").commit();
        Host.launch();
        publish("biochemical/testFile", testFile("3003"));
        // The first file has to be stored before the broker goes down.
        assertTrue(Host.runUntil(() -> calibrations("3003") == 1, 20000));
        broker.destroy();
        broker.waitFor();
        Host.runUntil(() -> false, 1000);   // the program sees the connection lost
        broker();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // its reconnect, 2 s later
        // Published only after the reconnect, so the program has to be subscribed again to receive
        // it.
        publish("biochemical/testFile", testFile("3004"));
        assertTrue(Host.runUntil(() -> calibrations("3004") > 0, 20000));
        Host.runUntil(() -> false, 1000);
        // One more second of waiting and an exact count of 1 catch the same message being handled
        // twice after the reconnect.
        assertEquals(1, calibrations("3004"));
    }

    @org.junit.Test
    public void lockDeviceMessageMakesTheNextTestRefused() throws Exception {
        Host.launch();
        Test test = Host.next(Test.class, 20000);
        SharedPreferences config = Host.app().getSharedPreferences("config", Context.MODE_PRIVATE);
        // The lock message carries a far expiration and a zero usage count. The program records it
        // as lock = true in config.
        publish("biochemical/lockDevice", "{\"lock\":true,\"expirationDate\":\"2050/12/30\",\"usageCount\":0}");
        assertTrue(Host.runUntil(() -> config.getBoolean("lock", false), 20000));
        // Starting a test while locked has to show the lockDevice text.
        test.findViewById(R.id.test).performClick();
        assertTrue(Host.runUntil(() -> Host.dialogTexts().contains(Language.lockDevice), 5000));
    }
}
