/*
 * Creates a new project folder from template files. A small window lets the user pick a target
 * architecture and press a button, and a save dialog then names the folder. actionPerformed makes
 * the folder with the system mkdir command and copies four templates into it, stopping at the
 * first step that reports failure. mkdir and copyFile share one convention: true means failure and
 * false means success.
 */
package WelneNex;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ProjectBuilder implements WindowListener, ActionListener
{
    JFrame frame;
    JPanel panel, but_panel;
    JButton but_create;
    /**
     * The chosen entry becomes the makefile template suffix, e.g. Koala selects makefile.Koala.
     */
    String[] architectures = { "Khepera", "Koala" };
    JComboBox combo;
    Icon image;

    static final int BUFSIZE=16*1024;
    
    public ProjectBuilder()
    {
	frame=new JFrame("KheperaTools project builder");
	frame.addWindowListener(this);

	combo=new JComboBox();
	for (int i=0;i<architectures.length;i++) combo.addItem(architectures[i]);
	combo.setEditable(false);
	combo.setMaximumRowCount(6);
	Dimension dim=combo.getMinimumSize();
	dim.width+=100;
	combo.setMinimumSize(dim);

	but_create=new JButton("Create project");
	but_create.addActionListener(this);
	
	panel=new JPanel();
	panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
	
	Container archPanel=new JPanel();
	archPanel.add(new JLabel("Target architecture for project:"));
	archPanel.add( Box.createRigidArea(new Dimension(5,0)) );
	archPanel.add(combo);
	panel.add(archPanel);
	Container createPanel=new JPanel();
	createPanel.add(but_create);
	panel.add(createPanel);
	
	frame.getContentPane().add(panel);
	frame.pack();

	Dimension screen=Toolkit.getDefaultToolkit().getScreenSize();
	Dimension framesize=frame.getSize();
	// Centres the frame: a 1024-pixel-wide screen and a 300-pixel frame give x = 512 - 150 = 362.
	frame.setLocation(screen.width/2-framesize.width/2,screen.height/2-framesize.height/2);
	
	frame.show();
    }
    
    /** this is the listener for button events
     */
    public void actionPerformed(ActionEvent ae)
    {
	String cmd=ae.getActionCommand();	// get command

	if (cmd.equals("Create project")) {
	    FileDialog fd=new FileDialog(frame,"Give a foldername",FileDialog.SAVE);
	    fd.show();
	    // Cancelling gives a null name, and an empty name is ignored, so nothing is created in
	    // either case.
	    if (fd.getFile()!=null && fd.getFile().length()>0) {
		String copyPath=fd.getDirectory()+fd.getFile();
		
		// Each step returns true on failure, so the chain stops at the first error and the success
		// message prints only when all five pass. Template names are relative to the working
		// directory; for a folder named robot the copies are robot/makefile, robot/robot.dcp,
		// robot/robot.ses and robot/main.c.
		if (mkdir(copyPath)) return;
		if (copyFile("makefile."+combo.getSelectedItem(), copyPath+"/makefile")) return;
		if (copyFile("template.dcp", copyPath+"/"+fd.getFile()+".dcp")) return;
		if (copyFile("template.ses", copyPath+"/"+fd.getFile()+".ses")) return;
		if (copyFile("main.c",copyPath+"/main.c")) return;
		
		System.out.println("Creation of project completed!");
	    }
	    return;
	}
	System.out.println("action="+ae);
    }

    /**
     * Returns false on success and true on failure after printing the reason; streams opened so
     * far are closed on each path, and close errors are ignored.
     */
    public boolean copyFile(String from, String to)
    {
	FileInputStream in;
	try
	    { in=new FileInputStream(from); } 
	catch (FileNotFoundException e)
	    { System.out.println("file "+from+" not found!"); return true; }
	FileOutputStream out;
	try {
	    out=new FileOutputStream(to);
	}
	catch (IOException ioe) {
	    try { in.close(); } catch (IOException e) {};
	    System.out.println("Unable to open "+to+" for writing!"); 
	    return true; 
	}
	byte[] buffer=new byte[BUFSIZE];
	try {
	    // Reads while the input reports bytes available, writing exactly the count each read
	    // returned.
	    while (in.available()>0) {
		int read=in.read(buffer);
		out.write(buffer,0,read);
	    }
	} 
	catch (IOException ioe) {
	    System.out.println("Error during copy of files...");
	    try {
		in.close();
		out.close();
	    } catch (IOException e) {};
	    return true;
	}
	try {
	    in.close();
	    out.close();
	} catch (IOException e) {};
	return false;
    }
    
    public static void main(String[] args)
    {
	new ProjectBuilder();
    }
    
    /**
     * Runs the system mkdir command and waits for it; returns true only when starting the process
     * throws or the wait is interrupted.
     */
    public boolean mkdir(String dir)
    {
	String[] cmd={"mkdir",dir};
	Runtime rt=Runtime.getRuntime();
	
	try {
	    Process p=rt.exec(cmd);
	    p.waitFor();	// wait for process end
	} 
	catch (IOException ioe) { System.out.println("ioe="+ioe); return true; }
	catch (InterruptedException ie) { return true; }
	return false;
    }

    //--- Window Listener ---------------------------------------------------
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
    //-----------------------------------------------------------------------
}
