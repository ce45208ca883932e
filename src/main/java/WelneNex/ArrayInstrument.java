/*
 * Groups several integer sub-instruments that share one update message, their payloads laid end to
 * end in setup order. Construction parses the setup bytes, creates each sub-instrument in one
 * titled panel and records each one's offset; update and performUpdateObject pass through to the
 * sub-instruments. Its analyzer holds one sub-analyzer per sub-instrument and forwards sizing,
 * data, zoom and export to them in the same order.
 */
package WelneNex;

import java.awt.Component;
import java.awt.Graphics;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * An array of instruments with same update message.
 */
public class ArrayInstrument implements Instrument {

    Instrument[] instruments;
    /**
     * Stays 0 after a rejected setup; every loop is bounded by it, so the arrays left null are
     * then never touched.
     */
    int nbinstruments;
    JPanel ipanel;
    int tsize;
    int mode;
    /**
     * instrOffset[i] is sub-instrument i's byte offset in the payload, and tsize the payload's
     * total length.
     */
    int[] instrOffset;
    String pname;

    /**
     * Parses an array of object with the same structure.
     * 
     * @param pname
     *                the name of the array
     * @param nbparam
     *                number of parameters
     * @param psetup
     *                setup data
     */
    public ArrayInstrument(JPanel panel, final String pname, int nbparam, byte[] psetup) {
        this.pname = pname;
        // parse type and name
        int min = 0, max = 0;
        // psetup holds a mode byte, a count byte, then min and max as 4-byte ints when mode bit
        // MODE_MINMAX is set, then a type byte and a one-character name per sub-instrument. With too
        // few parameters, nbinstruments is 0, nothing is shown and DataSize stays 0.
        if (nbparam < 1) {
            System.out.println("Not enough parameters for ArrayInstrument! ");
            nbinstruments = 0;
            return;
        }
        int j = 0;
        mode = IntegerInstrument.byteToInt8(psetup, j++);
        // second byte contains number of instruments
        nbinstruments = IntegerInstrument.byteToInt8(psetup, j++);
        // check size
        if (nbparam < 2 + 2 * nbinstruments) {
            System.out.println("ArrayInstrument: Not enough parameters for " + nbinstruments
                              + " sub-instruments!");
            nbinstruments = 0;
            return;
        }
        if ((mode & IntegerInstrument.MODE_MINMAX) != 0) {
            min = IntegerInstrument.byteToInt32(psetup, j);
            j += 4;
            max = IntegerInstrument.byteToInt32(psetup, j);
            j += 4;
        }
        System.out.println("Creating ArrayInstrument for " + nbinstruments + " instruments.");
        instruments = new Instrument[nbinstruments];
        instrOffset = new int[nbinstruments];
        tsize = 0;
        // create panel for display
        ipanel = new JPanel();
        ipanel.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(), pname));
        for (int i = 0; i < nbinstruments; i++) {
            byte t = psetup[j++];
            // Each name is one byte made into a one-character String.
            String n = new String(psetup, j++, 1);

            // With MODE_MINMAX all sub-instruments share the same min and max.
            if ((mode & IntegerInstrument.MODE_MINMAX) != 0) {
                instruments[i] = new IntegerInstrument(ipanel,
                                                             n,
                                                             t < 0,
                                                             t < 0 ? -t : t,
                                                             true, mode, min,
                                                             max
                );
            } else {
                instruments[i] = new IntegerInstrument(ipanel,
                                                               n,
                                                               t < 0,
                                                               t < 0 ? -t : t,
                                                               true, mode
                );
            }

            // Example: sub-instruments of sizes 2, 4 and 1 get offsets 0, 2 and 6, and tsize ends
            // at 7.
            instrOffset[i] = tsize;
            tsize += instruments[i].DataSize();
        }
        // The titled panel is added only when the setup was accepted.
        panel.add(ipanel);
    }

    public int DataSize() {
        return tsize;
    }

    public Analyzer createAnalyzer() {
        return new analyzer(this);
    }

    public void performUpdateObject() {
        // transmit to sub-instruments
        for (int i = 0; i < nbinstruments; i++)
            instruments[i].performUpdateObject();
    }

    public void update(byte[] data, int offset) {
        for (int i = 0; i < nbinstruments; i++)
            instruments[i].update(data, offset + instrOffset[i]);
    }

    protected class analyzer extends Component implements Analyzer {
        Analyzer[] subAnalyzers;

        analyzer(ArrayInstrument master) {
            subAnalyzers = new Analyzer[master.nbinstruments];
            for (int i = 0; i < master.nbinstruments; i++) {
                subAnalyzers[i] = master.instruments[i].createAnalyzer();
            }
        };

        public int DataSize() {
            return tsize;
        }

        /**
         * Adds the sub-analyzers' components straight into the given panel with a separator
         * between neighbours; this analyzer itself is not added.
         */
        public void addComponent(JPanel panel) {
            for (int i = 0; i < nbinstruments; i++) {
                subAnalyzers[i].addComponent(panel);
                if (i < nbinstruments - 1)
                    panel.add(new JSeparator());
            }
        }

        /**
         * Each sub-analyzer consumes its bytes in turn from j, but the result is tsize, the stride
         * the caller uses to reach the next record.
         */
        public int addData(int time, byte[] udata, int j) {
            for (int i = 0; i < nbinstruments; i++) {
                j += subAnalyzers[i].addData(time, udata, j);
            }
            return tsize;
        }

        /**
         * A tab follows every sub-column; with null data only the tabs are written, so rows for
         * other handlers keep the same column count.
         */
        public int exportData(FileOutputStream fos, byte[] data, int index) throws IOException {
            int j = index;

            for (int i = 0; i < nbinstruments; i++) {
                if (data != null)
                    j += subAnalyzers[i].exportData(fos, data, j);
                if (i <= nbinstruments)
                    fos.write('\t');
            }
            return tsize;
        }

        public Component getComponent() {
            return this;
        }

        public String getName() {
            return "Array " + pname;
        }

        public void incSize() {
            for (int i = 0; i < nbinstruments; i++)
                subAnalyzers[i].incSize();

        }

        public void paint(Graphics g) {
        }

        public void setTime(int minimum_time, int dtime) {
            for (int i = 0; i < nbinstruments; i++)
                subAnalyzers[i].setTime(minimum_time, dtime);

        }

        public void setZoomTime(int factor) {
            for (int i = 0; i < nbinstruments; i++)
                subAnalyzers[i].setZoomTime(factor);

        }

        public void setZoomValue(int factor) {
            for (int i = 0; i < nbinstruments; i++)
                subAnalyzers[i].setZoomValue(factor);

        }
    };

};
