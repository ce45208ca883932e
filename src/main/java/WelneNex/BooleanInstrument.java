/*
 * Shows one on/off value from the device as a checkbox and records its history for the analysis
 * window. update reads a one-byte payload, nonzero meaning on, and flags it; performUpdateObject
 * later copies a flagged value to the checkbox. Its analyzer keeps timestamp and value arrays
 * sized by its incSize count and draws them as a strip along the time axis.
 */
package WelneNex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class BooleanInstrument implements Instrument, ActionListener {

    JCheckBox checkbox;
    boolean curvalue;
    boolean toUpdate=false;
    String tname;

    public BooleanInstrument(JPanel panel, String name, int nbparam, byte[] psetup) {
        tname = name;
        System.out.println("BooleanInstrument construction...");
        checkbox = new JCheckBox(tname);
        checkbox.setFocusPainted(false);
        checkbox.addActionListener(this);
        panel.add(checkbox);
    }

    public int DataSize() {
        return 1;
    }

    /**
     * A user click is undone at once by restoring the last received value, so the checkbox only
     * displays state.
     */
    public void actionPerformed(ActionEvent ee){
        checkbox.setSelected(curvalue);
        toUpdate=false;
    }

    public Analyzer createAnalyzer() {
        return new analyzer(this);
    }

    public void performUpdateObject() {
        if (!toUpdate) return;
        checkbox.setSelected(curvalue);
        toUpdate=false;
    }

    public void update(byte[] bdata, int j) {
        curvalue = bdata[j] != 0x00;
        toUpdate=true;
    }

    protected class analyzer extends Component implements Analyzer {
        int nbValues;
        int[] timestamps;
        boolean[] values;
        int zoomT;
        int timeoffset;
        int curI;

        analyzer(BooleanInstrument master) {
            nbValues = 0;
            timestamps = null;
            values = null;
            zoomT = 1;
        };

        public int DataSize() {
            return 1;
        }

        public void addComponent(JPanel panel) {
            panel.add(this);
        }

        /**
         * The arrays are allocated on the first call with the count reached through incSize, so
         * all incSize calls must come first and at most nbValues calls fit.
         */
        public int addData(int time, byte[] udata, int j) {
            /* allocate if not yet done */
            if (timestamps == null) {
                timestamps = new int[nbValues];
                values = new boolean[nbValues];
                curI = 0;
            }

            timestamps[curI] = time;
            values[curI] = udata[j] != 0x00;
            curI++;
            return 1;
        }

        public int exportData(FileOutputStream fos, byte[] data, int index) throws IOException {
            if (data != null)
                fos.write(data[index] == 0 ? '0' : '1');
            return 1;
        }

        public Component getComponent() {
            return this;
        }

        /**
         * Width is the last timestamp's distance from timeoffset divided by zoomT, height 16.
         * Example: a last timestamp of 5000, timeoffset 1000 and zoomT 10 give 400 pixels.
         */
        public Dimension getMinimumSize() {
            if (timestamps == null)
                return new Dimension(0,0);
            return new Dimension(
                    (timestamps[nbValues - 1] - timeoffset) / zoomT, 16);
        }

        public String getName() {
            return "boolean " + tname;
        }

        public Dimension getPreferredSize() {
            return getMinimumSize();
        }

        public void incSize() {
            nbValues++;
        }

        /**
         * Each sample spans to the next timestamp: a red bar 15 pixels high when on, a green line
         * at y 15 when off. The last sample has no next timestamp, so it isn't drawn.
         */
        public void paint(Graphics g) {
            int i, x1, x2;

            for (i = 0; i < nbValues - 1; i++) {
                x1 = (timestamps[i] - timeoffset) / zoomT;
                x2 = (timestamps[i + 1] - timeoffset) / zoomT;
                
                if (values[i]) {                
                    g.setColor(Color.red);
                    g.fillRect(x1,0,x2-x1,15);
                } else {
                    g.setColor(Color.green);
                    g.drawLine(x1,15,x2,15);
                }
            }

        }

        public void setTime(int minimum_time, int dtime) {
            timeoffset = minimum_time;
        }

        public void setZoomTime(int factor) {
            zoomT = factor;
        }

        /**
         * Values have no vertical scale, so the factor is ignored.
         */
        public void setZoomValue(int factor) {
        }
    };

}
