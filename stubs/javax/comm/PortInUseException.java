// Stand-in for the Java Communications API (javax.comm), handing the serial work on to jSerialComm.
package javax.comm;

public class PortInUseException extends Exception {
    public PortInUseException(String portName) {
        super(portName);
    }
}
