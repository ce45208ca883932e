package WelneNex;

/**
 * This is the Instrument class, it represent a piece of data sent by the robot.
 * There is virtualy no limit to the type of data sent, but of course we need the
 * appropriate panels to display information.
 */
public interface Instrument {

  /**
   * Number of payload bytes this instrument takes per record.
   */
  public int DataSize();

  public Analyzer createAnalyzer();

  /**
   * Shows the value stored by the last update.
   */
  public void performUpdateObject();

  public void update(byte[] mdata, int offset);

}
