/*
 * Drives the analyzer window end to end. analyze() builds instruments from creation sequences. A
 * thread on the far end of a pty pair then answers the panel's freeze-and-spit request with an
 * event buffer. The tests check the values each analyzer gathers per handler, the tab-separated
 * export, signed values at handler 200, the time and value factors and the labels of the time
 * axis.
 */
package WelneNex;

import static WelneNex.TestSupport.bytes;
import static WelneNex.TestSupport.printed;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.swing.DebugGraphics;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class AnalyzePanelTest {

    /** Records of the instruments of InstrumentPanelTest.CREATION; none of the integer actor (5). */
    static final byte[] RECORDS = bytes(0x40, 1, 0, 0, 3, 232, 1,
                                        0x40, 2, 0, 0, 3, 232, 50,
                                        0x40, 3, 0, 0, 3, 242, 7, 1, 2,
                                        0x40, 4, 0, 0, 3, 252,
                                        0x40, 1, 0, 0, 4, 6, 0,
                                        0x40, 2, 0, 0, 4, 16, 150,
                                        0x40, 3, 0, 0, 4, 26, 8, 0, 3);

    static AnalyzePanel analyze() throws Exception {
        return analyze(InstrumentPanelTest.CREATION, RECORDS);
    }

    /** ANALYZE as Main starts it, the robot answering the download after a while. */
    static AnalyzePanel analyze(byte[] creation, byte[] records) throws Exception {
        InstrumentPanel instruments = new InstrumentPanel(new ByteArrayOutputStream());
        InstrumentPanelTest.receive(instruments, creation);
        try (PtyPair pty = new PtyPair()) {
            Thread robot = new Thread(() -> {
                try {
                    // The panel must first send freeze and then ask for the buffer; read blocks
                    // until those 16 bytes have arrived.
                    assertEquals("@IfReEzeK@IspitK", new String(pty.read(16)));
                    // Answering only after 300 ms means the panel has to wait for a download that
                    // is not ready at once.
                    Thread.sleep(300);
                    // The 4-byte length is written as three zeros and records.length, so it is
                    // right only while the buffer stays under 256 bytes, as the 52 and 16 bytes
                    // here do.
                    pty.toHost.write(bytes("@Ix", 0, 0, 0, records.length, "J"));
                    pty.toHost.write(records);
                    pty.toHost.write('K');
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            robot.start();
            // A one-slot array lets the lambda on the event thread hand the panel back.
            AnalyzePanel[] panel = new AnalyzePanel[1];
            SerialPort port = CommPortIdentifier.getPortIdentifier(pty.host).open("test", 400);
            // The panel is built on the event thread, and join then waits until the whole answer
            // has been written before the panel is returned.
            SwingUtilities.invokeAndWait(() -> panel[0] = new AnalyzePanel(instruments.getInstrumentArray(), port));
            robot.join();
            return panel[0];
        }
    }

    @Test
    void analyzeDownloadsTheBufferAndShowsEachInstrument() throws Exception {
        AnalyzePanel ap = analyze();
        assertTrue(ap.frame.isShowing());
        // Payloads 1 then 0 at handler 1, and 50 then 150 at handler 2, become each analyzer's
        // values in record order.
        assertArrayEquals(new boolean[] {true, false}, ((BooleanInstrument.analyzer) ap.analyzers[1]).values);
        assertArrayEquals(new int[] {50, 150}, ((IntegerInstrument.analyzer) ap.analyzers[2]).values);
        assertEquals(16, ap.analyzers[1].getComponent().getPreferredSize().height);
        Graphics g = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics();
        // Painting onto an image only checks that no analyzer throws; slots of handlers without an
        // analyzer are null.
        for (Analyzer a : ap.analyzers)
            if (a != null)
                a.getComponent().paint(g);
    }

    @Test
    void exportWritesOneLinePerRecordWithAColumnPerHandler() throws Exception {
        AnalyzePanel ap = analyze();
        Path file = Files.createTempFile("export", ".txt");
        ap.exportData(file.toString());
        // Times are the big-endian 4-byte fields, e.g. 3,242 gives 3*256+242 = 1010; the array at
        // handler 3 fills two columns, its bytes 1,2 read as 258.
        assertEquals("1000\t\t1\t\t\t\t\t\t\t\r\n"
                     + "1000\t\t\t50\t\t\t\t\t\t\r\n"
                     + "1010\t\t\t\t7\t258\t\t\t\t\r\n"
                     + "1020\t\t\t\t\t\t\t1\t\t\r\n"
                     + "1030\t\t0\t\t\t\t\t\t\t\r\n"
                     + "1040\t\t\t150\t\t\t\t\t\t\r\n"
                     + "1050\t\t\t\t8\t3\t\t\t\t\r\n", Files.readString(file));
    }

    @Test
    void recordsOfHandlersAbove127WithSignedValuesAreReadExportedAndPlotted() throws Exception {
        // a signed 2-byte integer at handler 200, from -32768 to 32767
        AnalyzePanel ap = analyze(bytes("@Ia", 200, 1, "Jtilt", 0, "M", 2, 3, 0x12, "K"),
                                  bytes(0x40, 200, 0, 0, 3, 232, 255, 128, 0x40, 200, 0, 0, 3, 242, 0, 100));
        IntegerInstrument.analyzer tilt = (IntegerInstrument.analyzer) ap.analyzers[200];
        // 255,128 is 0xFF80, read as the signed -128; 0,100 is 100.
        assertArrayEquals(new int[] {-128, 100}, tilt.values);
        Path file = Files.createTempFile("export", ".txt");
        ap.exportData(file.toString());
        // Handlers 0 to 199 give 200 empty columns between the time and -128.
        assertTrue(Files.readString(file).startsWith("1000\t" + "\t".repeat(200) + "-128\t\r\n"));
        List<Integer> ys = new ArrayList<>();
        // DebugGraphics is subclassed only to catch the drawOval calls; the test takes y + 2 as
        // the point each value is plotted at.
        tilt.paint(new DebugGraphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics()) {
            public void drawOval(int x, int y, int width, int height) {
                ys.add(y + 2);
            }
        });
        // With integer division, (32767 + 128) / 10 = 3289 and (32767 - 100) / 10 = 3266.
        assertEquals(List.of(3289, 3266), ys); // (32767 - value) / value factor 10
    }

    @Test
    void factorsStartAt10StayAtLeast1AndRescaleThePlots() throws Throwable {
        AnalyzePanel ap = analyze();
        IntegerInstrument.analyzer speed = (IntegerInstrument.analyzer) ap.analyzers[2];
        assertEquals(10, ap.sliderT.getValue());
        assertEquals(10, ap.sliderV.getValue());
        assertEquals(10, speed.zoomV);
        // All edits run in one event-thread task; printed captures the message for the unparsable
        // "fast".
        String out = printed(() -> SwingUtilities.invokeAndWait(() -> {
            ap.textT.setText("1");
            ap.textT.postActionEvent();
            // Both the typed 0 and the later slider value 0 are expected to end as 1, since
            // factors stay at least 1.
            ap.textV.setText("0");
            ap.textV.postActionEvent();
            ap.sliderT.setValue(0);
            ap.textV.setText("fast");
            ap.textV.postActionEvent();
        }));
        assertTrue(out.contains("Illegal number!"), out);
        assertEquals(1, ap.sliderT.getValue());
        assertEquals(1, ap.sliderV.getValue());
        assertEquals(1, speed.zoomT);
        assertEquals(1, speed.zoomV);
        // An empty task flushes the events the edits queued, so the new layout is in place before
        // the height is read; with value factor 1 the speed plot is expected to be 200 high.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(200, speed.getHeight());
        // The dirty region is checked inside the same task, before the event thread can paint and
        // clear it, to show that moving the slider asks for a repaint.
        SwingUtilities.invokeAndWait(() -> {
            ap.sliderT.setValue(50);
            assertFalse(RepaintManager.currentManager(ap.panel).getDirtyRegion(ap.panel).isEmpty());
        });
    }

    @Test
    void timeAxisLabelsEach100TimesTheFactorAtItsOwnPixel() {
        // With factor 10 a label comes every 100 * 10 = 1000 of time, 100 pixels apart: 2000 and
        // 3000 lie between 1023 and 3100, and 4000 does not.
        Xscale scale = new Xscale();
        scale.setTime(1023, 3100);
        scale.setZoomTime(10);
        List<String> labels = new ArrayList<>();
        Graphics g = new DebugGraphics(new BufferedImage(300, 40, BufferedImage.TYPE_INT_RGB).getGraphics()) {
            public void drawString(String s, int x, int y) {
                labels.add(s + "@" + x);
            }
        };
        scale.paint(g);
        assertEquals(List.of("2000@92", "3000@192"), labels);
    }
}
