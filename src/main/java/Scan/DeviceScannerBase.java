package Scan;

import commsInterface.CommsInterfaceBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as a base for all device scanners. Once started, the base runs the method `doScan` on its
 * own thread.
 *
 * doScan is expected to update `detectedDevicesList` with any devices that were found.
 */
public class DeviceScannerBase {
    private final String name;
    protected final String appName;
    /**
     * Volatile so the scan thread sees a shutdown request without locking. doScan has to poll this
     * flag to exit.
     */
    protected volatile boolean terminate = false;
    protected volatile boolean scanRunning = false;
    /**
     * Default poll is 100 ms. Atomic so the main thread can change it while the scan thread reads
     * it.
     */
    private final AtomicInteger scanSleepTimeMS = new AtomicInteger(100);
    private volatile DeviceScanState scanState = DeviceScanState.PENDING;
    /**
     * Plain ArrayList iterated on whichever thread adds or removes devices. Register listeners
     * before start.
     */
    private final List<DeviceChangeListener> listeners = new ArrayList<>();
    /**
     * Concurrent queue so other threads can read the list while the scan thread adds and removes
     * entries.
     */
    protected ConcurrentLinkedQueue<CommsInterfaceBase> detectedDevicesList = new ConcurrentLinkedQueue<>();
    private final Thread thread;

    public DeviceScannerBase(String name, String appName) {
        this.name = name;
        this.appName = appName;
        // Created but not started. A Thread can be started only once, so a second start throws
        // IllegalThreadStateException.
        thread = new Thread(this::doScan, name);
        thread.setName(name);
    }

    protected void start() {
        // Start the thread
        thread.start();
    }

    /**
     * Flags the scan thread to request a terminate.
     */
    public void shutdown() {
        terminate = true;
    }

    /**
     * Returns the live queue, not a copy. Changes made through it fire no listener notifications.
     */
    public ConcurrentLinkedQueue<CommsInterfaceBase> getDetectedDevicesList() {
        return detectedDevicesList;
    }

    protected int getScanSleepTime() {
        return scanSleepTimeMS.get();
    }

    protected void setScanSleepTime(int sleepTimeMS) {
        scanSleepTimeMS.set(sleepTimeMS);
    }

    /**
     * Method to be implemented for every subclass. This is run on the scanner's thread once it has
     * been started.
     */
    protected void doScan() {
    }

    /**
     * Called by main thread to short-circuit and immediately perform a scan
     */

    public void forceScan() {
        // Override in relevent scanner for custom trigger
    }

    /**
     * Amount of time this scan takes to complete - i.e. the timeout setting if it has one
     *
     * @return -1
     */
    public int getScanTimeout() {
        // -1 means this scanner has no timeout.
        return -1;
    }

    /**
     * Add an interface to the list of detected devices
     * <p>
     * Note this should be used instead of adding directly, to ensure the add notification is
     * fired
     *
     * @param cib device to add
     */
    public void addToDeviceList(CommsInterfaceBase cib) {
        // Added before notifying, so listeners already find the device in the queue. There is no
        // duplicate check, so adding twice stores and fires twice.
        detectedDevicesList.add(cib);

        notifyAddDevice(cib);
    }

    /**
     * Notify each change listener that a device has been added
     *
     * @param cib device that was added
     */
    private void notifyAddDevice(CommsInterfaceBase cib) {
        // Listeners run synchronously. One that throws stops the rest and propagates to the
        // caller.
        for (DeviceChangeListener dcl : listeners) {
            dcl.deviceChangeEvent(true, cib);
        }
    }

    /**
     * Remove an interface from the devices list
     * <p>
     * Note this should be used instead of removing directly, to ensure the remove notification is
     * fired
     *
     * @param cib device to remove
     */
    public void removeFromDeviceList(CommsInterfaceBase cib) {
        // Removes one occurrence, but notifies even if the device was not present.
        detectedDevicesList.remove(cib);

        notifyRemoveDevice(cib);
    }

    /**
     * Notify each change listener that a device has been removed
     *
     * @param cib device that was removed
     */
    private void notifyRemoveDevice(CommsInterfaceBase cib) {
        for (DeviceChangeListener dcl : listeners) {
            dcl.deviceChangeEvent(false, cib);
        }
    }

    /**
     * Use the comms interface class instance to scan for the device information (i.e. name etc.).
     * This should lock the object during scanning; so it won't show up in a list during setup etc.
     *
     * @param ciBase interface to load
     */
    protected void getInterfaceInformation(CommsInterfaceBase ciBase) {
    }

    /**
     * Gets the completely cached list of detected devices, to be appended in the provided list.
     *
     * @param cib The list in which the detected devices will be located.
     */
    public void appendDevicesTo(List<CommsInterfaceBase> cib) {
        // Iteration is weakly consistent, so concurrent changes may or may not appear.
        cib.addAll(getDetectedDevicesList());
    }

    public DeviceScanState getScanState() {
        return scanState;
    }

    public void setScanState(DeviceScanState scanState) {
        this.scanState = scanState;
    }

    public void addListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Gets the scan poll time, or an empty string if this scanner has none.
     *
     * @return get current scan time
     */
    public String getScanTime() {
        // An empty string means no poll time. DeviceScan then omits the poll text.
        return "";
    }

    /**
     * Sets the scan poll time.
     *
     * @param scanTime scan time in mS
     */
    public void setScanTime(int scanTime) {
    }

    public String getName() {
        return name;
    }
}
