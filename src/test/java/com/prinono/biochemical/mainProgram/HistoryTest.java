/*
 * Exercises the History screen and the uploads around it. Records are written directly into the
 * database with the same DatabaseUtils calls the Test screen uses, and History is reached through
 * the Test and Menu screens. The tests cover paging, search, date queries, CSV export to the USB
 * drive, soft deletion, printing, editing in AdvancedInfo, and uploads to the vendor server and to
 * an LIS listener over TCP or UDP. Helpers keep the table layout in one place: row builds a row
 * through the list adapter, whose position 0 is the header, and page reads the row count and the
 * page counter together. The LIS tests open loopback sockets on free ports and point the "config"
 * preferences at them before boot, or between actions.
 */
package com.prinono.biochemical.mainProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinono.biochemical.Host;
import com.prinono.biochemical.R;
import com.prinono.biochemical.entity.Result;
import com.prinono.biochemical.entity.ResultDetails;
import com.prinono.biochemical.mainProgram.history.AdvancedInfo;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.databaseUtils.DatabaseUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import android_serialport_api.SerialPort;
import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Started by launch and stopped after each test; it stays null in a test that never calls
     * launch.
     */
    private VendorServer server;

    @After
    public void end() throws Exception {
        if (server != null) server.stop();
        Host.end();
    }

    /**
     * These are the preferences the app reads its settings from. Writes here use commit, so the
     * next screen action that reads them sees the new values.
     */
    private SharedPreferences config() {
        return Host.app().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Boots with uploads going to the vendor-server stand-in. */
    private void launch(String... device) throws Exception {
        Host.device(device);
        // The server answers from the files under src/test/resources. posts and await later return
        // what the app sent to it.
        server = Host.vendorServer(Path.of("src/test/resources"));
        Host.launch();
    }

    private Test boot(String... device) throws Exception {
        launch(device);
        // Waits up to 20 s for the Test screen that the boot leads to.
        return Host.next(Test.class, 20000);
    }

    /** Test's menu button, then Menu's history button. */
    static History history(Test test) {
        test.findViewById(R.id.menu).performClick();
        Host.next(Menu.class, 5000).findViewById(R.id.historyBtn).performClick();
        return Host.next(History.class, 5000);
    }

    /** Saves a result of project 1001 (one ALB item) with the DatabaseUtils calls of Test.saveResult, i minutes ago. */
    private static void save(int i, String owner, int species) throws Exception {
        Result r = new Result();
        // The serial number is "20250901" followed by 10 + i, so i 0 gives 2025090110 and i 1
        // gives 2025090111. The batch number and sample id follow the same i, which keeps every
        // record unique.
        r.setSerialNumber("20250901" + (10 + i));
        r.setReagentDiskBatchNumber("D2509" + (10 + i));
        r.setSampleId("S" + i);
        r.setProjectNumber("1001");
        r.setProjectName("Liver Check");
        r.setOwnersName(owner);
        r.setPetName("Rex");
        // A stored 27 is shown as "2 years 3 months" in the table and the CSV, as the tests below
        // check, so pet_age holds months.
        r.setPetAge("27");
        r.setPetSpecies(species);
        // Species 0 gets age group 0, and any other species gets 2, which the table shows as
        // "Adult".
        r.setAgeGroup(species > 0 ? 2 : 0);
        r.setPetSex(1);
        // Record i is i minutes old, so the newest-first list puts i 0 at the top. All records
        // fall inside the default date range.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - i * 60000L));
        r.setTestStartTime(time);
        r.setTestEndTime(time);
        ResultDetails d = new ResultDetails();
        d.setSerialNumber(r.getSerialNumber());
        d.setCup(30);
        d.setProjectName("ALB");
        // The list holds one value per species: 30.0 is shown for a dog and 36.0 for a cat, as the
        // AdvancedInfo test checks.
        d.setResult("[30.0,36.0,45.0]");
        d.setUnit("g/L");
        d.setMainWavelengthAbsorbance("[0.9,1.0]");
        d.setCollectionTime("[1.0,2.0]");
        SQLiteDatabase db = SharedData.liteDatabase.getWritableDB();
        DatabaseUtils.saveDatabase(db, r, "result");
        DatabaseUtils.saveListDatabese(db, List.of(d), "result_details");
    }

    private static ListView list(History h) {
        return h.findViewById(R.id.listView);
    }

    /** Row i of the shown page as the table's adapter builds it; -1 is the header. */
    private static View row(History h, int i) {
        // Position i + 1 skips the header at position 0. Passing a null convertView makes the
        // adapter build a fresh view from its current data.
        return list(h).getAdapter().getView(i + 1, null, list(h));
    }

    /**
     * Clicks the row's first child, which is its checkbox, to select the record. TestScreenTest
     * also uses this.
     */
    static void check(History h, int i) {
        ((ViewGroup) row(h, i)).getChildAt(0).performClick();
    }

    /** Rows on the page and the page counter, e.g. "10 1/2". */
    private static String page(History h) {
        // The adapter count includes the header, so 1 is taken off. For example, 12 records at ten
        // per page read "10 1/2" and then "2 2/2".
        return (list(h).getAdapter().getCount() - 1) + " " + ((TextView) h.findViewById(R.id.cut)).getText();
    }

    private static void search(History h, String owner) {
        // The search button opens a dialog. The latest dialog is that one, so its owner field and
        // confirm button are taken from it.
        h.findViewById(R.id.searchBtn).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ownersName)).setText(owner);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
    }

    private static String column(String sql, String... args) {
        // Joins the first column of every row with commas and returns "" when no row matches.
        // try-with-resources closes the cursor.
        try (Cursor c = SharedData.liteDatabase.getReadableDB().rawQuery(sql, args)) {
            StringBuilder out = new StringBuilder();
            while (c.moveToNext()) out.append(out.length() > 0 ? "," : "").append(c.getString(0));
            return out.toString();
        }
    }

    @org.junit.Test
    public void listsTheWeekTenAPageAndPagesWithinQueryAndSearch() throws Exception {
        Test test = boot();
        // Eleven records belong to Ann and one (i 5) to Bob, all with species 1, shown as "Dog".
        for (int i = 0; i < 12; i++) save(i, i == 5 ? "Bob" : "Ann", 1);
        History h = history(test);
        assertEquals(1, config().getInt("language", -1));   // English, the default
        // Twelve records fill page 1 with ten rows and leave two for page 2.
        assertEquals("10 1/2", page(h));
        assertTrue(Host.texts(row(h, 0)).containsAll(List.of("2025090110", "Ann", "Adult", "Dog", "Female", "2 years 3 months")));
        h.findViewById(R.id.nextPage).performClick();
        assertEquals("2 2/2", page(h));
        // Searching for Bob leaves one record on a single page. Searching for Ann afterwards gives
        // her 11 records as 10 + 1, back on page 1.
        search(h, "Bob");
        assertEquals("1 1/1", page(h));
        search(h, "Ann");
        assertEquals("10 1/2", page(h));
        h.findViewById(R.id.nextPage).performClick();
        assertEquals("1 2/2", page(h));
        h.findViewById(R.id.prePage).performClick();
        assertEquals("10 1/2", page(h));
        ((EditText) h.findViewById(R.id.editBeginDate)).setText("2099-01-01");
        h.findViewById(R.id.btnQuery).performClick();
        assertEquals("0 1/1", page(h));
        ((EditText) h.findViewById(R.id.editBeginDate)).setText("2000-01-01");
        // Language 0 is set between queries and the next query shows "成年", so the language is read
        // each time the rows are built.
        config().edit().putInt("language", 0).commit();
        h.findViewById(R.id.btnQuery).performClick();
        assertEquals("10 1/2", page(h));
        assertTrue(Host.texts(row(h, 0)).contains("成年"));
        ((ViewGroup) row(h, -1)).getChildAt(0).performClick();
        assertTrue(((android.widget.CheckBox) ((ViewGroup) row(h, 9)).getChildAt(0)).isChecked());
    }

    /** Confirms the latest prompt once it shows the text. */
    private static void prompt(String text) {
        // The prompt must show the text within 10 s; only then is its confirm pressed.
        assertTrue(Host.runUntil(() -> Host.dialogTexts().contains(text), 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
    }

    /** The lines of the one CSV on the drive, which is then removed. */
    private static List<String> csv(File usb) throws Exception {
        // Exactly one .csv file must be present. Each export is therefore read and deleted before
        // the next one.
        File[] files = usb.listFiles((dir, name) -> name.endsWith(".csv"));
        assertEquals(1, files.length);
        // The file is decoded as GBK. The value lists appear with full-width commas in the
        // expected line, so splitting on "," still gives one field per column.
        List<String> lines = Files.readAllLines(files[0].toPath(), Charset.forName("GBK"));
        assertTrue(files[0].delete());
        return lines;
    }

    @org.junit.Test
    public void exportsTheSelectedOrAllResultsAsCsvToTheUsbDrive() throws Exception {
        Test test = boot();
        for (int i = 0; i < 3; i++) save(i, "Ann", 1);
        File usb = Host.usbDrive();
        History h = history(test);
        // Rows are newest first, so row 1 is record i 1, serial 2025090111.
        check(h, 1);
        h.findViewById(R.id.exportBtn).performClick();
        prompt(Language.exportSuccess);
        List<String> lines = csv(usb);
        // The export has the header line plus the one selected record.
        assertEquals(2, lines.size());
        assertEquals(Language.serialNumber, lines.get(0).split(",")[0]);
        // The line is compared up to ",[]", leaving out the fields after it. The tabs after S1 and
        // 1001 are part of the expected text.
        assertEquals("2025090111,S1\t,Serum/Plasma,1001\t,Liver Check,Ann,Rex,2 years 3 months,Female,Dog,ALB,[30.0，36.0，45.0],g/L,[0.9，1.0]", lines.get(1).substring(0, lines.get(1).indexOf(",[]")));
        h.findViewById(R.id.exportAllBtn).performClick();
        prompt(Language.exportSuccess);
        // Export all writes the header plus all three records.
        assertEquals(4, csv(usb).size());
    }

    @org.junit.Test
    public void deletesTheSelectedThenAllAfterThePromptAndTellsTheServer() throws Exception {
        Test test = boot();
        for (int i = 0; i < 3; i++) save(i, "Ann", 1);
        History h = history(test);
        check(h, 1);
        // Delete acts at once without a prompt, while delete all waits for one below.
        h.findViewById(R.id.deleteBtn).performClick();
        assertEquals("2 1/1", page(h));
        // Deleting sets the del flag to 1 and keeps the row. In id order, the second row saved (i
        // 1) is the one marked.
        assertEquals("0,1,0", column("SELECT del FROM result ORDER BY id"));
        // The server receives the deleted serial numbers as a JSON array.
        assertTrue(server.await("deleteUploadData", 1, 5000).get(0).text().contains("[\"2025090111\"]"));
        h.findViewById(R.id.deleteAllBtn).performClick();
        prompt(Language.deleteAllPrompt);
        assertEquals("0 1/1", page(h));
        // After delete all, every row is marked and the list shows none.
        assertEquals("1,1,1", column("SELECT del FROM result"));
    }

    @org.junit.Test
    public void printsTheSelectedResultsAfterThePrinterAnswersAndLeavesTheRowsAsTheyWere() throws Exception {
        Test test = boot();
        save(0, "Ann", 1);
        save(1, "Bob", 0);   // no species: the stored values are printed
        History h = history(test);
        check(h, 0);
        check(h, 1);
        // Both selected records are printed on each press, so two presses print four reports.
        for (int i = 0; i < 2; i++) {
            h.findViewById(R.id.printBtn).performClick();
            prompt(Language.printSuccess);
        }
        String printed = SerialPort.printed.toString("ISO-8859-1");
        // split with limit -1 keeps empty trailing parts, so four occurrences of the heading give
        // five parts.
        assertEquals(5, printed.split("Liver Check " + Language.report, -1).length);
        // The dog's record prints the single value 30.0.
        assertTrue(printed.contains("ALB                  30.0    g/L"));
        // Bob's record, with no species, prints the whole stored list.
        assertTrue(printed.contains("ALB                  [30.0,36.0,45.0]g/L"));
        // Printing leaves the selected rows and their texts as they were.
        assertTrue(Host.texts(row(h, 0)).contains("Liver Check"));
    }

    @org.junit.Test
    public void advancedInfoStepsThroughTheSelectionAndSavesWithoutTouchingTheDiskBatchNumber() throws Exception {
        Test test = boot();
        save(0, "Ann", 1);
        // Species 2 is shown as a cat.
        save(1, "Bob", 2);
        History h = history(test);
        check(h, 0);
        check(h, 1);
        // AdvancedInfo opens on the first selected record in list order, which is Ann's.
        h.findViewById(R.id.seniorBtn).performClick();
        AdvancedInfo info = Host.next(AdvancedInfo.class, 5000);
        assertEquals("Ann", ((EditText) info.findViewById(R.id.hostName)).getText().toString());
        View results = info.findViewById(R.id.testResultItem);
        assertTrue(Host.runUntil(() -> Host.texts(results).contains("30.0"), 5000));   // the dog's value
        // nextInfo steps to the next selected record, i 1, and reloads the results for its
        // species.
        info.findViewById(R.id.nextInfo).performClick();
        assertEquals("2025090111", ((TextView) info.findViewById(R.id.serialNumber)).getText().toString());
        assertTrue(Host.runUntil(() -> Host.texts(results).contains("36.0"), 5000));   // the cat's value
        ((EditText) info.findViewById(R.id.hostName)).setText("Carl");
        ((EditText) info.findViewById(R.id.yearsAge)).setText("3");
        // Years 3 with the stored months kept gives 3 × 12 + 3 = 39, which is the pet_age checked
        // below. The disk batch D250911 and the project number are saved unchanged.
        info.findViewById(R.id.confirm).performClick();
        History back = Host.next(History.class, 5000);
        assertEquals("Carl,39,D250911,1001", column("SELECT owners_name || ',' || pet_age || ',' || reagent_disk_batch_number || ',' || project_number FROM result WHERE serial_number = ?", "2025090111"));
        // Back on History, the edited row shows the new owner.
        assertTrue(Host.texts(row(back, 1)).contains("Carl"));
    }

    /** Points the LIS settings at a listener on this machine, as LISSetting saves them. */
    private void lis(String contactMethod, int port) {
        // "remoteIp", "port" and "contactMethod" are the keys the app's LIS link is set from.
        config().edit().putString("remoteIp", "127.0.0.1").putInt("port", port).putString("contactMethod", contactMethod).commit();
    }

    /** What the LIS reads from the link: one HL7 message from its PID segment up to the blank line that ends it. */
    private static String message(BufferedReader in) throws Exception {
        StringBuilder m = new StringBuilder();
        // Reads lines until a blank one or the end of the stream. substring throws if no "PID|"
        // was read, because indexOf then gives -1.
        for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) m.append(line).append('\n');
        return m.substring(m.indexOf("PID|"));
    }

    /** A dog's sample test of project 1001 (ALB 30.0 g/L) for the owner, as a user runs it on the Test screen; returns its serial number once saved. */
    private static String sampleTest(Test test, String owner) {
        // Reads the card and waits until its dialog names project 1001. The turntable must then
        // show 37.0° before Test is pressed.
        test.findViewById(R.id.readIDCard).performClick();
        assertTrue(Host.runUntil(() -> Host.dialogTexts().toString().contains(": 1001"), 10000));
        TextView rotary = test.findViewById(R.id.rotaryTemperature);
        assertTrue(Host.runUntil(() -> "37.0°".equals(rotary.getText().toString()), 10000));
        // from marks where this test's requests start, so the wait below matches only this test.
        int from = SerialPort.requests.size();
        test.findViewById(R.id.test).performClick();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.petSpecies) != null, 15000));
        android.app.Dialog pet = ShadowDialog.getLatestDialog();
        ((EditText) pet.findViewById(R.id.ownersName)).setText(owner);
        ((Spinner) pet.findViewById(R.id.petSpecies)).setSelection(1);
        // Idling between the two spinner selections lets the species change be handled before the
        // age group is set.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) pet.findViewById(R.id.petAgeGroup)).setSelection(2);
        pet.findViewById(R.id.confirm).performClick();
        // Once this request pair is seen, the looper is advanced 240 s at once so the countdown's
        // delayed steps run.
        assertTrue(Host.runUntil(() -> Host.requestsSince(from).contains("4/05 00 03, 1/07"), 20000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        // The serial number is looked up by owner, so each owner may appear in only one test of a
        // run.
        assertTrue(Host.runUntil(() -> !column("SELECT serial_number FROM result WHERE owners_name = ?", owner).isEmpty(), 20000));
        return column("SELECT serial_number FROM result WHERE owners_name = ?", owner);
    }

    @org.junit.Test
    public void aFinishedTestAndHistoryUploadsReachTheServerAndTheLisOverTcpAndUdp() throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        // Port 0 takes any free port. The TCP backlog is 1, and both sockets are bound to loopback
        // only.
        try (ServerSocket tcp = new ServerSocket(0, 1, local); DatagramSocket udp = new DatagramSocket(0, local)) {
            tcp.setSoTimeout(20000);
            udp.setSoTimeout(20000);
            lis("TCP", tcp.getLocalPort());
            Test test = boot("idcard.file", "src/test/resources/project-1001.json", "scan.code", "001-1001-3@35503532", "light.30.3", "40000,4000,40000,4000");   // no disk batch: one code serves both tests
            // The app links to the LIS while booting, so accept returns the app's connection. That
            // is why it comes after boot.
            Socket link = tcp.accept();
            link.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
            // Setting the flag skips the wait that the app otherwise has at boot.
            SharedData.temperatureState = true;
            // with auto upload switched off in the LIS settings, a finished test sends nothing on its own
            config().edit().putBoolean("autoUploadSwitch", false).commit();
            String unsent = sampleTest(test, "Bob");
            config().edit().putBoolean("autoUploadSwitch", true).commit();
            String sn = sampleTest(test, "Ann");
            String sent = message(in);
            // The first message on the link is Ann's. This shows that Bob's test, finished with
            // auto upload off, sent nothing.
            assertTrue(sent, sent.startsWith("PID|1|||||Adult|0||Ann|Dog\nOBR|1|1001|Liver Check|||" + sn + "|"));
            assertTrue(sent, sent.contains("\nOBX|1|NM||ALB|30.0↑|g/L|20.0~25.0|"));
            // the same result from History, over TCP and then over UDP
            History h = history(test);
            search(h, "Ann");
            check(h, 0);
            h.findViewById(R.id.uploadBtn).performClick();
            prompt(Language.uploadSuccess);
            // An upload from History over TCP sends exactly the message the finished test sent on
            // its own.
            assertEquals(sent, message(in));
            // The settings switch to UDP between two uploads, so each upload reads the contact
            // method again.
            lis("UDP", udp.getLocalPort());
            h.findViewById(R.id.uploadBtn).performClick();
            prompt(Language.uploadSuccess);
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            udp.receive(packet);
            String datagram = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertEquals(sent, datagram.substring(datagram.indexOf("PID|")));
            // Ann's serial appears in three server posts: the finished test's and the two History
            // uploads.
            assertEquals(3, server.posts("receiveUploadData").stream().filter(p -> p.text().contains("TestInformation") && p.text().contains(sn)).count());
            assertTrue(server.posts("receiveUploadData").stream().noneMatch(p -> p.text().contains(unsent)));
        }
    }

    @org.junit.Test
    public void aBatchUploadNamesTheRecordTheServerRefusedAndSendsTheOthersToTheLis() throws Exception {
        Test test = boot();
        save(0, "Ann", 1);
        save(1, "Bob", 3);
        // the horse's ALB list is one kept from before horses had a value
        SharedData.liteDatabase.getWritableDB().execSQL("UPDATE result_details SET result = '[30.0,36.0]' WHERE serial_number = ?", new Object[]{"2025090111"});
        // a server that refuses the dog's record at once and accepts the horse's a little later, so the last reply is a success
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.setExecutor(Executors.newCachedThreadPool());
        refusing.createContext("/", ex -> {
            // The reply is a refusal only when the body holds the dog record's serial.
            boolean refuse = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("2025090110");
            try {
                // Delaying the accepted reply makes it arrive after the refusal.
                if (!refuse) Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The HTTP status is always 200. The refusal is carried in the JSON code, 500 instead
            // of 200.
            byte[] body = ("{\"code\":" + (refuse ? 500 : 200) + ",\"msg\":\"ok\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            udp.setSoTimeout(20000);
            lis("UDP", udp.getLocalPort());
            config().edit().putString("serverAddress", "http://127.0.0.1:" + refusing.getAddress().getPort()).commit();
            History h = history(test);
            check(h, 0);
            check(h, 1);
            for (int i = 0; i < 2; i++) {   // the second batch names only its own refusal
                h.findViewById(R.id.uploadBtn).performClick();
                prompt("2025090110" + Language.uploadFail);
            }
            String horse = "";
            // Datagrams may come for either record, so reading continues until the horse's serial
            // is seen.
            while (!horse.contains("|2025090111|")) {
                DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                udp.receive(packet);
                horse = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            }
            assertTrue(horse, horse.contains("\nOBX|1|NM||ALB||g/L|0.0~0.0|"));   // no value for a horse: blank
        } finally {
            refusing.stop(0);
        }
    }

    @org.junit.Test
    public void aBootWithABoardErrorRelinksToTheLisOnTheSavedPort() throws Exception {
        try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            tcp.setSoTimeout(20000);
            lis("TCP", tcp.getLocalPort());
            // a link left from before, to an LIS that sends nothing
            SharedData.tcpClient = new com.prinono.biochemical.utils.networkTransmission.TCPClient("127.0.0.1", tcp.getLocalPort());
            SharedData.tcpClient.connect();
            Socket old = tcp.accept();
            old.setSoTimeout(20000);
            // The old link must be up before the boot, so the boot itself is what has to replace
            // it.
            assertTrue(Host.runUntil(() -> SharedData.tcpClient.isConnected(), 5000));
            // fault.3 set to "0,7" makes the boot hit a board error, which is shown as
            // Language.openHoleMotorError.
            launch("fault.3", "0,7");
            assertTrue(Host.runUntil(() -> Host.dialogTexts().toString().contains(Language.openHoleMotorError), 20000));
            // read returns -1, the end of the stream, once the app has closed the old link.
            assertEquals(-1, old.getInputStream().read());
            // The new link is accepted and closed at once, which the next check must notice.
            tcp.accept().close();
            // the LIS closing the new link is seen
            assertTrue(Host.runUntil(() -> !SharedData.tcpClient.isConnected(), 5000));
        }
    }
}
