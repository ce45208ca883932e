// Stand-in for the Java Communications API (javax.comm), handing the serial work on to jSerialComm.
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

import com.fazecast.jSerialComm.SerialPortDataListener;

public class SerialPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
    public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;

    private final com.fazecast.jSerialComm.SerialPort port;
    private volatile boolean notifyOnData = false;

    SerialPort(com.fazecast.jSerialComm.SerialPort port) {
        this.port = port;
    }

    /**
     * Unlike javax.comm, which declares UnsupportedCommOperationException here, this stub throws
     * nothing and drops the boolean that setComPortParameters returns.
     */
    public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) {
        port.setComPortParameters(baudrate, dataBits, stopBits, parity);
    }

    public InputStream getInputStream() {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() {
        return port.getOutputStream();
    }

    /** While notifyOnDataAvailable(false) holds, no DATA_AVAILABLE event reaches the listener. */
    public void addEventListener(final SerialPortEventListener listener) {
        port.addDataListener(new SerialPortDataListener() {
            public int getListeningEvents() {
                return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
                if (notifyOnData)
                    listener.serialEvent(new SerialPortEvent(SerialPortEvent.DATA_AVAILABLE));
            }
        });
    }

    public void notifyOnDataAvailable(boolean enable) {
        notifyOnData = enable;
    }
}
