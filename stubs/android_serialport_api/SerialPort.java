/*
 * Stand-in for the analyzer's serial devices, used in runs and tests. It has no JNI and opens no
 * device file: the boards (mainboard 0, turntable 1, pipette 2, hole 3, photometer 4) and the
 * thermal printer are simulated in memory.
 *
 * Boards (any baud rate except 9600): each command frame written (55 drv len len ctrl data ck ck
 * AA, escaped as SerialPortUtil.endFrame escapes it) gets exactly one reply frame for the same
 * drive. The reply is queued about 5 ms after the write, once the writing thread has gone on to
 * wait, and each read() returns one whole frame.
 * Printer (9600 baud): the status query 1C 76 00 is answered with one byte (04). Every other byte
 * is kept in {@link #printed}. The printer sends nothing unasked.
 *
 * Configuration: a UTF-8 java.util.Properties file named by -Dserialstub.config=path and read at
 * class load. A test can replace it at any time with {@link #configure(Properties)} or
 * {@link #load(String)}. A "list" holds comma-separated values: the k-th use takes the k-th value,
 * and the last value repeats. The default for an absent key is given in brackets.
 *   device.number              device number, ASCII, at most 50 characters [empty]
 *   device.machineCode         machine code as hex digits; the program stores the same hex text [empty]
 *   device.institutionName     sent as GB2312; a register command replaces it [empty]
 *   device.institutionAddress  the same [empty]
 *   device.areaCode            area code as hex digits, e.g. 0003; the program stores this text [00]
 *   register.status            status in the register reply; 1 or 2 means registered [1]
 *   temp.rotary, temp.ambient  list of °C, e.g. 37.00 [0]
 *   temp.overheat              list; 1 reports over-temperature [0]
 *   temp.source                PID temperature source in the parameter reply [0]
 *   scan.code                  text the scanner reads [none: the scan times out, status 2]
 *   idcard.file                path of the ID card's JSON, sent as UTF-8 [none: no card, error 1]
 *   light.<cup>.<led>          list of intensities read at that cup with that LED (0..7)
 *   light.default              list for readings that no light.<cup>.<led> key covers [0]
 *   fault.<drive>              list of error codes in the drive's motion and status replies [0]
 *   sensor.<6|7|8>             list of pipette sensor states; 1 is normal [1]
 *   version.<drive>            firmware version a.b.c.d [1.0.0.0]
 *   printer.status             hex byte that answers 1C 76 00; 55 means out of paper [04]
 *   reply.delayMs              delay before a reply is queued [5]
 * Tests read {@link #requests} (each board frame received, unescaped) and {@link #printed}.
 */
package android_serialport_api;

import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;

public class SerialPort {

    /** One command frame received on a board port, unescaped, from 55 to AA. */
    public record Request(String device, byte[] frame) {
        public int drive() { return frame[1] & 0xFF; }
        public int ctrl() { return frame[4] & 0xFF; }
        /** Number of data bytes (byte 5 up to the checksum). */
        public int dataLength() { return frame.length - 8; }
        /** Byte i of the frame (5 is the first data byte), or 0 beyond the data. */
        public int at(int i) { return i < frame.length - 3 ? frame[i] & 0xFF : 0; }
        /** For example "1/07 00 00 00 00 00 0A": drive/control, then the data bytes. */
        @Override public String toString() {
            StringBuilder s = new StringBuilder(String.format("%d/%02X", drive(), ctrl()));
            for (int i = 5; i < frame.length - 3; i++) s.append(String.format(" %02X", frame[i]));
            return s.toString();
        }
    }

