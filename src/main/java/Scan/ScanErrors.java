package Scan;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a keyed mapping of device errors encountered during all active scans. Duplicate error
 * messages for the same device are stored only once.
 */
public class ScanErrors {
    /**
     * Eagerly created single instance shared by every scanner.
     */
    public static final ScanErrors INSTANCE = new ScanErrors();

    private final Map<String, List<String>> deviceScanErrorMap = new HashMap<>();

    private final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().serializeNulls().create();

    private ScanErrors() {
    }

    /**
     * Adds an error with the given device identifier and the error message.
     *
     * @param deviceName The device identifier.
     * @param error      The error message.
     */
    public synchronized void addError(String deviceName, String error) {
        // Duplicate check is exact and case-sensitive. Errors keep the order of their first
        // occurrence.
        List<String> errorList = deviceScanErrorMap.computeIfAbsent(deviceName, s -> new ArrayList<>());

        if (!errorList.contains(error)) {
            errorList.add(error);
        }
    }

    /**
     * Clears errors for a given device.
     *
     * @param deviceName The device to clear.
     */
    public synchronized void clearDeviceErrors(String deviceName) {
        // An unknown device name is a no-op.
        deviceScanErrorMap.remove(deviceName);
    }

    /**
     * Clears all devices with errors.
     */
    public synchronized void clearAll() {
        deviceScanErrorMap.clear();
    }

    /**
     * Gets a copy of the current map of all device entries with errors.
     * @return Returns all device list errors stored for any active scans.
     */
    public synchronized Map<String, List<String>> getDeviceScanErrorMap() {
        Map<String, List<String>> copy = new HashMap<>();
        // Each list is copied too, so callers cannot alter stored lists, and later errors do not
        // appear in the returned copy.
        deviceScanErrorMap.forEach((deviceName, errors) -> copy.put(deviceName, new ArrayList<>(errors)));
        return copy;
    }

    /**
     * Returns all device scan errors as a Json.
     *
     * @return String of the device scan errors in a Json format.
     */
    public synchronized String getJson() {
        // Serialized under the lock so the JSON reflects one consistent state.
        return gson.toJson(deviceScanErrorMap);
    }
}
