package WelneNex;

import static WelneNex.TestSupport.components;
import static WelneNex.TestSupport.printed;
import static WelneNex.TestSupport.waitFor;
import static WelneNex.TestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class MainTest {

    static long terminals() {
        return Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && f.getTitle().equals("Terminal")).count();
    }

    @Test
    void startPrintsUsageAndSpeedErrorAndOpensTerminalWithoutPort() throws Throwable {
        long before = terminals();
        String out = printed(() -> Main.main(new String[] {"-help", "-speed", "fast", "-port", "/no/such/port"}));
        assertTrue(out.contains("usage: -port <comport>"), out);
        assertTrue(out.contains("Setting Serial Port Speed:\n  java.lang.NumberFormatException"), out);
        assertTrue(out.contains("Communication speed set to 38400 bps."), out);
        assertTrue(out.contains("Creating Main:\n  javax.comm.NoSuchPortException: /no/such/port"), out);
        waitFor(() -> terminals() == before + 1);
        Main main = new Main("/no/such/port", 38400);
        out = printed(() -> {
            main.sendData("@IthawK".getBytes());
            main.actionPerformed(new ActionEvent(this, 0, "ANALYZE"));
        });
        assertTrue(out.contains("Sending Data: java.io.IOException: no serial port"), out);
    }

    @Test
    void terminalShowsRobotTextAndSendsTypedKeys() throws Exception {
        try (PtyPair pty = new PtyPair()) {
            Main main = new Main(pty.host, 38400);
            main.openTerminalWindow();
            pty.toHost.write("hello @In\u0002".getBytes());
            waitFor(() -> main.terminalText.getText().equals("hello "));
            pty.toHost.write("\u0005K world\n".getBytes());
            waitFor(() -> main.terminalText.getText().equals("hello  world\n"));

            for (char c : "ls\n".toCharArray())
                SwingUtilities.invokeAndWait(() -> main.terminalText.dispatchEvent(
                        new KeyEvent(main.terminalText, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c)));
            assertEquals("ls\n", new String(pty.read(3)));
        }
    }

    @Test
    void displayShowsEachCharacterOutsideSequencesOnce() {
        String[][] chunksAndShown = {
            {"Khepera ready OK\r\n@In\u0002\u0005K", "Khepera ready OK\r\n"},
            {"ab@IthawKcd@In\u0002", "\u0005Kef", "abcdef"},
            {"hello @In\u0002", "\u0005K world", "hello  world"},
        };
        for (String[] c : chunksAndShown) {
            Main main = new Main("/no/such/port", 38400);
            main.terminalText = new JTextArea();
            for (int i = 0; i < c.length - 1; i++)
                main.displayCleanBuffer(c[i]);
            assertEquals(c[c.length - 1], main.terminalText.getText());
        }
    }

    @Test
    void freezeSendsFreezeTwiceThenThawTwice() throws Exception {
        Main main = new Main("/no/such/port", 38400);
        ByteArrayOutputStream port = new ByteArrayOutputStream();
        main.serialOutput = port;
        main.openTerminalWindow();
        SwingUtilities.invokeAndWait(main.but_freeze::doClick);
        assertEquals("@IfReEzeK@IfReEzeK", port.toString());
        port.reset();
        SwingUtilities.invokeAndWait(main.but_freeze::doClick);
        assertEquals("@IthawK@IthawK", port.toString());
    }

    @Test
    void uploadAtStartSendsRestartLoaderThenFile() throws Exception {
        String srec = "S00600004844521B\nS1070000414243446E\nS9030000FC\n";
        Path file = Files.createTempFile("prog", ".s37");
        Files.writeString(file, srec);
        try (PtyPair pty = new PtyPair()) {
            Main.main(new String[] {"-port", pty.host, "-upload", file.toString()});
            String sent = "restart\nrun sloader\n\r" + srec;
            assertEquals(sent, new String(pty.read(sent.length())));
        }
    }

    @Test
    void uploadOfEmptyOrMissingFileSendsNothing() throws Throwable {
        ByteArrayOutputStream port = new ByteArrayOutputStream();
        Path empty = Files.createTempFile("empty", ".s37");
        String out = printed(() -> {
            new upLoad(empty.toString(), port);
            new upLoad(empty + ".missing", port);
        });
        assertEquals(2, out.split("empty file!", -1).length - 1, out);
        assertEquals(0, port.size());
    }

    @Test
    void aboutShowsTheAuthors() throws Exception {
        Main main = new Main("/no/such/port", 38400);
        main.openTerminalWindow();
        SwingUtilities.invokeLater(() -> main.actionPerformed(new ActionEvent(this, 0, "About...")));
        Window about = window("About WelneNex...");
        assertTrue(components(about, JLabel.class).stream().anyMatch(l -> l.getText().contains("Jane Doe")));
        SwingUtilities.invokeAndWait(about::dispose);
    }
}
