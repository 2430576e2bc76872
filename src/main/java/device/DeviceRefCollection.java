/*
 * Keeps the list of known devices, one DeviceRef per comms serial number (compared
 * case-insensitively), adds each newly reported interface to the matching device, and drops a
 * device once its last interface is removed. Each addition or removal builds a
 * DeviceChangeEventData that is fired to the registered listeners and, when a queue was supplied,
 * also put on that queue. The same handler and queue are handed to every DeviceRef it creates, so
 * interface removals found by a device's own scan loop reach the same listeners. Changes lock on
 * the list, and shutDown stops every device's scan loop and makes later discoveries be ignored.
 */
package device;

import Elsano.QChangeHandler;
import Elsano.QChangeListener;

import commsInterface.CommsInterfaceBase;

import jalneLin.CommsInterfaceUSB;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceRefCollection {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceRefCollection.class);

    /**
     * Guarded by synchronized(list) in every lookup and change made here.
     */
    private final List<DeviceRef> list = new ArrayList<>();
    /**
     * May be null; ArrayBlockingQueue.add throws IllegalStateException when the queue is full.
     */
    private final ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue;
    private final QChangeHandler<DeviceChangeEventData> changeHandler = new QChangeHandler<DeviceChangeEventData>();

    public DeviceRefCollection(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue) {
        this.deviceChangeQueue = deviceChangeQueue;
    }

    /**
     * Returns the live list, the same object this class locks on, not a copy.
     */
    public List<DeviceRef> getList()
    {
        return list;
    }

    public void addListener(QChangeListener<DeviceChangeEventData> cl) {
        changeHandler.addListener(cl);
    }

    public void removeListener(QChangeListener<DeviceChangeEventData> cl) {
        changeHandler.removeListener(cl);
    }

    /**
     * Returns the first case-insensitive match, or null; callers that already hold the list lock
     * can enter again because Java monitors are reentrant.
     */
    public DeviceRef getDeviceByCommsSerialNo(String serialNumber) {
        synchronized (list) {
            for (DeviceRef deviceRef : list) {
                String testSerialNumber = deviceRef.getCommsSerialNumber();
                if (testSerialNumber.equalsIgnoreCase(serialNumber))
                    return deviceRef;
            }
        }
        return null;
    }

    /**
     * Does nothing after shutDown or for a null interface. An unknown serial number creates a new
     * device; a known device gets the interface only when it lacks that type.
     */
    public void addDeviceEntry(CommsInterfaceBase commsInterface) {
        if (!shuttingDown) {
            if (commsInterface == null) return;
            synchronized (list) {
                String serialNumber = commsInterface.getCommsSerialNo();
                DeviceRef deviceRef = getDeviceByCommsSerialNo(serialNumber);
                if (deviceRef == null) { //not currently in the list, so add
                    addNewDevice(commsInterface);
                } else {
                    // For a known device with no interfaces, the interface is added here; the
                    // check below then finds the type present and does not add it a second time.
                    if ((deviceRef.getCommsInterfaceTypes().isEmpty())) {
                        addInterfaceToExisting(commsInterface, deviceRef);
                    }
                    if (!deviceRef.getCommsInterfaceTypes().contains(commsInterface.getCommsInterfaceType())) {
                        //currently in list, but no existing reference for this type
                        addInterfaceToExisting(commsInterface, deviceRef);

                    }
                    //currently in list and all comms interfaces are as already known
                    //do nothing here.
                }
            }
        } else {
            return;
        }
    }

    /**
     * Fires InterfaceWasAdded whether or not DeviceRef accepted the interface; a refusal shows up
     * only as that device's conflict flag. Takes no lock itself, and addDeviceEntry calls it while
     * holding the list lock.
     */
    public void addInterfaceToExisting(CommsInterfaceBase commsInterface, DeviceRef deviceRef) {
        // currently in list, so add this interface to the existing device
        LOGGER.info("Amending existing device in scanned list with serial number {} with interface {}", commsInterface.getCommsSerialNo(), commsInterface.getCommsInterfaceType());
        deviceRef.addCommsInterface(commsInterface);
        DeviceChangeEventData eventData =    new DeviceChangeEventData(deviceRef, commsInterface, DeviceChangeEventTypes.InterfaceWasAdded);
        changeHandler.fire(eventData);
        if (deviceChangeQueue != null) deviceChangeQueue.add(eventData);
    }

    /**
     * Runs under the list lock held by addDeviceEntry. The three-argument constructor makes the
     * given interface current, and no scan thread is started here.
     */
    private void addNewDevice(CommsInterfaceBase commsInterface) {  // not in list, so add, then fire

        // Locked USB interfaces are logged at debug level as placeholder devices rather than at
        // info level.
        boolean suppressLog = (commsInterface instanceof CommsInterfaceUSB usbInterface) && usbInterface.isInterfaceLocked();
        if (!suppressLog) {
            LOGGER.info("Adding new device to scanned list with serial number {} with interface {}", commsInterface.getCommsSerialNo(), commsInterface.getCommsInterfaceType());
        } else {
            LOGGER.debug("Adding placeholder device to scanned list with serial number {} with interface {}", commsInterface.getCommsSerialNo(), commsInterface.getCommsInterfaceType());
        }
        DeviceRef deviceRef = new DeviceRef(deviceChangeQueue, changeHandler, commsInterface);
        list.add(deviceRef); //not currently in the list, so add
        DeviceChangeEventData eventData =  new DeviceChangeEventData(deviceRef, commsInterface, DeviceChangeEventTypes.DeviceWasAdded);
        changeHandler.fire(eventData);
        if (deviceChangeQueue != null) deviceChangeQueue.add(eventData);
    }

    /**
     * Locks both this object and the list. An unknown serial number changes nothing; removing the
     * last interface produces InterfaceWasRemoved from the DeviceRef first and then
     * DeviceWasRemoved from here.
     */
    public synchronized void removeDeviceEntry(CommsInterfaceBase commsDescriptor) { //remove the interface, and the device once it has none left

        synchronized (list) {
            String serialNumber = commsDescriptor.getCommsSerialNo();
            DeviceRef deviceRef = getDeviceByCommsSerialNo(serialNumber);

            boolean suppressLog = (commsDescriptor instanceof CommsInterfaceUSB usbInterface) && usbInterface.isInterfaceLocked();
            if (deviceRef != null) {
                if (!suppressLog) {
                    LOGGER.info("Removing interface {} from scanned list for device with serial number {}", commsDescriptor.getCommsInterfaceType(), serialNumber);
                } else {
                    LOGGER.debug("Removing interface {} from scanned list for placeholder device with serial number {}", commsDescriptor.getCommsInterfaceType(), serialNumber);
                }

                deviceRef.removeCommsInterface(commsDescriptor);

                if (deviceRef.getCommsInterfaceTypes().isEmpty()) { // delete this device
                    if (!suppressLog) {
                        LOGGER.info("No more interfaces left for device with serial number {}. Removing device from scanned list.", serialNumber);
                    } else {
                        LOGGER.debug("No more interfaces left for placeholder device with serial number {}. Removing device from scanned list.", serialNumber);
                    }
                    list.remove(deviceRef);
                    DeviceChangeEventData eventData = new DeviceChangeEventData(deviceRef, commsDescriptor, DeviceChangeEventTypes.DeviceWasRemoved);
                    changeHandler.fire(eventData);
                    if (deviceChangeQueue != null) deviceChangeQueue.add(eventData);
                }
            }
        }
    }

    /**
     * Volatile because addDeviceEntry reads it before taking the list lock.
     */
    private volatile boolean shuttingDown = false;

    /**
     * Sets the flag before locking the list, then tells each device's scan loop to stop; an
     * exception from one device is logged so the remaining devices are still stopped. The list is
     * cleared without firing DeviceWasRemoved events.
     */
    public void shutDown() {
        shuttingDown = true;
        synchronized (list) {
            for (DeviceRef deviceRef : list) {
                try {
                    deviceRef.shutDown();
                } catch (Exception e) {
                    LOGGER.error("Exception during DeviceRefCollection shutdown", e);
                }
            }
            list.clear();
        }
    }

}
