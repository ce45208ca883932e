/*
 * Contract for an instrument's recorded data in the analysis window: counted with incSize, filled
 * by addData, zoomed, drawn and exported.
 */
package WelneNex;

import java.awt.Component;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JPanel;

public interface Analyzer {

  public int DataSize();
  
  public void addComponent(JPanel panel);

  public int addData(int time, byte[] buffer, int index);

  /**
   * data is null when the row belongs to another handler.
   */
  public int exportData(FileOutputStream fos, byte[] data, int index) throws IOException;

  public Component getComponent();

  public String getName();

  public void incSize();

  public void setTime(int minimum_time, int dtime);

  public void setZoomTime(int factor);

  public void setZoomValue(int factor);

};
