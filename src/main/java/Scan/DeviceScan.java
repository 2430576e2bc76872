package Scan;

import commsInterface.CommsInterfaceBase;

import lanviTra.EthScanner;

import zalbeLix.SerialScanner;

import jalneLin.USBScanner;

import device.DeviceRefCollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the top level scanner that combines all interfaces (i.e. USB, Ethernet and Serial) into one
 * single group
 */
public class DeviceScan implements DeviceChangeListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceScan.class);
    private static DeviceScan instance = null;

    /**
     * Read only in the constructor. Set it before the first initialize, because later changes have
     * no effect.
     */
    public static boolean scan_serial = true;

    private final List<DeviceScannerBase> scanners = new ArrayList<>();
    private final EthScanner ethScanner; // Kept for identifying devices at a given IP address
    private DeviceRefCollection deviceCollection;
    private boolean hasStarted = false;

    /**
     * If USB setup fails, the error is only logged and scanning continues with Ethernet and
     * serial. Ethernet or serial constructor failures propagate. List order (USB, Ethernet,
     * serial) sets the order of start, forceScan and getScanState output.
     */
    private DeviceScan(String appName) {
        // Add USB Scanner
        try {
            USBScanner usbScanner = new USBScanner(appName);
            usbScanner.addListener(this);
            scanners.add(usbScanner);
        } catch (IOException e) {
            LOGGER.error("Error while setting up USB Scanner", e);
        }
        // Add Eth Scanner
        ethScanner = new EthScanner(appName);
        ethScanner.addListener(this);
        scanners.add(ethScanner);
        // Add Serial Scanner
        if (scan_serial) {
            SerialScanner serialScanner = new SerialScanner(appName);
            serialScanner.addListener(this);
            scanners.add(serialScanner);
        }
    }

    /**
     * Initializes this instance and assigns it for later retrieval.
     *
     * @param appName Name of the current application.
     *
     * @return The newly created or existing DeviceScan.
     */
    public static DeviceScan initialize(String appName) {
        // appName is used only on the first call. Later calls return the existing instance and
        // ignore the argument.
        if (instance == null) {
            instance = new DeviceScan(appName);
        }

        return instance;
    }

    /**
     * Returns an instance of this class.
     *
     * @return An instance of DeviceScan.
     */
    public static DeviceScan getInstance() {
        // The assert is checked only with -ea. Without it, this returns null before initialize.
        assert instance != null;
        return instance;
    }

    /**
     * Starts up the scanner if not already in progress
     *
     * @param deviceCollection store discovered devices here
     *
     * @return true if started, false if already running
     */
    public boolean start(DeviceRefCollection deviceCollection) {
        // Only start if not started
        if (!hasStarted) {
            // Never reset, so calling start again, even after shutdown, returns false and ignores
            // the new collection. Scanner threads could not be restarted anyway.
            hasStarted = true;
            // Must be set before the scanner threads start, because deviceChangeEvent dereferences
            // it. An event arriving earlier would throw NullPointerException.
            this.deviceCollection = deviceCollection;

            // Start all scanners
            for (DeviceScannerBase dsb : scanners) {
                dsb.start();
            }

            // Forces the first scan right away instead of waiting for the poll interval.
            refreshAll();
            return true;
        }

        return false;
    }

    /**
     * Force all scanners to perform another scan
     */
    public void refreshAll() {
        for (DeviceScannerBase dsb : scanners) {
            dsb.forceScan();
        }
    }

    /**
     * Flag to stop/start mDNS discovery on scanner that supports that (i.e. Ethernet)
     *
     * @param state true to enable, false to disable
     */
    public void enableMdns(boolean state) {
        for (DeviceScannerBase dsb : scanners) {
            // Applied to every Ethernet scanner. isMdnsEnabled reports only the first one, and
            // returns false if there is none.
            if (dsb instanceof EthScanner) {
                ((EthScanner) dsb).setEnableMdns(state);
            }
        }
    }

    /**
     * Gets if mDNS discovery is enabled
     *
     * @return true if enabled, otherwise false
     */
    public boolean isMdnsEnabled() {
        for (DeviceScannerBase dsb : scanners) {
            if (dsb instanceof EthScanner) {
                return ((EthScanner) dsb).isMdnsEnabled();
            }
        }

        return false;
    }

    /**
     * Kill the sub-scanners but can't prevent a scan in progress
     */
    public void shutdown() {
        // Only raises the terminate flags. It returns without waiting for the threads to finish.
        for (DeviceScannerBase dsb : scanners) {
            dsb.shutdown();
        }
    }


    /**
     * Force rescan of devices in all sub-scanners
     */
    public void forceScan() {
        for (DeviceScannerBase dsb : scanners) {
            dsb.forceScan();
        }
    }

    /**
     * Get the state of each sub-scanner, with its poll time where it has one
     *
     * @param response cleared and filled with a single summary line
     */
    public void getScanState(List<String> response) {
        // Scanner A with a 100 ms poll and scanner B without one give "A[COMPLETE 100mS poll]
        // B[PENDING]". The trailing space is trimmed. StringBuilder.isEmpty needs Java 15 or
        // later.
        StringBuilder result = new StringBuilder();

        response.clear();

        for (DeviceScannerBase dsb : scanners) {
            DeviceScanState scanState = dsb.getScanState();
            String scanTime = dsb.getScanTime();

            if (scanTime.isEmpty()) {
                result.append(dsb.getName()).append("[").append(scanState).append("] ");
            } else {
                result.append(dsb.getName()).append("[").append(scanState).append(" ").append(dsb.getScanTime()).append("mS poll] ");
            }
        }

        if (result.isEmpty()) {
            response.add("No scans in progress");
        } else {
            response.add(result.toString().trim());
        }
    }

    /**
     * Call to update the scan time in all sub-scanners
     *
     * @param scanTime in mS
     */
    public void setScanTime(int scanTime) {
        for (DeviceScannerBase dsb : scanners) {
            // Scanners without a poll time keep the base no-op and ignore this.
            dsb.setScanTime(scanTime);
        }
    }

    @Override
    public void deviceChangeEvent(boolean wasAdded, CommsInterfaceBase deviceInterface) {
        if (wasAdded) {
            deviceCollection.addDeviceEntry(deviceInterface);
        } else {
            deviceCollection.removeDeviceEntry(deviceInterface);
        }
    }

    /**
     * Identify command calls into the ethernet device identifier which will locate a device at the
     * given IP address
     *
     * @param address String representation of IPv4 address
     *
     * @return true for success
     */
    public boolean identify(String address) {
        if (ethScanner == null) {
            return false;
        }

        return ethScanner.scanIPAddress(address);
    }
}
