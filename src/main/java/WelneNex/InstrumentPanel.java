/*
 * Turns a serial byte stream into framed messages that either create instrument widgets or feed
 * values to them. It keeps the instruments in a 256-slot table indexed by the handler byte.
 * HandleData is a state machine whose state lives in fields, so a frame split across two calls is
 * still parsed. A creation frame is "@Ia", handler, type, 'J', a NUL-ended name, 'M', a count and
 * that many parameter bytes, then 'K'. A value frame is "@In", handler, DataSize bytes, then 'K'.
 * A background loop asks every instrument to refresh its widgets every 80 ms; display types go in
 * one window and actor types in a second.
 */
package WelneNex;

import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class InstrumentPanel extends Thread {

	JFrame frame;
	JFrame actorFrame;
	/**
	 * 256 slots cover every handler byte once it is masked with 0xFF, so indexes run from 0 to
	 * 255.
	 */
	public static final int MAXINSTR = 256;
	JScrollPane scrollpane;
	JScrollPane actorScrollpane;
	JPanel panel;
	JPanel actorPanel;
	private Instrument[] instruments;

	private int HandleState = 0;
	private byte curHandler = 0;
	private byte curInstrument = 0;
	/**
	 * Holds the name bytes first and is then reused from index 0 for parameters or values; the
	 * same array object is passed on to instruments and is overwritten by the next frame.
	 */
	private byte[] curBuffer = null;
	private int curIndex = 0;
	private static final int maxBuffer = 64;
	private String curName = null;
	private int nbParams = 0;
	private OutputStream serialOutput; // handed on to the actors

	public InstrumentPanel(OutputStream so) {

		serialOutput = so;
		curBuffer = new byte[maxBuffer];
		instruments = new Instrument[MAXINSTR];
		System.out.println("Starting InstrumentPanel...");
		frame = null;
		panel = null;
		// The polling thread starts here, after the table is allocated, so it first sees only
		// empty slots.
		start();

	}

	/**
	 * Feeds each byte through the parser; any unexpected byte drops back to state 0, which skips
	 * input until the next '@'.
	 */
	public int HandleData(byte[] data, int dataSize) {

		for (int i = 0; i < dataSize; i++) {
			byte curData = data[i];
			switch (HandleState) {
			case 0: /* search for initialisation */
				if (curData == '@')
					HandleState++;
				break;
			case 1:
				if (curData == 'I')
					HandleState++;
				else
					HandleState = 0;
				break;
			case 2:
				if (curData == 'a')
					HandleState = 3;
				else if (curData == 'n')
					HandleState = 11;
				else
					HandleState = 0;
				break;
			case 3:
				// The handler byte is signed, so it is masked when used as an index: 0x90 gives
				// slot 144.
				curHandler = curData;
				HandleState++;
				break;
			case 4:
				curInstrument = curData;
				HandleState++;
				curIndex = 0;
				break;
			case 5:
				HandleState = (curData == 'J') ? HandleState + 1 : 0;
				break;
			case 6:
				// A name longer than 64 bytes drops the frame; the bytes are decoded with the
				// platform default charset.
				if (curData == 0) {
					curName = new String(curBuffer, 0, curIndex);
					HandleState++;
					curIndex = 0;
				} else if (curIndex >= maxBuffer)
					HandleState = 0;
				else
					curBuffer[curIndex++] = curData;
				break;
			case 7:
				HandleState = (curData == 'M') ? HandleState + 1 : 0;
				if (HandleState == 0)
					System.out.println("Framing error M.");
				break;
			case 8:
				// Masking gives a count from 0 to 255; a count above 64 would overrun curBuffer,
				// so the frame is dropped, and a count of 0 goes straight to the 'K' check.
				nbParams = curData & 0xFF;
				if (nbParams > maxBuffer)
					HandleState = 0;
				else
					HandleState = (nbParams == 0) ? 10 : 9;
				break;
			case 9:
				curBuffer[curIndex++] = curData;
				if (curIndex >= nbParams)
					HandleState++;
				break;
			case 10:
				// The instrument is built only on a correct trailer; in either case parsing
				// restarts.
				if (curData == 'K')
					createNewInstrument();
				else
					System.out.println("Framing error at end.");
				HandleState = 0;
				break;
			case 11:
				curHandler = curData;
				// A value frame for an empty slot is dropped, and its remaining bytes are scanned
				// for a new '@'.
				if (instruments[curHandler & 0xFF] == null) {
					HandleState = 0;
					break;
				} else
					nbParams = instruments[curHandler & 0xFF].DataSize();
				if (nbParams > maxBuffer) {
					HandleState = 0;
					break;
				}
				curIndex = 0;
				HandleState = (nbParams > 0) ? 12 : 13;
				break;
			case 12:
				curBuffer[curIndex++] = curData;
				if (curIndex >= nbParams)
					HandleState++;
				break;

			case 13:
				// A wrong trailer discards the value without any message.
				if (curData == 'K')
					instruments[curHandler & 0xFF].update(curBuffer, 0);
				HandleState = 0;
				break;
			default:
				HandleState = 0;
			}

		}
		return 0;
	}

	/**
	 * A slot must be empty before it can be reused. Types 0 to 2 go in the instrument window, 3
	 * and 4 are actors that get the handler and output stream, and other codes are ignored. The
	 * window is opened first because the constructor adds its widgets to that panel.
	 */
	private void createNewInstrument() {
		int index = curHandler & 0xFF;
		if (instruments[index] != null) {
			System.out.println("Instrument " + curHandler
					+ " has not been released! Not allocating new instrument!");
			return;
		}
		switch (curInstrument) {
		case 0:
			openInstrumentPanel();
			instruments[index] = new BooleanInstrument(panel, curName,
					nbParams, curBuffer);
			updateInstrumentPanel();
			break;
		case 1:
			openInstrumentPanel();
			instruments[index] = new IntegerInstrument(panel, curName,
					nbParams, curBuffer);
			updateInstrumentPanel();
			break;
		case 2:
			openInstrumentPanel();
			instruments[index] = new ArrayInstrument(panel, curName,
					nbParams, curBuffer);
			updateInstrumentPanel();
			break;
		case 3:
			openActorPanel();
			instruments[index] = new ButtonInstrument(actorPanel, curName,
					nbParams, curBuffer, curHandler, serialOutput);
			updateActorPanel();
			break;
		case 4:
			openActorPanel();
			instruments[index] = new IntegerInstrument(actorPanel,
					curName, nbParams, curBuffer, curHandler, serialOutput);
			updateActorPanel();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the live table itself, which the parser keeps filling.
	 */
	public Instrument[] getInstrumentArray() {
		return instruments;
	}

	void openActorPanel() {
		if (actorFrame != null)
			return;
		actorFrame = new JFrame("Actors panel");
		actorFrame.getContentPane().setLayout(new FlowLayout());
		actorPanel = new JPanel();
		actorScrollpane = new JScrollPane();
		actorScrollpane.getViewport().add(actorPanel);
		actorFrame.getContentPane().add("Center", actorScrollpane);

		actorFrame.pack();
		// The actor window is placed at the left edge, halfway down the screen.
		actorFrame.setLocation(0, Toolkit.getDefaultToolkit().getScreenSize().height / 2);
		actorFrame.show();
	}

	void openInstrumentPanel() {
		if (frame != null)
			return;
		frame = new JFrame("Instruments panel");
		frame.getContentPane().setLayout(new FlowLayout());
		panel = new JPanel();
		scrollpane = new JScrollPane();
		scrollpane.getViewport().add(panel);
		frame.getContentPane().add("Center", scrollpane);

		frame.pack();
		frame.show();
	}

	/**
	 * Refreshes every instrument on this thread; an interrupt during the sleep ends the loop.
	 */
	public void run() {
		while (true) {
			for (int i = 0; i < MAXINSTR; i++) {
				Instrument instrument = instruments[i];
				if (instrument != null)
					instrument.performUpdateObject();
			}
			try {
				sleep(80);
			} catch (InterruptedException e) {
				break;
			}
		}

	}

	/**
	 * Lays the window out again and resizes it after a new instrument has been added to it.
	 */
	void updateActorPanel() {
		actorScrollpane.validate();
		actorFrame.validate();
		actorFrame.pack();
	}

	void updateInstrumentPanel() {
		scrollpane.validate();
		frame.validate();
		frame.pack();
	}

}
