/*
 * Names the kinds of device or interface change an event reports.
 */
package device;

public enum DeviceChangeEventTypes {
    DeviceWasAdded,
    DeviceWasRemoved,
    InterfaceWasAdded,
    InterfaceWasRemoved
}
