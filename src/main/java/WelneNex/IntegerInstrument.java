/*
 * Shows one integer value as any mix of slider and decimal, hex and binary fields, chosen by mode
 * bits. As a display, update decodes big-endian bytes into curvalue and raises a flag, and
 * performUpdateObject, called by the panel's polling thread, copies the value to the widgets once
 * per change. As an actor, its fields and slider are editable, and each user edit is sent on the
 * output stream as a 4-byte "@Ib" frame. The nested analyzer keeps timestamped decoded values and
 * draws them as a line graph scaled by zoom factors.
 */
package WelneNex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IntegerInstrument implements Instrument, ChangeListener,
        ActionListener {

    /**
     * Each widget stays null when its mode bit is clear, so every later use checks for null.
     */
    JSlider slider = null;
    JTextField textFieldD = null;    // decimal
    JTextField textFieldH = null;    // hexa
    JTextField textFieldB = null;    // binary

    JPanel ipanel;
    int size;
    int minV;
    int maxV;
    /**
     * Added to every decoded value before it is shown or recorded.
     */
    int offset;
    boolean unsigned;
    int curvalue = 0;
    /**
     * Set when a new value needs showing and cleared once the widgets hold it.
     */
    boolean toUpdate;
    int oldValue;
    boolean isInput = false;
    int handler = 0;  //  used only for actors
    OutputStream serialOutput;  //  used only for actors
    String tname;

    /**
     * Bits combine: a mode of 0x03 shows a slider and a decimal field.
     */
    public static final int MODE_SLIDER = 0x01;
    public static final int MODE_DECIMAL = 0x02;
    public static final int MODE_HEXA = 0x04;
    public static final int MODE_BINARY = 0x08;
    public static final int MODE_MINMAX = 0x10;

    int mode;

    /**
     * Builds a display from announced parameters: data[0] is the mode and data[1] the byte width,
     * plus 0x10 when signed. Optional big-endian ints then follow: min at 2, max at 6, offset at
     * 10. Without them the range comes from the width; for example 0x12 gives signed 2 bytes, so
     * -32768 to 32767.
     */
    public IntegerInstrument(JPanel p, String n, int nbParam, byte[] data) {
        tname = n;
        System.out.println("IntegerInstrument construction...");
        offset = 0;
        unsigned = true;
        if (nbParam < 1) {
            System.out
                    .println("Not enough parameter! Assuming default values!");
            size = 1;
            minV = 0;
            maxV = 255;
            mode = MODE_SLIDER | MODE_DECIMAL;
        } else {
            mode = data[0];
            size = data[1];
            if (size > 0x10) {   //   signed value
                unsigned = false;
                size -= 0x10;
            }

            if (nbParam >= 6)
                minV = byteToInt32(data, 2);
            else
                minV = unsigned ? 0 : -(1 << (size * 8 - 1));

            if (nbParam >= 10)
                maxV = byteToInt32(data, 6);
            else
                maxV = unsigned ? (int) Math.min((1L << (size * 8)) - 1, Integer.MAX_VALUE) : (1 << (size * 8 - 1)) - 1;

            if (nbParam >= 14) {
                offset = byteToInt32(data, 10);
            }
        }

        openPanels(p, false);

    }

    /**
     * Needs 13 parameter bytes: the mode, then big-endian ints for the start value at 1, min at 5
     * and max at 9. Size stays 0, so value frames for this handler carry no payload. With fewer
     * bytes it returns without adding any widget.
     */
    public IntegerInstrument(JPanel p, String n, int nbParam, byte[] data,
                             int handl, OutputStream so) {
        tname = n;
        System.out.println("IntegerInstrument as actor construction...");
        handler = handl;
        serialOutput = so;
        offset = 0;
        size = 0;
        unsigned = true;
        if (nbParam >= 13) {
            mode = data[0];
            curvalue = byteToInt32(data, 1);
            minV = byteToInt32(data, 5);
            maxV = byteToInt32(data, 9);
            isInput = true;
        } else {
            System.out
                    .println("Error: not enough parameter for IntegerInstrument as actor...");
            return;
        }
        openPanels(p, false);
    }

    /**
     * Derives the range from width and signedness: signed width 1 gives -128 to 127, unsigned
     * gives 0 to 255.
     */
    public IntegerInstrument(JPanel p, String n, boolean un, int si) {

        tname = n;
        size = si;
        unsigned = un;
        minV = unsigned ? 0 : -(1 << (size * 8 - 1));                            // usigned int of "si" length
        maxV = unsigned ? (int) Math.min((1L << (size * 8)) - 1, Integer.MAX_VALUE) : (1 << (size * 8 - 1)) - 1;
        mode = MODE_SLIDER | MODE_DECIMAL;
        offset = 0;
        openPanels(p, false);
    }

    public IntegerInstrument(JPanel p, String n, boolean un, int si,
                             boolean vertical, int m) {

        tname = n;
        mode = m;
        size = si;
        unsigned = un;
        minV = unsigned ? 0 : -(1 << (size * 8 - 1));
        maxV = unsigned ? (int) Math.min((1L << (size * 8)) - 1, Integer.MAX_VALUE) : (1 << (size * 8 - 1)) - 1;
        offset = 0;
        openPanels(p, vertical);
    }

    public IntegerInstrument(JPanel p, String n, boolean un, int si,
                             boolean vertical, int m, int minV, int maxV) {
        tname = n;
        mode = m;
        size = si;
        unsigned = un;
        this.minV = minV;
        this.maxV = maxV;
        offset = 0;
        openPanels(p, vertical);
    }


    public int DataSize() {
        return size;
    }

    /**
     * Enter in a field parses its text in that field's radix, so "ff" in the hex field gives 255.
     * Text that does not parse changes nothing and sends nothing; a valid value is sent first and
     * then shown in every widget.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == textFieldD) {
                curvalue = Integer
                        .parseInt(textFieldD.getText(), 10);
            } else if (e.getSource() == textFieldH) {
                curvalue = Integer
                        .parseInt(textFieldH.getText(), 16);
            } else if (e.getSource() == textFieldB) {
                curvalue = Integer
                        .parseInt(textFieldB.getText(), 2);
            }
        } catch (NumberFormatException nfe) {
            System.out.println("Illegal number!");
            return;
        }
        updateActor();
        toUpdate = true;
        performUpdateObject();

    }

    /**
     * Reads four bytes big-endian, lifting each negative byte by 256 into 0..255. For example 00
     * 00 01 2C gives 300, and FF FF FF FF wraps in int arithmetic to -1.
     */
    public static int byteToInt32(byte[] data, int beginIndex) {

        return (((data[beginIndex] >= 0) ? data[beginIndex]
                : data[beginIndex] + 256) << 24)
                + (((data[1 + beginIndex] >= 0) ? data[1 + beginIndex]
                : data[1 + beginIndex] + 256) << 16)
                + (((data[2 + beginIndex] >= 0) ? data[2 + beginIndex]
                : data[2 + beginIndex] + 256) << 8)
                + ((data[3 + beginIndex] >= 0) ? data[3 + beginIndex]
                : data[3 + beginIndex] + 256);
    }


    /**
     * Returns one byte as an unsigned 0..255 value, so -1 becomes 255.
     */
    public static int byteToInt8(byte[] data, int beginIndex) {
        return ((data[beginIndex] >= 0) ? data[beginIndex]
                : data[beginIndex] + 256);
    }


    /**
     * The recorder reads this instrument's width, signedness, offset and range when it decodes and
     * draws.
     */
    public Analyzer createAnalyzer() {
        return new analyzer(this);
    }

    private void openPanels(JPanel p, boolean vertical) {
        toUpdate = false;
        // -1 makes the first refresh show the value even when it is 0.
        oldValue = -1;
        System.out.println("size=" + size + " minV=" + minV + " maxV=" + maxV
                + " offset=" + offset);
        slider = null;
        ipanel = new JPanel();
        if (vertical)
            ipanel.setLayout(new BorderLayout());
        ipanel.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(), tname));

        if ((mode & MODE_DECIMAL) != 0) {
            textFieldD = new JTextField(4);
            textFieldD.setEditable(isInput);
            if (isInput)
                textFieldD.addActionListener(this);
        }
        if ((mode & MODE_HEXA) != 0) {
            textFieldH = new JTextField(4);
            textFieldH.setEditable(isInput);
            if (isInput)
                textFieldH.addActionListener(this);
        }
        if ((mode & MODE_BINARY) != 0) {
            textFieldB = new JTextField(4);
            textFieldB.setEditable(isInput);
            if (isInput)
                textFieldB.addActionListener(this);
        }
        if ((mode & MODE_SLIDER) != 0) {
            // JSlider rejects a start value outside min..max, so a start value below min is raised
            // to min first.
            if (curvalue < minV)
                curvalue = minV;
            slider = new JSlider(JSlider.HORIZONTAL, minV, maxV, curvalue);
            slider.addChangeListener(this);
            slider.setOrientation(vertical ? JSlider.VERTICAL
                    : JSlider.HORIZONTAL);
            // Tick spacing depends on the byte width; widths not listed here get no ticks.
            switch (size) {
                case 1:
                    slider.setMajorTickSpacing(50);
                    slider.setMinorTickSpacing(10);
                    slider.setPaintTicks(true);
                    slider.setPaintLabels(true);
                    break;
                case 2:
                    // Spans above 10000 get majors every 10000 and minors every 2000; for example,
                    // 0..65535 gets ten-thousand steps.
                    slider.setMajorTickSpacing((maxV - minV) > 10000 ? 10000
                            : 1000);
                    slider.setMinorTickSpacing((maxV - minV) > 10000 ? 2000
                            : 100);
                    slider.setPaintTicks(true);
                    slider.setPaintLabels(false);
                    break;
                case 4:
                    // Labels are off before the spacing is set: JSlider would otherwise build
                    // them up to a maximum near Integer.MAX_VALUE, overflowing without end.
                    slider.setPaintLabels(false);
                    slider.setMajorTickSpacing(500000000);
                    slider.setPaintTicks(true);
                    break;
                case 0: {
                    // For actors, width 0 takes the rounded log10 of the span: a span of 1000
                    // gives dim 3, with majors every 500 and minors every 10. Spans under about 32
                    // give dim below 2, so no ticks are drawn.
                    long dim = Math.round(Math.log(maxV - minV)
                            / Math.log(10));
                    if (dim >= 2) {
                        slider
                                .setMajorTickSpacing(5 * (int) Math.round(Math
                                        .pow(10, dim - 1)));
                        slider.setMinorTickSpacing((int) Math.round(Math.pow(
                                10, dim - 2)));
                        slider.setPaintTicks(true);
                        slider.setPaintLabels(true);
                    }
                }
                break;
            }
        }

        // Vertical layout puts the slider at the top and the text fields at the bottom region.
        if (vertical) {
            if (slider != null)
                ipanel.add(slider, BorderLayout.NORTH);
            if (textFieldD != null)
                ipanel.add(textFieldD, BorderLayout.SOUTH);
            if (textFieldH != null)
                ipanel.add(textFieldH, BorderLayout.SOUTH);
            if (textFieldB != null)
                ipanel.add(textFieldB, BorderLayout.SOUTH);
        } else {
            if (textFieldD != null)
                ipanel.add(textFieldD);
            if (textFieldH != null)
                ipanel.add(textFieldH);
            if (textFieldB != null)
                ipanel.add(textFieldB);
            if (slider != null)
                ipanel.add(slider);
        }
        p.add(ipanel);
        // An actor shows its start value at once instead of waiting for the next poll.
        if (isInput) {
            toUpdate = true;
            performUpdateObject();
        }
    }

    /**
     * Skips the refresh when no new value is flagged or the value equals the last one shown. A
     * slider change fires stateChanged, which for an actor sends the value again and comes back
     * here, where the matching oldValue stops the loop.
     */
    public void performUpdateObject() {
        if (!toUpdate)
            return;
        if (oldValue == curvalue)
            return;
        oldValue = curvalue;
        if (slider != null)
            slider.setValue(curvalue);
        if (textFieldD != null)
            textFieldD.setText(String.valueOf(curvalue));
        if (textFieldH != null)
            textFieldH.setText(Integer.toHexString(curvalue));
        if (textFieldB != null)
            textFieldB.setText(Integer.toBinaryString(curvalue));
        toUpdate = false;
    }

    public void stateChanged(ChangeEvent e) {
        // For a display, a user drag snaps straight back, so the slider only ever shows received
        // values.
        if (!isInput) {  //   if it's not an input block, don't detect slider's changes
            if (slider.getValueIsAdjusting()
            ) {
                slider.setValue(curvalue);
            }
            return;
        }
        curvalue = slider.getValue();
        updateActor();
        toUpdate = true;
        performUpdateObject();

    }

    /**
     * Reads size bytes big-endian from offst; only the first byte is sign-extended for signed
     * values. For example, signed width 2 with FF 38 gives -1*256+56 = -200, then offset is added.
     * Widgets change on the next poll.
     */
    public void update(byte[] data, int offst) {

        int newvalue = 0;
        int si = size;
        while (si > 0) {
            newvalue = newvalue * 256
                    + (unsigned || si < size ? byteToInt8(data, offst) : data[offst]);
            si--;
            offst++;
        }
        curvalue = newvalue + offset;
        toUpdate = true;
    }

    //    Used only by actors
    void updateActor() {
        // Frame: "@Ib", handler, length 4, the value big-endian, then 'K'; 300 is sent as 00 00 01
        // 2C.
        byte data[] = new byte[10];
        data[0] = '@';
        data[1] = 'I';
        data[2] = 'b';
        data[3] = (byte) handler;
        data[4] = 4;
        data[5] = (byte) (curvalue >> 24);
        data[6] = (byte) (curvalue >> 16);
        data[7] = (byte) (curvalue >> 8);
        data[8] = (byte) (curvalue);
        data[9] = 'K';
        try {
            serialOutput.write(data);
        } catch (IOException ioe) {
            System.out.println("Sending Data: " + ioe);
        }
    }

    /**
     * The arrays are sized on the first addData from the count built by incSize, so every incSize
     * call must come first; more addData calls than counted would go past the end.
     */
    protected static class analyzer extends Component implements Analyzer {
        private final IntegerInstrument instr;
        int nbValues;
        int[] values_time, values;
        int zoomT;
        int zoomV;
        int timeoffset;
        int curI;

        analyzer(IntegerInstrument i) {
            instr = i;
            nbValues = 0;
            values_time = values = null;
            zoomT = 1;
            zoomV = 1;
        }

        public int DataSize() {
            return instr.size;
        }

        public void addComponent(JPanel ap) {
            ap.add(this);
        }

        /**
         * Decodes like update, stores the time and the value with offset, and returns the number
         * of bytes consumed so the caller can step to the next field.
         */
        public int addData(int time, byte[] data, int offst) {
            if (values_time == null) {
                values_time = new int[nbValues];
                values = new int[nbValues];
                curI = 0;
            }
            int val = 0;
            int si = instr.size;
            while (si > 0) {
                val = val
                        * 256
                        + (instr.unsigned || si < instr.size ? byteToInt8(data, offst)
                        : data[offst]);
                si--;
                offst++;
            }
            values_time[curI] = time;
            values[curI++] = val + instr.offset;
            return instr.size;
        }

        public int exportData(FileOutputStream out, byte[] data, int offst)
                throws IOException {
            // With no data, only the width is returned so the caller can still step over this
            // field.
            if (data == null)
                return instr.size;
            int val = 0;
            int si = instr.size;
            while (si > 0) {
                val = val
                        * 256
                        + (instr.unsigned || si < instr.size ? byteToInt8(data, offst)
                        : data[offst]);
                si--;
                offst++;
            }
            // Writes the value as decimal text with no separator.
            out.write(String.valueOf(val + instr.offset).getBytes());
            return instr.size;
        }

        public Component getComponent() {
            return this;
        }

        /**
         * Width is the time from timeoffset to the last sample divided by zoomT: last time 5000,
         * offset 1000 and zoomT 10 give 400. Height is the range divided by zoomV.
         */
        public Dimension getMinimumSize() {
            if (values_time == null)
                return new Dimension(0, 0);
            return new Dimension(
                    (values_time[nbValues - 1] - timeoffset) / zoomT,
                    (instr.maxV - instr.minV) / zoomV);
        }

        public String getName() {
            return "Integer " + instr.tname;
        }

        public Dimension getPreferredSize() {
            return getMinimumSize();
        }

        public void incSize() {
            nbValues++;
        }

        public void paint(Graphics g) {
            if (values_time == null)  //  no records, as for an actor
                return;
            g.setColor(Color.darkGray);
            // Y is (maxV - raw)/zoomV, so higher values are drawn higher; this baseline is where
            // minV lands. The offset added in addData is taken off again.
            int blackY = (instr.maxV - instr.minV) / zoomV;
            g.drawLine(0, blackY, (values_time[nbValues - 1] - timeoffset)
                    / zoomT, blackY);
            for (int i = 1; i < nbValues; i++) {
                int postime = (values_time[i - 1] - timeoffset) / zoomT;
                int curtime = (values_time[i] - timeoffset) / zoomT;
                int posv = (instr.maxV - values[i - 1] - instr.offset)
                        / zoomV;
                int curv = (instr.maxV - values[i] - instr.offset)
                        / zoomV;
                g.setColor(Color.red);
                // The first point is drawn once; each later step draws only its own end point.
                if (i == 1)
                    g.drawOval(postime - 2, posv - 2, 4, 4);
                g.drawOval(curtime - 2, curv - 2, 4, 4);
                g.setColor(Color.blue);
                g.drawLine(postime, posv, curtime, curv);
            }
        }

        /**
         * Only the first time is used, as the left edge of the graph.
         */
        public void setTime(int first, int last) {
            timeoffset = first;
        }

        public void setZoomTime(int zoom) {
            zoomT = zoom;
        }

        public void setZoomValue(int zoom) {
            zoomV = zoom;
        }
    }

}
