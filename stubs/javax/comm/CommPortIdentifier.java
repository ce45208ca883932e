// Stand-in for the Java Communications API (javax.comm), handing the serial work on to jSerialComm.
package javax.comm;

import java.io.File;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

public class CommPortIdentifier {
    private final String name;
    private final com.fazecast.jSerialComm.SerialPort port;

    private CommPortIdentifier(String name, com.fazecast.jSerialComm.SerialPort port) {
        this.name = name;
        this.port = port;
    }

    /** A device path (a pty or its symlink too) or a name under /dev; it must exist. */
    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        com.fazecast.jSerialComm.SerialPort port;
        try {
            port = com.fazecast.jSerialComm.SerialPort.getCommPort(portName);
        } catch (SerialPortInvalidPortException e) {
            throw new NoSuchPortException(portName);
        }
        if (!new File(port.getSystemPortPath()).exists())
            throw new NoSuchPortException(portName);
        return new CommPortIdentifier(portName, port);
    }

    public String getName() {
        return name;
    }

    /** jSerialComm knows no owners: the owner and the timeout are not used. */
    public SerialPort open(String owner, int timeout) throws PortInUseException {
        // a read returns what has arrived, blocking only until one byte is there
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        if (!port.openPort())
            throw new PortInUseException(name);
        return new SerialPort(port);
    }
}
