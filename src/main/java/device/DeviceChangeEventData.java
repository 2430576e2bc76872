/*
 * Carries one device-change notification: the device reference, the comms interface involved and
 * which kind of change happened. The constructor routes all three values through the setters, and
 * each can be replaced later, so the object is mutable and none of the values is checked for null.
 */
package device;

import commsInterface.CommsInterfaceBase;

public class DeviceChangeEventData {
    private DeviceRef deviceRef;
    private CommsInterfaceBase commsInterface;
    private DeviceChangeEventTypes deviceChangeEventType;

    public DeviceChangeEventData(DeviceRef deviceRef, CommsInterfaceBase commsInterface, DeviceChangeEventTypes deviceChangeEventType){
        setDeviceRef(deviceRef);
        setCommsInterface(commsInterface);
        setDeviceChangeEventType(deviceChangeEventType);
    }

    public DeviceRef getDeviceRef() {
        return deviceRef;
    }

    public void setDeviceRef(DeviceRef deviceRef) {
        this.deviceRef = deviceRef;
    }

    public CommsInterfaceBase getCommsInterface() {
        return commsInterface;
    }

    public void setCommsInterface(CommsInterfaceBase commsInterface) {
        this.commsInterface = commsInterface;
    }

    public DeviceChangeEventTypes getDeviceChangeEventType() {
        return deviceChangeEventType;
    }

    public void setDeviceChangeEventType(DeviceChangeEventTypes deviceChangeEventType) {
        this.deviceChangeEventType = deviceChangeEventType;
    }
}
