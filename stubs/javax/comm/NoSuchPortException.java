// Stand-in for the Java Communications API (javax.comm), handing the serial work on to jSerialComm.
package javax.comm;

public class NoSuchPortException extends Exception {
    public NoSuchPortException(String portName) {
        super(portName);
    }
}
