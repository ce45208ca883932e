/*
 * Downloads a recorded event buffer over the serial port, splits it into records and shows one
 * analyzer per instrument in a scrolling window with time and value zoom controls. Each record is
 * a 0x40 byte, a one-byte handler, a four-byte timestamp and a payload whose length comes from
 * that handler's analyzer. The constructor needs a fixed order: download, build analyzers from the
 * instruments, find the first aligned record, count records per analyzer, feed them the data, then
 * set the time bounds and build the window. Slider and text changes go to every analyzer, and the
 * export button writes the same records again as tab-separated text.
 */
package WelneNex;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPort;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AnalyzePanel implements WindowListener, ActionListener, ChangeListener {

    /**
     * Indexed by handler byte; a null slot ends every record walk that reaches a record for that
     * handler.
     */
    Analyzer analyzers[];
    JFrame frame;
    JPanel panel;
    JScrollPane scrollpane;
    JSlider sliderT, sliderV;
    JTextField textT, textV;
    JButton button_export;
    int mintime;
    int maxtime;
    boolean mintimevalid;
    /**
     * Only the first esize bytes hold data, because the downloader allocates the buffer at its
     * full capacity.
     */
    byte[] ebuffer = null;
    int esize = 0;
    int maxusedh;
    /**
     * Offset of the first record accepted by getStartOffset, or -1 when none was found.
     */
    int startIndex;

    public AnalyzePanel(Instrument instruments[], SerialPort port) {
        System.out.println("Starting AnalyzePanel...");
        // download data
        downloader loader = new downloader(port);
        ebuffer = loader.getBuffer();
        esize = loader.getLength();
        // create analyzers
        mintimevalid = false;
        maxusedh = 0;
        // if no event data
        if (esize == 0) {
            System.out.println("AnalyzePanel : Nothing to analyze!");
            return;
        }
        analyzers = new Analyzer[InstrumentPanel.MAXINSTR];
        // Slot 255 must exist, so MAXINSTR has to exceed 255; a non-null instruments[255] replaces
        // this Xscale in the loop below.
        analyzers[255] = new Xscale();
        int i;

        // instruments must have at least MAXINSTR entries. maxusedh ends as the highest handler with
        // an instrument and bounds the export columns.
        for (i = 0; i < InstrumentPanel.MAXINSTR; i++)
            if (instruments[i] != null) {
                analyzers[i] = instruments[i].createAnalyzer();
                maxusedh = i;
            };
        // find beginning of data
        getStartOffset();
        System.out.println("Start offset is "+startIndex);
        if (startIndex == -1)
            return;

        // allocate space in structures
        allocateSpace();

        // parse data
        parseData();
        // set bounds for time axis
        setTime(mintime, maxtime);
        // create frame
        frame = new JFrame("Analyzer");
        frame.addWindowListener(this);
        // create panels for zooms
        JPanel subpanel = new JPanel();
        subpanel.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),
                "Time factor"));
        // The range starts at 0, but stateChanged lifts any value below 1 to 1, because analyzers
        // divide by the time factor.
        sliderT = new JSlider(JSlider.HORIZONTAL, 0, 100, 10);
        sliderT.setMajorTickSpacing(20);
        sliderT.setMinorTickSpacing(5);
        sliderT.setPaintLabels(true);
        sliderT.setPaintTicks(true);
        sliderT.addChangeListener(this);
        textT = new JTextField(String.valueOf(sliderT.getValue()), 5);
        textT.addActionListener(this);
        subpanel.add(textT);
        subpanel.add(sliderT);
        JPanel subpanel2 = new JPanel();
        subpanel2.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(),
                "Value factor"));
        sliderV = new JSlider(JSlider.HORIZONTAL, 0, 1000, 10);
        sliderV.setMajorTickSpacing(200);
        sliderV.setMinorTickSpacing(50);
        sliderV.setPaintLabels(true);
        sliderV.setPaintTicks(true);
        sliderV.addChangeListener(this);
        textV = new JTextField(String.valueOf(sliderV.getValue()), 5);
        textV.addActionListener(this);
        subpanel2.add(textV);
        subpanel2.add(sliderV);
        button_export = new JButton("EXPORT DATA");
        button_export.addActionListener(this);

        JPanel subpanel3 = new JPanel();
        subpanel3.add(subpanel);
        subpanel3.add(subpanel2);
        subpanel3.add(button_export);
        frame.getContentPane().add("North", subpanel3);
        this.panel = new JPanel();
        this.panel.setLayout(new BoxLayout(this.panel, BoxLayout.Y_AXIS));
        for (i = 0; i < InstrumentPanel.MAXINSTR; i++) {
            Analyzer a = analyzers[i];
            if (a != null) {
                a.addComponent(this.panel);
                if (i < 255)
                    this.panel.add(new JSeparator());
            }
        }
        scrollpane = new JScrollPane();
        scrollpane.getViewport().add(this.panel);
        frame.getContentPane().add("Center", scrollpane);
        setZoomTime(sliderT.getValue());
        setZoomValue(sliderV.getValue());
        frame.pack();
        frame.show();
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Enter in a text field moves the matching slider, with values below 1 raised to 1 and JSlider
     * keeping the value within its range; a changed slider value fires stateChanged, which
     * rewrites the text. A non-numeric entry prints a message and changes nothing.
     */
    public void actionPerformed(ActionEvent ee) {

        int v_tmp;

        try {
            if (ee.getSource() == textT) {
                v_tmp = Integer.parseInt(textT.getText(), 10);
                if (v_tmp < 1) {
                    v_tmp = 1;
                    textT.setText(String.valueOf(v_tmp));
                }
                sliderT.setValue(v_tmp);
            } else if (ee.getSource() == textV) {
                v_tmp = Integer.parseInt(textV.getText(), 10);
                if (v_tmp < 1) {
                    v_tmp = 1;
                    textV.setText(String.valueOf(v_tmp));
                }
                sliderV.setValue(v_tmp);
            } else if (ee.getSource() == button_export) {
                FileDialog fd = new FileDialog(frame, "Export data...");
                fd.setMode(FileDialog.SAVE);
                fd.show();
                if (fd.getFile() != null)
                    exportData(new File(fd.getDirectory(), fd.getFile()).getPath());

                // Export changes no zoom, so the re-layout below is skipped.
                return;
            }

        } catch (NumberFormatException e) {
            System.out.println("Illegal number!");
            return;
        }
        setZoomTime(sliderT.getValue());
        setZoomValue(sliderV.getValue());
        scrollpane.revalidate();
    }

    /**
     * Steps over each record by its full length and calls incSize on its analyzer. Example: with
     * DataSize 1 a record spans 1+1+4+1 = 7 bytes. It stops where parseData stops, so the counts
     * match the addData calls as long as each analyzer's addData returns its DataSize, as the
     * analyzers shown here do.
     */
    void allocateSpace() {
        int j = startIndex;

        while (j < esize) {
            if (ebuffer[j] == 0x40) {
                int h = IntegerInstrument.byteToInt8(ebuffer, j + 1);
                Analyzer analyzer = analyzers[h];

                if (analyzer == null) {
                    System.out.println("No analyzer at " + j);
                    break;
                }

                j += analyzer.DataSize() + 1 + 1 + 4;
                analyzer.incSize();
            } else {
                System.out.println("out of phase!");
                break;
            }
        }
    }

    /**
     * Writes one CRLF row per record: the timestamp, then a tab-ended column for each handler 0 to
     * maxusedh. Only the record's own analyzer gets the buffer and advances jj; the others get
     * null. Example: maxusedh 1, slot 0 empty, a boolean record for handler 1 at time 500 with a
     * nonzero byte gives 500, tab, tab, 1, tab, CRLF. Unlike parseData, a stray byte is skipped
     * rather than ending the walk.
     */
    void exportData(String filename) {
        int j = startIndex;
        int time, h, i;

        try (FileOutputStream fos = new FileOutputStream(filename)) {

            while (j < esize) {
                if (ebuffer[j] == 0x40) {
                    h = IntegerInstrument.byteToInt8(ebuffer, j + 1);
                    j += 2;
                    time = IntegerInstrument.byteToInt32(ebuffer, j);
                    j += 4;
                    // write header
                    fos.write((String.valueOf(time) + "\t").getBytes());
                    int jj = j;

                    // write instruments
                    for (i = 0; i <= maxusedh; i++) {
                        Analyzer a = analyzers[i];
                        if (a != null) {
                            if (i == h)
                                jj += a.exportData(fos, ebuffer, jj);
                            else
                                a.exportData(fos, null, jj);
                        }
                        fos.write('\t');
                    }
                    j = jj;
                    fos.write('\r');
                    fos.write('\n');
                } else
                    j++;
            }
        } catch (java.io.IOException e) {
            System.out.println("Error during data exportation...");
        }

    }

    /**
     * Accepts the first 0x40 byte whose handler has an analyzer and whose record is directly
     * followed by another 0x40 byte. Example: a header at 10 with DataSize 1 is accepted if
     * ebuffer[17] is 0x40; otherwise the scan moves on one byte.
     */
    void getStartOffset() {
        int i = 0;

        while (i < esize) {
            if (ebuffer[i] == 0x40) {
                Analyzer analyzer = analyzers[IntegerInstrument.byteToInt8(ebuffer, i + 1)];
                if (analyzer != null) {
                    // position of the next record header
                    int j = i + 1 + 4 + analyzer.DataSize() + 1;
                    if (ebuffer[j] == 0x40) {
                        // assume ok
                        startIndex = i;
                        return;
                    }
                }

            }
            // try next
            i++;
        }
        // failure
        System.out.println("unable to find startpoint in eventbuffer");
        startIndex = -1;

    }

    /**
     * Performs the whole download in its constructor and also writes the result straight into the
     * enclosing panel's ebuffer and esize.
     */
    class downloader {

        private final int MAXELENGTH = 0x10000;
        byte[] buffer = null;
        int elength = 0;

        public downloader(SerialPort port) {
            byte[] h = new byte[4];
            int len;
            InputStream istream;
            OutputStream ostream;
            String REQUEST = "@IfReEzeK@IspitK";

            try {
                istream = port.getInputStream();
                ostream = port.getOutputStream();
                // send dialog string
                ostream.write(REQUEST.getBytes());
            } catch (java.io.IOException e) {
                // buffer then stays null and elength 0, so the panel sees an empty download.
                return;
            }
            // Data-available notification is off while the reply is read and turned back on
            // afterwards, even after a failed read.
            port.notifyOnDataAvailable(false);
            buffer = new byte[MAXELENGTH];
            // The reply is framed as '@', 'I', 'x', a four-byte length, 'J', that many data bytes
            // and 'K'; a wrong framing byte throws and leaves elength 0. Each wait polls
            // available() with no timeout.
            try {
                // remove until @, waiting for the reply as the steps below do
                while (istream.read() != '@');
                // wait short start header
                while (istream.available() < 1);
                if (istream.read() != 'I')
                    throw new IOException("I");
                while (istream.available() < 1);
                if (istream.read() != 'x')
                    throw new IOException("x");
                // read length
                while (istream.available() < 4);
                istream.read(h);
                len = IntegerInstrument.byteToInt32(h, 0);
                if (len > MAXELENGTH)
                    throw new IOException("len>>");
                // wait length header
                while (istream.available() < 1);
                if (istream.read() != 'J')
                    throw new IOException("J");
                // read file
                System.out.println("Receiving a " + len
                        + " bytes eventbuffer...");
                int remain = len, addr = 0, r;
                // read may return fewer bytes than asked, so addr and remain advance until len
                // bytes have arrived; end of stream stops early.
                while (remain > 0) {
                    r = istream.read(buffer, addr, remain);
                    if (r == -1)
                        break;
                    remain -= r;
                    addr += r;
                }
                // wait EOF
                while (istream.available() < 1);
                if (istream.read() != 'K')
                    throw new IOException("K");

                elength = len;
            } catch (IOException e) {
                System.out
                        .println("Error occured during reception of event buffer...");
                System.out.println(e);
            }
            port.notifyOnDataAvailable(true);
            esize = elength;
            ebuffer = buffer;
        }

        public byte[] getBuffer() {
            return buffer;
        }

        public int getLength() {
            return elength;
        }

    };

    /**
     * Gives each record's payload to its handler's analyzer, which returns the bytes it consumed.
     * mintime is the first timestamp and maxtime the last one read before the walk stops at a
     * stray byte or a handler without an analyzer, or 0 if none was read.
     */
    private void parseData() {
        int h = 0;
        Analyzer analyzer = null;
        int time = 0;

        int j = startIndex;
        while (j < esize) {

            if (ebuffer[j] == 0x40) {
                h = IntegerInstrument.byteToInt8(ebuffer, j + 1);
                analyzer = analyzers[h];
                if (analyzer == null) {
                    System.out.println("No analyzer at " + j);
                    break;
                }
                j += 1 + 1;
                time = IntegerInstrument.byteToInt32(ebuffer, j);
                if (!mintimevalid) {
                    mintimevalid = true;
                    mintime = time;
                }
                j += 4;
                // update analyzer data 
                j += analyzer.addData(time, ebuffer, j);

            } else {
                System.out.println("out of phase!");
                break;
            }
        }
        // save end time
        maxtime = time;

    }

    public void setTime(int minimum_time, int dtime) {
        for (int q = 0; q < InstrumentPanel.MAXINSTR; q++) {
            Analyzer a = analyzers[q];
            if (a != null)
                a.setTime(minimum_time, dtime);
        }
    }

    /**
     * BooleanInstrument's analyzer divides by this factor, so it must be at least 1.
     */
    public void setZoomTime(int factor) {

        for (int h = 0; h < InstrumentPanel.MAXINSTR; h++) {
            Analyzer a = analyzers[h];
            if (a != null)
                a.setZoomTime(factor);
        }

    }

    void setZoomValue(int factor) {

        for (int h = 0; h < InstrumentPanel.MAXINSTR; h++) {
            Analyzer a = analyzers[h];
            if (a != null)
                a.setZoomValue(factor);
        }

    }

    /**
     * Keeps each slider at 1 or more and mirrors it into its text field; the zoom is applied only
     * when neither slider is being dragged, so a drag re-layouts once, on release.
     */
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() == sliderT) {
            if (sliderT.getValue() < 1)
                sliderT.setValue(1);
            textT.setText(String.valueOf(sliderT.getValue()));
        } else if (e.getSource() == sliderV) {
            if (sliderV.getValue() < 1)
                sliderV.setValue(1);
            textV.setText(String.valueOf(sliderV.getValue()));
        } else {
            return;
        }
        if (sliderT.getValueIsAdjusting() || sliderV.getValueIsAdjusting())
            return;

        setZoomTime(sliderT.getValue());
        setZoomValue(sliderV.getValue());
        panel.invalidate();
        scrollpane.revalidate();
        panel.repaint();
    }
};
