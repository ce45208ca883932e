/*
 * Feeds raw serial bytes straight into an instrument panel through HandleData, with no port, and
 * checks both directions. Creation sequences make instruments indexed by handler, and @In updates
 * reach their widgets. Pressing a button or typing into an actor writes @Ib sequences to the
 * stream the panel was given.
 */
package WelneNex;

import static WelneNex.TestSupport.bytes;
import static WelneNex.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class InstrumentPanelTest {

    /** Creation sequences of a boolean (handler 1), an integer (2), an array of two (3), a button (4)
     *  and an integer actor (5). */
    static final byte[] CREATION = bytes("@Ia", 1, 0, "Jbumper", 0, "M", 0, "K",
                                         "@Ia", 2, 1, "Jspeed", 0, "M", 10, 3, 1, 0, 0, 0, 0, 0, 0, 0, 200, "K",
                                         "@Ia", 3, 2, "Jposition", 0, "M", 6, 2, 2, 255, "x", 254, "y", "K",
                                         "@Ia", 4, 3, "Jbeep", 0, "M", 0, "K",
                                         "@Ia", 5, 4, "Jtarget", 0, "M", 13, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 232, "K");

    static void receive(InstrumentPanel panel, byte[] data) {
        // The whole array goes in as one chunk with its length as the count, so several sequences
        // are parsed from a single call.
        panel.HandleData(data, data.length);
    }

    @Test
    void creationSequencesMakeInstrumentsAndUpdatesReachTheirDisplays() throws Exception {
        InstrumentPanel panel = new InstrumentPanel(new ByteArrayOutputStream());
        receive(panel, CREATION);
        Instrument[] instruments = panel.getInstrumentArray();
        assertTrue(panel.frame.isShowing());

        // a signed 2-byte integer from -32768 to 32767 with offset 1000 (6), an unsigned 4-byte one (7)
        receive(panel, bytes("@Ia", 6, 1, "Jtilt", 0, "M", 14, 3, 0x12, 255, 255, 128, 0, 0, 0, 127, 255, 0, 0, 3, 232, "K",
                             "@Ia", 7, 1, "Jcount", 0, "M", 2, 3, 4, "K", "@In", 6, 255, 128, "K",
                             "@In", 1, 1, "K", "@In", 2, 150, "K", "@In", 3, 7, 1, 2, "K"));
        // The unsigned 4-byte count at handler 7 is expected to cap its slider at
        // Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, ((IntegerInstrument) instruments[7]).slider.getMaximum());
        BooleanInstrument bumper = (BooleanInstrument) instruments[1];
        IntegerInstrument speed = (IntegerInstrument) instruments[2];
        ArrayInstrument position = (ArrayInstrument) instruments[3];
        // The displays are polled because their updates may be applied later on the event thread.
        // Tilt's update 255,128 is 0xFF80 = -128 signed, and with offset 1000 it gives 872;
        // position's bytes 1,2 give 1*256+2 = 258.
        waitFor(() -> bumper.checkbox.isSelected() && speed.textFieldD.getText().equals("150")
                && speed.slider.getValue() == 150
                && ((IntegerInstrument) position.instruments[0]).textFieldD.getText().equals("7")
                && ((IntegerInstrument) position.instruments[1]).textFieldD.getText().equals("258")
                && ((IntegerInstrument) instruments[6]).textFieldD.getText().equals("872"));
    }

    @Test
    void buttonPressAndTypedValueReachThePort() throws Exception {
        ByteArrayOutputStream port = new ByteArrayOutputStream();
        InstrumentPanel panel = new InstrumentPanel(port);
        receive(panel, CREATION);
        assertTrue(panel.actorFrame.isShowing());
        ButtonInstrument beep = (ButtonInstrument) panel.getInstrumentArray()[4];
        SwingUtilities.invokeAndWait(beep.button::doClick);
        // A press sends handler 4 with length 0 and no payload.
        assertArrayEquals(bytes("@Ib", 4, 0, "K"), port.toByteArray());

        // Clearing the stream keeps the button's bytes out of the next check.
        port.reset();
        IntegerInstrument target = (IntegerInstrument) panel.getInstrumentArray()[5];
        SwingUtilities.invokeAndWait(() -> {
            target.textFieldD.setText("300");
            target.textFieldD.postActionEvent();
        });
        // The typed 300 goes out as handler 5 and length 4, then 0,0,1,44 big-endian, since
        // 1*256+44 = 300.
        assertArrayEquals(bytes("@Ib", 5, 4, 0, 0, 1, 44, "K"), port.toByteArray());
    }
}
