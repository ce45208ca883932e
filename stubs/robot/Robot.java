// Stand-in for the robot (a device, not rebuilt here): it plays the robot's side of the serial line
// on one end of a socat pty pair, so that the terminal's jobs can be tried without a robot.
// Usage: java -cp target/classes robot.Robot /tmp/robot
package robot;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

public class Robot {
    // handlers of the instruments and actors that it announces (below 128)
    static final int BUMPER = 1, SPEED = 2, POSITION = 3, BEEP = 4, TARGET = 5;
    static final int MAX_EVENTS = 0x10000; // the terminal takes no longer event buffer

    final InputStream in;
    final OutputStream out;
    final long start = System.currentTimeMillis();
    final ArrayDeque<byte[]> records = new ArrayDeque<>(); // the event buffer, oldest first
    int eventBytes = 0;
    volatile boolean frozen = false;
    boolean loading = false; // after "run sloader": S-record lines follow
    int srecords, sbytes;

    Robot(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        String path = args.length > 0 ? args[0] : "/tmp/robot";
        Robot robot = new Robot(new FileInputStream(path), new FileOutputStream(path));
        robot.say("Robot stand-in ready.");
        robot.announce();
        Thread updates = new Thread(robot::updates);
        updates.setDaemon(true);
        updates.start();
        robot.listen();
    }

    /** Strings as their bytes, numbers as one byte each, int[] {v} as 4 bytes, big-endian. */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object p : parts)
            if (p instanceof String)
                b.writeBytes(((String) p).getBytes());
            else if (p instanceof byte[])
                b.writeBytes((byte[]) p);
            else if (p instanceof int[])
                for (int shift = 24; shift >= 0; shift -= 8)
                    b.write(((int[]) p)[0] >> shift);
            else
                b.write((Integer) p);
        return b.toByteArray();
    }

    synchronized void send(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    /** A line on its console. */
    void say(String line) throws IOException {
        System.out.println(line);
        send((line + "\r\n").getBytes());
    }

    /** The creation sequences: @Ia, handler, type, J, name, NUL, M, count, parameters, K. */
    void announce() throws IOException {
        create(BUMPER, 0, "bumper");
        // mode slider and decimal, 1 byte, from 0 to 200
        create(SPEED, 1, "speed", 0x03, 1, new int[] {0}, new int[] {200});
        // mode slider, decimal and min/max, from 0 to 1000, two unsigned 2-byte elements x and y
        create(POSITION, 2, "position", 0x13, 2, new int[] {0}, new int[] {1000}, -2 & 0xFF, "x", -2 & 0xFF, "y");
        create(BEEP, 3, "beep");
        // mode slider and decimal, value 100, from 0 to 1000
        create(TARGET, 4, "target", 0x03, new int[] {100}, new int[] {0}, new int[] {1000});
    }

    void create(int handler, int type, String name, Object... parameters) throws IOException {
        byte[] p = bytes(parameters);
        send(bytes("@Ia", handler, type, "J", name, 0, "M", p.length, p, "K"));
    }

    /** While not frozen, values that change, sent as @In updates and kept as event records. */
    void updates() {
        try {
            for (int round = 0; ; round++) {
                Thread.sleep(200);
                if (frozen)
                    continue;
                update(BUMPER, bytes(round / 5 % 2));
                int speed = round % 58 < 29 ? round % 29 * 7 : 196 - round % 29 * 7;
                update(SPEED, bytes(noK(speed)));
                int x = noK(500 + (int) (400 * Math.cos(round / 10.0)));
                int y = noK(500 + (int) (400 * Math.sin(round / 10.0)));
                update(POSITION, bytes(x >> 8, x & 0xFF, y >> 8, y & 0xFF));
            }
        } catch (Exception e) {
            System.out.println("updates: " + e);
        }
    }

    /** A 'K' byte in a payload would end the sequence early for the terminal's text filter. */
    static int noK(int value) {
        return (value & 0xFF) == 'K' ? value + 1 : value;
    }

    void update(int handler, byte[] payload) throws IOException {
        send(bytes("@In", handler, payload, "K"));
        record(handler, payload);
    }

    /** An event record: 0x40, handler, time (4 bytes, big-endian), payload. */
    synchronized void record(int handler, byte[] payload) {
        int time = (int) (System.currentTimeMillis() - start);
        byte[] r = bytes(0x40, handler, new int[] {time}, payload);
        while (eventBytes + r.length > MAX_EVENTS)
            eventBytes -= records.removeFirst().length;
        records.addLast(r);
        eventBytes += r.length;
    }

    synchronized byte[] eventBuffer() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] r : records)
            b.writeBytes(r);
        return b.toByteArray();
    }

    int next() throws IOException {
        int b = in.read();
        if (b < 0)
            throw new IOException("serial line closed");
        return b;
    }

    /** What the terminal sends: @I...K sequences, console text and S-record lines. */
    void listen() throws IOException {
        StringBuilder line = new StringBuilder();
        while (true) {
            int b = next();
            if (b == '@') {
                b = next();
                if (b == 'I') {
                    sequence();
                    continue;
                }
                plain('@', line);
            }
            plain(b, line);
        }
    }

    void plain(int b, StringBuilder line) throws IOException {
        if (!loading)
            send(b == '\n' ? "\r\n".getBytes() : bytes(b)); // echo
        if (b == '\n' || b == '\r') {
            if (loading)
                loaderLine(line.toString().trim());
            else
                command(line.toString().trim());
            line.setLength(0);
        } else
            line.append((char) b);
    }

    void sequence() throws IOException {
        int c = next();
        if (c == 'b') { // actor: handler, length, payload, K
            int handler = next(), length = next();
            byte[] payload = new byte[length];
            for (int i = 0; i < length; i++)
                payload[i] = (byte) next();
            next(); // K
            if (length == 0) {
                say("button " + handler + " pressed");
                record(handler, payload);
            } else {
                int value = 0;
                for (byte p : payload)
                    value = value << 8 | (p & 0xFF);
                say("actor " + handler + ": value " + value);
            }
            return;
        }
        StringBuilder sb = new StringBuilder().append((char) c);
        for (int k = next(); k != 'K'; k = next())
            sb.append((char) k);
        String name = sb.toString();
        if (name.equals("fReEze"))
            frozen = true;
        else if (name.equals("thaw"))
            frozen = false;
        else if (name.equals("spit")) {
            byte[] events = eventBuffer();
            send(bytes("@Ix", new int[] {events.length}, "J", events, "K"));
        }
    }

    void command(String line) throws IOException {
        if (line.equals("restart"))
            say("Robot stand-in ready.");
        else if (line.equals("run sloader")) {
            say("sloader: waiting for S-records");
            loading = true;
            srecords = sbytes = 0;
        }
    }

    /** S1, S2 and S3 lines carry data after a 2, 3 or 4 byte address; S7, S8 and S9 end the file. */
    void loaderLine(String line) throws IOException {
        if (line.length() < 4 || line.charAt(0) != 'S')
            return;
        char type = line.charAt(1);
        int count = Integer.parseInt(line.substring(2, 4), 16); // address, data and checksum bytes
        if (type >= '1' && type <= '3') {
            srecords++;
            sbytes += count - (type - '1' + 2) - 1;
        } else if (type >= '7' && type <= '9') {
            loading = false;
            say("sloader: " + srecords + " records, " + sbytes + " data bytes received");
        }
    }
}
