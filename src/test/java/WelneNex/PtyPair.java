package WelneNex;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** A socat pty pair: the program opens host, the test plays the robot on the other end. */
class PtyPair implements AutoCloseable {
    final String host;
    final InputStream fromHost;
    final OutputStream toHost;
    private final Process socat;

    PtyPair() throws Exception {
        Path dir = Files.createTempDirectory("pty");
        host = dir + "/host";
        String robot = dir + "/robot";
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host,
                                   "pty,raw,echo=0,link=" + robot).inheritIO().start();
        while (!Files.exists(Path.of(host)) || !Files.exists(Path.of(robot)))
            Thread.sleep(50);
        fromHost = new FileInputStream(robot);
        toHost = new FileOutputStream(robot);
    }

    /** Reads exactly n bytes sent by the program. */
    byte[] read(int n) throws IOException {
        byte[] b = new byte[n];
        new DataInputStream(fromHost).readFully(b);
        return b;
    }

    public void close() {
        socat.destroy();
    }
}
