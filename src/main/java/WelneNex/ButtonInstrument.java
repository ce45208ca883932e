/*
 * Shows a button that, when pressed, sends a six-byte command carrying its handler to the device
 * over the serial output stream. It carries no payload in update records, so DataSize is 0 and
 * update does nothing. Its analyzer draws nothing; in an export it writes 1 in its column for each
 * record addressed to its handler.
 */
package WelneNex;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonInstrument implements Instrument, ActionListener {

    JButton button;
    int handler;
    OutputStream serialOutput;
    String tname;

    public ButtonInstrument(JPanel panel, String name, int nbparam, byte[] psetup,
            int channel, OutputStream so) {
        tname = name;
        handler = channel;
        serialOutput = so;
        button = new JButton(tname);
        button.addActionListener(this);
        panel.add(button);
    }

    public int DataSize() {
        return 0;
    }

    public void actionPerformed(ActionEvent ee) {
        byte[] data = new byte[6];
        // build message
        data[0] = 0x40;
        data[1] = 'I';
        data[2] = 'b';
        // Only the handler's low eight bits are sent.
        data[3] = (byte) handler;
        data[4] = 0x00;
        data[5] = 'K';
        try {
            serialOutput.write(data);
        } catch (IOException ioe) {
            System.out.println("Sending Data: " + ioe);
        }
    }

    public Analyzer createAnalyzer() {
        return new analyzer(this);
    }

    public void performUpdateObject() {

    }

    public void update(byte[] bdata, int j) {
    }

    protected class analyzer extends Component implements Analyzer {
        int nb;

        analyzer(ButtonInstrument master) {
            nb = 0;
        };

        public int DataSize() {
            return 0;
        }

        public void addComponent(JPanel panel) {
            panel.add(this);
        }

        public int addData(int time, byte[] udata, int j) {
            return 0;
        }

        /**
         * data is non-null only on rows of this handler's records, so the column reads 1 there and
         * stays empty elsewhere.
         */
        public int exportData(FileOutputStream fos, byte[] data, int index) throws IOException {
            if (data != null)
                fos.write('1');
            return 0;
        }

        public Component getComponent() {
            return this;
        }

        public String getName() {
            return "Button " + tname;
        }

        public void incSize() {
            nb++;
        }

        public void setTime(int minimum_time, int dtime) {
        }

        public void setZoomTime(int factor) {
        }

        public void setZoomValue(int factor) {
        }

    };

}
