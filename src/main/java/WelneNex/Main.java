package WelneNex;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

/**
 * WelneNex is a simple (serial communication) terminal emulator
 * for Khepera. It can upload files to the robot and send the debugger
 * control sequences (freeze/thaw) over the serial port.
 */
public class Main implements KeyListener,WindowListener,SerialPortEventListener,ActionListener
{
  SerialPort serialPort;
  OutputStream serialOutput;
  InputStream serialInput;

  JFrame terminalFrame;
  JTextArea terminalText;
  JScrollPane scrollpane;
  
  JPanel but_panel;
  JToggleButton but_freeze;
  JToggleButton but_analyze;

  InstrumentPanel instruments;

  public Main(String serialPname, int serialSpeed)
  {
    try {
      // On any exception the rest of the setup is skipped; the output then fails each write with
      // an IOException, which its writers report.
      serialPort=searchSerialPort(serialPname);
      serialPort.addEventListener(this);	// add event
      serialPort.setSerialPortParams(serialSpeed,
				     SerialPort.DATABITS_8,
				     SerialPort.STOPBITS_1,
				     SerialPort.PARITY_NONE);
      serialOutput=serialPort.getOutputStream();
      serialInput =serialPort.getInputStream();
      // The listener is registered first; this enables the DATA_AVAILABLE events handled by
      // serialEvent.
      serialPort.notifyOnDataAvailable(true);
    }
    catch (Exception e) {
      System.out.println("Creating Main:\n  "+e);
      serialOutput=new OutputStream() {
	public void write(int b) throws IOException { throw new IOException("no serial port"); }
      };
    }
  }

  
  /** this is the listener for menu & button events
   */
  public void actionPerformed(ActionEvent ae)
  {
    String cmd=ae.getActionCommand();	// get command
    if (cmd.equals("Exit")) System.exit(0);
    if (cmd.equals("Upload file")) {
      FileDialog fd=new FileDialog(terminalFrame,"Upload S to Khepera");
      fd.setMode(FileDialog.LOAD);
      fd.show();
      if (fd.getFile()!=null) {
	try {
	  // The upLoad constructor opens its own window and starts its own thread, so no reference is
	  // kept.
	  new upLoad(fd.getDirectory()+fd.getFile(),serialOutput);
	}
	catch(IOException e){
	  System.out.println(e);
	}
      }
      return;
    }
    if (cmd.equals("About...")) {
      JOptionPane jop=new JOptionPane(new JLabel("Jane Doe, Example Lab 06/98\nJohn Roe, Example Team 07/98"));
      JDialog jd=jop.createDialog(terminalFrame,"About WelneNex...");
      jd.show();
      return;
    }
    if (cmd.equals("FREEZE")) {
      // The toggle state picks the sequence: selected sends freeze, unselected sends thaw.
      String STOP="@IfReEzeK",START="@IthawK";
      sendData( (but_freeze.isSelected())?(STOP.getBytes()):(START.getBytes()) );
      // sent twice
      sendData( (but_freeze.isSelected())?(STOP.getBytes()):(START.getBytes()) ); 
      return;
    }
    if (cmd.equals("ANALYZE")) {
      // No return here, so the action is also printed below.
      if (serialPort!=null) new AnalyzePanel(instruments.getInstrumentArray(),serialPort);
    }
    System.out.println("action="+ae);
  }
  
  
  /** menu creation
   */
  void createMenu(JFrame frame)
  {
    JMenuItem menuI;
    
    JMenuBar menuB=new JMenuBar();

    JMenu menuFile=new JMenu("File");
    menuFile.add(menuI=new JMenuItem("Upload file"));
    menuI.addActionListener(this);
    menuFile.addSeparator();
    menuFile.add(menuI=new JMenuItem("Exit"));
    menuI.addActionListener(this);
    menuB.add(menuFile);

    JMenu menuHelp=new JMenu("?");
    menuHelp.add(menuI=new JMenuItem("About..."));
    menuI.addActionListener(this);
    menuB.add(menuHelp);

    frame.setJMenuBar(menuB);
  }

  
  /** clean buffer (remove untreated control characters)
   */
  private boolean persistantHide=false;
  public void displayCleanBuffer(String s)
  {
    // Returns without output until openTerminalWindow has created the text area.
    if (terminalText==null) return;
    int start=0;
    // Removes "@I...K" control sequences from text sent by the robot, e.g. "ab@IthawKcd" displays
    // as "abcd". When the previous chunk ended inside a sequence, st is 0, so this chunk is hidden
    // up to its first 'K'.
    int st=persistantHide?0:s.indexOf("@I");
    if (st!=-1) { // look for '@I' in s
      int end=s.indexOf('K',st);
      if (end!=-1) { // ok, '@I' and 'K' in s, start again...
	StringBuffer sb=new StringBuffer(s.length());
	while(st!=-1 && end!=-1) { // delete all sequences "@I...K"
	  // Continuing a sequence from the previous chunk: the text before its closing 'K' is dropped,
	  // not copied.
	  if (persistantHide) persistantHide=false; // "@I" is in previous sub string, so skip...
	  else if (st>start) sb.append(s.substring(start,st));
	  start=end+1;
	  st=s.indexOf("@I",start);
	  end=(st==-1)?-1:s.indexOf('K',st);
	}
	// An "@I" with no 'K' after it keeps hiding text into the next call.
	persistantHide=((st!=-1) && (end==-1)); // is there any opened control sequence ?
	// The tail is copied up to the sequence left open, if any.
	sb.append(s.substring(start,persistantHide?st:s.length())); // and copy what is left
	terminalText.append(sb.toString());
      }
      else { // still waiting for the end of a control sequence
	terminalText.append(s.substring(0,st)); // the text before it is shown
	persistantHide=true;
      }
    }
    else { // easy !!!
      persistantHide=false;
      terminalText.append(s);
    }
  }

  
  /** actions on Key
   */
  public void keyPressed(KeyEvent ke)
  {
  }

