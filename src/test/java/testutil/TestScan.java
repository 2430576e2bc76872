package testutil;

import Elsano.CommonInterfaceParameters;

import Scan.DeviceScan;

import device.DeviceRefCollection;

public class TestScan {

    /**
     * Starts the scan as a caller does; once per test JVM, since both are set up once.
     */
    public static DeviceScan start(String appName, DeviceRefCollection collection, boolean scanSerial) {
        CommonInterfaceParameters.initialize(2000, 2000);
        // scan_serial is static, so the value from the first start holds for the rest of the JVM.
        DeviceScan.scan_serial = scanSerial;
        DeviceScan deviceScan = DeviceScan.initialize(appName);
        deviceScan.start(collection);
        return deviceScan;
    }
}
