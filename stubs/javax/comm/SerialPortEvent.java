// Stand-in for the Java Communications API (javax.comm), handing the serial work on to jSerialComm.
package javax.comm;

public class SerialPortEvent {
    public static final int DATA_AVAILABLE = 1;

    private final int eventType;

    SerialPortEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
