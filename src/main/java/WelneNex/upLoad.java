/*
 * Sends a file to the robot over an open serial output while a small window shows progress and
 * offers a Stop button. The constructor checks the file, sends the two start commands, builds the
 * window and starts the thread itself, so creating the object is enough to begin. run then copies
 * the file in 64-byte chunks until it ends or abort is set, and disposes the window.
 */
package WelneNex;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/** upload a file to the khepera using "sloader"
 */
public class upLoad extends Thread implements ActionListener, WindowListener
{
  JFrame frame;
  JPanel panel;
  JProgressBar pbar;
  /**
   * Set by the Stop button or by closing the window, and read by the upload thread between chunks,
   * hence volatile; a chunk already being sent still finishes.
   */
  volatile boolean abort;

  BufferedInputStream bfin=null;
  OutputStream serialOutput;
  static final int BufSize=64;
  
  public upLoad(String fileName, OutputStream so) throws IOException
  {
    abort=false;
    serialOutput=so; // "output stream of serial communication"
    try {
      bfin=new BufferedInputStream(new FileInputStream(fileName));
    } catch (FileNotFoundException fnfe) { 
    }
    // A missing file leaves bfin null; in that case, or for an empty file, the constructor returns
    // with no window and no thread.
    if ((bfin==null) || (bfin.available()==0)) {
      System.out.println("upLoad(\""+fileName+"\") : empty file!");
      if (bfin!=null) bfin.close();
      return;
    }
    
    serialOutput.write("restart\n".getBytes());
    try {
      // This is the static Thread.sleep, so the caller's thread waits 800 ms between the two
      // commands; the upload thread has not started yet.
      sleep(800);
    }
    catch (InterruptedException e) {}
    serialOutput.write("run sloader\n\r".getBytes());
    
    frame=new JFrame("Uploading");
    panel=new JPanel();
    pbar=new JProgressBar();
    pbar.setMinimum(0);
    // The maximum is the byte count available before reading, and run raises the value by each
    // chunk's size.
    pbar.setMaximum(bfin.available());
    pbar.setValue(0);
    pbar.getAccessibleContext().setAccessibleName("Khepera S-Load progress");
    panel.add(pbar);
    JButton b=new JButton("Stop");
    b.addActionListener(this);
    panel.add(b);
    frame.getContentPane().add("Center",panel);
    frame.addWindowListener(this);
    frame.pack();

    Dimension screen=Toolkit.getDefaultToolkit().getScreenSize();
    Dimension framesize=frame.getSize();
    frame.setLocation(screen.width/2-framesize.width/2,screen.height/2-framesize.height/2);

    frame.show();
    start(); // start thread
  }
  
  /**
   * stop button
   */
  public void actionPerformed(ActionEvent ae)
  {
    abort=true;
  }
  
  /**
   * upload loop...
   */
  public void run()
  {
    int count=0;
    byte[] ba=new byte[BufSize];
    try {
      while ((bfin.available()>0) && !abort) {
	int bytesRead=bfin.read(ba,0,BufSize);
	serialOutput.write(ba,0,bytesRead);
	count+=bytesRead;
	pbar.setValue(count);
      }
      bfin.close();
    }
    catch (IOException e) {
      System.out.println(e);
    }
    // Reached after completion, abort or an I/O error, and closes the window in each case.
    frame.getContentPane().removeAll();
    frame.dispose();
  }

  //--- Window Listener -----------------------------------------------------
  public void windowActivated(WindowEvent e)
  {
  }

  public void windowClosed(WindowEvent e)
  {
  }

  public void windowClosing(WindowEvent e)
  {
    abort=true;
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
  //-------------------------------------------------------------------------
}
