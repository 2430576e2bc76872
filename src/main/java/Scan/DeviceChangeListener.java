package Scan;

import commsInterface.CommsInterfaceBase;

/**
 * Interface used for add/remove listeners to DeviceScan tasks
 *
 * Any device that is detected or removed will cause an update to be fired
 */
public interface DeviceChangeListener {
    /**
     * wasAdded is true for a newly found device and false for a removed one. It is called
     * synchronously from the scanner's add and remove methods.
     */
    void deviceChangeEvent(boolean wasAdded, CommsInterfaceBase deviceInterface);
}