  public void keyReleased(KeyEvent ke)
  {
  }

  public void keyTyped(KeyEvent ke)
  {
    try {
      serialOutput.write(ke.getKeyChar());
    } 
    catch (IOException e){
      System.out.println(e);
    }
  }
  
  /**
   * MAIN
   */
  public static void main(String[] args) throws IOException
  {
    String serialPname=null;
    String loadFile=null;
    int    serialSpeed=38400;
    
    for (int i=0;i<args.length;i++) {
      // Flags are case-insensitive. A flag that needs a value is ignored when it is the last
      // argument, and unknown arguments are skipped.
      if (args[i].equalsIgnoreCase("-port") && i+1<args.length)
	serialPname=args[++i]; // get the next parameter
      else
	if (args[i].equalsIgnoreCase("-upload") && i+1<args.length) 
	  loadFile=args[++i]; // get the next parameter
	else
	  if (args[i].equalsIgnoreCase("-help"))
	    usage();
	  else
	    if (args[i].equalsIgnoreCase("-speed") && i+1<args.length) {
	      try {
		// If the value does not parse, the previous speed stays and is still reported.
		serialSpeed=Integer.parseInt(args[++i]);
	      }
	      catch (NumberFormatException e) {
		System.out.println("Setting Serial Port Speed:\n  "+e);
	      };
	      System.out.println("Communication speed set to "+serialSpeed+" bps.");
	    };
    };
    
    Main main=new Main(serialPname!=null?serialPname:"COM1",
		       serialSpeed);
    main.openTerminalWindow();
    // Created after the window opens; serialEvent checks for null because data can arrive before
    // this point.
    main.instruments=new InstrumentPanel(main.serialOutput);
    if (loadFile!=null)
      new upLoad(loadFile,main.serialOutput);
  }

  /** opens terminal window
   */
  void openTerminalWindow()
  {
    terminalFrame=new JFrame("Terminal");
    terminalText=new JTextArea(25,80);
    terminalText.addKeyListener(this);
    scrollpane=new JScrollPane();
    scrollpane.getViewport().add(terminalText);
    createMenu(terminalFrame);

    but_panel=new JPanel();
    but_panel.add(but_freeze=new JToggleButton("FREEZE"));
    but_freeze.addActionListener(this);
    but_panel.add(but_analyze=new JToggleButton("ANALYZE"));
    but_analyze.addActionListener(this);
    terminalFrame.getContentPane().add("North",but_panel);
    
    terminalFrame.getContentPane().add("Center",scrollpane);
    terminalFrame.addWindowListener(this);
    terminalFrame.pack();
    terminalFrame.show();
  }

  /** search for serial port
   */
  static SerialPort searchSerialPort(String serialPname) throws NoSuchPortException,PortInUseException
  {
    CommPortIdentifier portId=CommPortIdentifier.getPortIdentifier(serialPname);
    System.out.println("using "+portId.getName());
    // Opens the port under the owner name "KheperaLoad", waiting up to 400 ms if another owner
    // holds it.
    return (SerialPort)portId.open("KheperaLoad",400);
  }

  /**
   * Send data to the Khepera, as the console.
   */
  public void sendData(byte[] ba)
  {
    try {
      serialOutput.write(ba);
    }
    catch (IOException ioe) {
      System.out.println("Sending Data: "+ioe);
    }
  }
  
  /** actions on serial port IOs
   */
  public void serialEvent(SerialPortEvent e) 
  {
  switch (e.getEventType()) {
  case SerialPortEvent.DATA_AVAILABLE:
    try {
      // Reads at most 128 bytes per pass and repeats until nothing more is available. Each chunk
      // goes to the instruments before the display.
      byte[] b=new byte[128];
      do {
	int bytesRead=serialInput.read(b);
	if (instruments!=null) instruments.HandleData(b,bytesRead);
	displayCleanBuffer(new String(b,0,bytesRead));
      } while (serialInput.available()>0);
    } 
    catch (IOException e2) {
      System.out.println(e2);
    }
  // DATA_AVAILABLE falls through to here, which only ends the switch.
  default:
    break;
  }
  }

  /** usage display :)
   */
  private static void usage()
  {
    System.out.println("WelneNex: 1998 Jane Doe / 1999 John Roe");
    System.out.println("       -help           : this message");
    System.out.println("usage: -port <comport> : specify a comport (default:\"COM1\")");
    System.out.println("       -upload < file>  : uploads a Srecord file to Khepera");
    System.out.println("       -speed <speed>  : specify a baudrate for the port (default: 38400)");
  }

  public void windowActivated(WindowEvent e)
  {
  }

  public void windowClosed(WindowEvent e)
  {
  }

  public void windowClosing(WindowEvent e)
  {
    System.exit(0);
  }

  public void windowDeactivated(WindowEvent e)
  {
  }

  public void windowDeiconified(WindowEvent e)
  {
  }

  public void windowIconified(WindowEvent e)
  {
  }

  public void windowOpened(WindowEvent e)
  {
  }
}