    /** Every board frame received, in order. */
    public static final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Every byte written to the printer, except the status queries. */
    public static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private static final Charset GB2312 = Charset.forName("GB2312"), GBK = Charset.forName("GBK");
    private static final Object LOCK = new Object();
    private static final ScheduledExecutorService LATER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "serial-stand-in");
        t.setDaemon(true);
        return t;
    });
    private static Properties cfg = new Properties();
    private static final Map<String, Integer> uses = new HashMap<>();   // list key -> values taken
    private static int turntable = -1;                                  // last turntable target
    private static byte[] card;                                         // ID card memory
    private static final ByteArrayOutputStream firmware = new ByteArrayOutputStream();

    static {
        String path = System.getProperty("serialstub.config");
        try {
            if (path != null) load(path);
        } catch (RuntimeException e) {
            System.err.println("serial stand-in: cannot read " + path + ": " + e);
        }
    }

    /** Replaces the configuration and restarts every list, the turntable and the ID card. */
    public static void configure(Properties p) {
        synchronized (LOCK) {
            cfg = new Properties();
            cfg.putAll(p);
            uses.clear();
            turntable = -1;
            card = null;
        }
    }

    /** Reads a UTF-8 properties file and passes it to {@link #configure(Properties)}. */
    public static void load(String path) {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(Path.of(path), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        configure(p);
    }

    private final String device;
    private final boolean printer;
    private final BlockingDeque<byte[]> rx = new LinkedBlockingDeque<>();
    private final Queue<Map.Entry<Thread, byte[]>> due = new ArrayDeque<>();   // replies waiting for their writer
    private int held;                                                           // checks of the first of them
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private volatile boolean closed;

    /**
     * Only the baud rate is used, and only to choose the printer (9600) or a board. dataBits,
     * stopBits and parity are ignored and nothing here can fail, whereas the library opens the
     * device file natively and throws when it cannot.
     */
    public SerialPort(File device, int baudrate, int dataBits, int stopBits, char parity) {
        this.device = device.getPath();
        this.printer = baudrate == 9600;
    }

    /**
     * Both streams live in memory, whereas with the library they are a FileInputStream and a
     * FileOutputStream on the opened device.
     */
    public InputStream getInputStream() { return in; }

    public OutputStream getOutputStream() { return out; }

    /** Makes an idle read() return -1, so that a reader loop can end. */
    public void close() { closed = true; }

    private final InputStream in = new InputStream() {
        @Override public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
        }

        /** Blocks until a reply is queued, then returns that one frame (the rest later if len is short). */
        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            try {
                byte[] f;
                while ((f = rx.pollFirst(100, TimeUnit.MILLISECONDS)) == null) {
                    if (closed) return -1;
                }
                int n = Math.min(len, f.length);
                System.arraycopy(f, 0, b, off, n);
                if (n < f.length) rx.offerFirst(Arrays.copyOfRange(f, n, f.length));
                return n;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
    };

    private final OutputStream out = new OutputStream() {
        @Override public void write(int b) { write(new byte[]{(byte) b}, 0, 1); }

        // A device write just sends the bytes; here board bytes collect in pending across calls,
        // each complete 55…AA frame in them is answered, and an unfinished frame waits for the
        // next write.
        @Override public void write(byte[] b, int off, int len) {
            synchronized (LOCK) {
                if (printer) {
                    // The status query is recognised only when it comes as one three-byte write;
                    // split across writes, its bytes end up in printed.
                    if (len == 3 && b[off] == 0x1C && b[off + 1] == 0x76 && b[off + 2] == 0) {
                        later(new byte[]{(byte) Integer.parseInt(cfg.getProperty("printer.status", "04").trim(), 16)});
                    } else {
                        printed.write(b, off, len);
                    }
                    return;
                }
                pending.write(b, off, len);
                byte[] buf = pending.toByteArray();
                int start = -1, used = 0;
                for (int i = 0; i < buf.length; i++) {
                    if (start < 0) {                           // bytes before a 55 are dropped
                        if (buf[i] == 0x55) start = i; else used = i + 1;
                    } else if (buf[i] == (byte) 0xAA) {        // only the end byte is an unescaped AA
                        receive(unescape(Arrays.copyOfRange(buf, start, i + 1)));
                        start = -1;
                        used = i + 1;
                    }
                }
                pending.reset();
                pending.write(buf, used, buf.length - used);
            }
        }
    };

    private void later(byte[] reply) {
        long delay = Long.parseLong(cfg.getProperty("reply.delayMs", "5").trim());
        Thread writer = Thread.currentThread();
        LATER.schedule(() -> {
            due.add(Map.entry(writer, reply));
            if (due.size() == 1) deliver();                    // else a check is already pending
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Queues the due replies in order, each once the thread that wrote its command has gone on to
     * wait (or after a second): a board answers when its move ends, after the program has marked
     * the move pending. Runs on the LATER thread only.
     */
    private void deliver() {
        Map.Entry<Thread, byte[]> r;
        // held counts 1 ms rechecks of the head reply, so a writer that stays RUNNABLE gets its
        // reply after about 1000 checks, roughly a second, and the replies behind it wait as well.
        while ((r = due.peek()) != null && (r.getKey().getState() != Thread.State.RUNNABLE || ++held > 1000)) {
            rx.offerLast(due.poll().getValue());
            held = 0;
        }
        if (r != null) LATER.schedule(this::deliver, 1, TimeUnit.MILLISECONDS);
    }

    /** Undoes 1B 00 -> 1B, 1B E7 -> 55 and 1B E8 -> AA between the 55 and the AA. */
    private static byte[] unescape(byte[] f) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < f.length; i++) {
            int next = i > 0 && i + 1 < f.length - 1 ? f[i + 1] & 0xFF : -1;
            boolean esc = f[i] == 0x1B && (next == 0x00 || next == 0xE7 || next == 0xE8);
            o.write(!esc ? f[i] : next == 0x00 ? 0x1B : next == 0xE7 ? 0x55 : 0xAA);
            if (esc) i++;
        }
        return o.toByteArray();
    }

    private void receive(byte[] f) {
        if (f.length < 8) return;                          // too short to be a frame
        Request r = new Request(device, f);
        requests.add(r);
        int sum = (f[f.length - 3] & 0xFF) << 8 | (f[f.length - 2] & 0xFF);
        for (int i = 1; i < f.length - 3; i++) sum += f[i] & 0xFF;
        if ((sum & 0xFFFF) != 0) {
            System.err.println("serial stand-in: bad checksum, not answered: " + r);
            return;
        }
        byte[] body;
        try {
            body = answer(r);
        } catch (Exception e) {                            // malformed data or config: plain status
            System.err.println("serial stand-in: " + e + " while answering " + r);
            body = cat(r.drive(), r.ctrl(), r.at(5), r.at(6), int32(0));
        }
        later(frame(body));
    }

    /** The reply without 55, length, checksum and AA: drive, control, data. */
    private static byte[] answer(Request q) throws Exception {
        int d = q.drive(), c = q.ctrl(), b5 = q.at(5), b6 = q.at(6);
        if (c == 0x0A) return upgrade(q);
        if (d == 1 && c == 0x07) turntable = q.dataLength() >= 6 ? int32(q.frame(), 7) : -1;
        if (d == 0) {
            switch (c) {
                case 0x00: return cat(d, c, b5, b6, u16((int) next("temp.source", 0)));
                case 0x01: return cat(d, c, b5, b6, int32(b5 != 0 ? (long) next("temp.overheat", 0)
                        : Math.round(next(b6 == 3 ? "temp.ambient" : "temp.rotary", 0) * 100)));
                case 0x03: String code = cfg.getProperty("scan.code");
                    return code == null ? cat(d, c, 2, 0) : cat(d, c, 0, 0, code.getBytes(GB2312));
                case 0x04: return idCard(q);
                case 0x07: return cat(d, c, 4, version(d));
                case 0x08: byte[] no = text("device.number").getBytes(StandardCharsets.US_ASCII);
                    return cat(d, c, b5, no.length, no);
                case 0x09: if (b5 == 1) return register(q);
                    byte[] reg = registration(b6);
                    return cat(d, c, b5, b6, reg.length, reg);
            }
        }
        if (c == 0x08) return cat(d, c, 4, version(d));
        if (c == 0x07) return cat(d, c, b5, b6, (int) next("fault." + d, 0));          // motion: b7
        if (d == 2 && c == 0x06 && b5 >= 6 && b5 <= 8) return cat(d, c, b5, b6, int32((long) next("sensor." + b5, 1)));
        if (d == 4 && c == 0x04) return cat(d, c, b5, b6, (int) next("fault." + d, 0));  // LED: b7
        if (d == 4 && c == 0x05) return cat(d, c, b5, b6, 0, int32(light(b6)));          // b8-11
        if (d == 4 && c == 0x06) {                                    // b5 count, b6-37 eight slots
            byte[] slots = new byte[32];
            for (int led = 0; led < 8; led++) {
                if (q.at(6 + led) != 0) System.arraycopy(int32(light(led)), 0, slots, led * 4, 4);
            }
            return cat(d, c, b5, slots);
        }
        return cat(d, c, b5, b6, int32((long) next("fault." + d, 0)));  // board states, buzzer, ...
    }

    /** Next intensity at the cup under the photometer; inverts the cup-to-target map of SerialPortUtil.gather. */
    private static long light(int led) {
        int cup = turntable < 0 ? -1 : turntable < 25 ? turntable + 20 : turntable - 25;
        String key = "light." + cup + "." + led;
        return (long) next(cfg.containsKey(key) ? key : "light.default", 0);
    }

    /** 0/09 00 type: 0 machine code, 1 institution name, 2 address, 3 area code. */
    private static byte[] registration(int type) {
        switch (type) {
            case 0: return HexFormat.of().parseHex(text("device.machineCode"));
            case 1: return text("device.institutionName").getBytes(GB2312);
            case 2: return text("device.institutionAddress").getBytes(GB2312);
            case 3: return HexFormat.of().parseHex(cfg.getProperty("device.areaCode", "00").trim());
            default: return new byte[0];
        }
    }

    /** 0/09 01 00, nameLen name addrLen addr 04 code(4): keeps name and address; reply b6 0, b7 status. */
    private static byte[] register(Request q) {
        byte[] f = q.frame();
        int at = 7, n = f[at] & 0xFF;
        cfg.setProperty("device.institutionName", new String(f, at + 1, n, GBK));
        at += 1 + n;
        cfg.setProperty("device.institutionAddress", new String(f, at + 1, f[at] & 0xFF, GBK));
        return cat(0, 0x09, 1, 0, (int) next("register.status", 1));
    }

    /** 0/04 00 addr(2) [len(2)]: reply b6 status (1 no card, 2 bad address, 4 unreadable), b7-8 length, data from b9. */
    private static byte[] idCard(Request q) {
        int addr = q.at(6) << 8 | q.at(7), len = q.dataLength() >= 5 ? q.at(8) << 8 | q.at(9) : 1024;
        String path = cfg.getProperty("idcard.file");
        if (path == null) return cat(0, 4, q.at(5), 1);
        if (addr == 0 || card == null) {
            try {   // card memory: the JSON, then zeros to a 1024 boundary, at least 5 (the end mark)
                byte[] json = Files.readAllBytes(Path.of(path.trim()));
                card = Arrays.copyOf(json, (json.length + 5 + 1023) / 1024 * 1024);
            } catch (IOException e) {
                return cat(0, 4, q.at(5), 4);
            }
        }
        if (addr >= card.length) return cat(0, 4, q.at(5), 2);
        byte[] block = Arrays.copyOfRange(card, addr, Math.min(card.length, addr + len));
        return cat(0, 4, q.at(5), 0, u16(block.length), block);
    }

    /** d/0A mode packet(2) size(2) data: packet 0 is ready (reply 0), FFFF ends (6, or 5 if length or MD5 differ), others ack 1. */
    private static byte[] upgrade(Request q) throws Exception {
        int d = q.drive(), packet = q.at(6) << 8 | q.at(7);
        byte[] f = q.frame(), data = Arrays.copyOfRange(f, Math.min(10, f.length - 3), f.length - 3);
        if (packet == 0) firmware.reset();
        else if (packet != 0xFFFF) firmware.write(data, 0, data.length);
        if (packet != 0xFFFF) return cat(d, 0x0A, packet == 0 ? 0 : 1);
        byte[] image = firmware.toByteArray(), md5 = MessageDigest.getInstance("MD5").digest(image);
        boolean ok = data.length >= 20 && image.length == int32(data, 0) && Arrays.equals(md5, Arrays.copyOfRange(data, 4, 20));
        return cat(d, 0x0A, ok ? 6 : 5);
    }

    /**
     * 55, then drive, length (frame size - 2), control, data and the checksum (the sum of those
     * bytes plus it is 0 mod 0x10000), escaped as SerialPortUtil.endFrame escapes them; then AA.
     */
    private static byte[] frame(byte[] body) {
        byte[] raw = cat(body[0] & 0xFF, u16(body.length + 4), Arrays.copyOfRange(body, 1, body.length));
        int sum = 0;
        for (byte b : raw) sum += b & 0xFF;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x55);
        for (byte b : cat(raw, u16(-sum & 0xFFFF))) {
            boolean esc = b == (byte) 0xAA || b == 0x1B || b == 0x55;
            if (esc) o.write(0x1B);
            o.write(!esc ? b : b == 0x55 ? 0xE7 : b == 0x1B ? 0x00 : 0xE8);
        }
        o.write(0xAA);
        return o.toByteArray();
    }

    /** Next value of a list key: the k-th use takes the k-th value, and the last value repeats. */
    private static double next(String key, double absent) {
        String v = cfg.getProperty(key);
        if (v == null || v.isBlank()) return absent;
        String[] values = v.split(",");
        int k = uses.merge(key, 1, Integer::sum) - 1;
        return Double.parseDouble(values[Math.min(k, values.length - 1)].trim());
    }

    private static String text(String key) { return cfg.getProperty(key, "").trim(); }

    private static byte[] version(int drive) {
        String[] p = cfg.getProperty("version." + drive, "1.0.0.0").trim().split("\\.");
        byte[] v = new byte[4];
        for (int i = 0; i < 4 && i < p.length; i++) v[i] = (byte) Integer.parseInt(p[i]);
        return v;
    }

    private static byte[] u16(int v) { return new byte[]{(byte) (v >> 8), (byte) v}; }

    private static byte[] int32(long v) { return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }

    private static int int32(byte[] b, int i) {
        return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
    }

    /** Joins ints (one byte each) and byte arrays. */
    private static byte[] cat(Object... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof byte[] b) o.write(b, 0, b.length);
            else o.write((Integer) p);
        }
        return o.toByteArray();
    }
}
