// Stand-in for the Java Communications API (javax.comm), handing the serial work on to jSerialComm.
package javax.comm;

public interface SerialPortEventListener {
    void serialEvent(SerialPortEvent event);
}
