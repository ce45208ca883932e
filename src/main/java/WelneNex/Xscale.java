package WelneNex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JPanel;

/** show the scale on the x axe (time) for AnalyzePanel
 */
public class Xscale extends Component implements Analyzer
{
    /**
     * Time axis only: it holds no data, so the data methods return 0.
     */
    int mintime=0,maxtime=0,zoomT=1;
    
    public int DataSize()
    {
	return 0;
    }
    
    public void addComponent(JPanel panel)
    {
	panel.add(this);
    }
    
    public int addData(int time,byte[] data,int offset)
    {
	return 0;
    }
    
    public int exportData(FileOutputStream fout,byte[] data,int index)
	throws IOException
    {
	return 0;
    }
    
    public Component getComponent()
    {
	return this;
    }
    
    public Dimension getMinimumSize()
    {
	// One pixel per zoomT time units, e.g. time 0..1000 at zoom 2 gives width 500.
	return new Dimension((maxtime-mintime)/zoomT,40);
    }
    
    public String getName()
    {
	return "X scale";
    }
    
    public Dimension getPreferredSize()
    {
	return getMinimumSize();
    }
    
    public void incSize()
    {
    }
    
    public void paint(Graphics g)
    {
	// Moves the first tick to the next multiple of 10*zoomT, e.g. mintime 1023 at zoom 10 gives
	// margin 77 and a first tick at 1100, drawn 7 pixels in.
	int margin=(mintime+10*zoomT-1)/(10*zoomT)*(10*zoomT)-mintime;
	// Each 10 pixels advance the time by 10*zoomT.
	for (int i=mintime+margin,j=margin/zoomT;i<maxtime;i+=10*zoomT,j+=10) {
	    int l=5;
	    // Ticks are 5 pixels long, 10 at multiples of 50*zoomT and 15 with a label at multiples of
	    // 100*zoomT.
	    if ((i % (50*zoomT))==0) l=10;
	    if ((i % (100*zoomT))==0) l=15;
	    g.setColor(Color.darkGray);
	    g.drawLine(j,0,j,l);
	    if ((i % (100*zoomT))==0) {
		g.drawString(String.valueOf(i),j-5,30);
	    }
	}
    }
    
    public void setTime(int mintime,int maxtime)
    {
	this.mintime=mintime;
	this.maxtime=maxtime;
    }
    
    public void setZoomTime(int tzoom)
    {
	this.zoomT=tzoom;
    }
    
    public void setZoomValue(int vzoom)
    {
    }
}
