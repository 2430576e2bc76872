package Scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Elsano.CommonInterfaceParameters;

import commsInterface.CommsInterfaceType;

import device.DeviceRef;
import device.DeviceRefCollection;

import java.net.InetAddress;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import standin.StandInDevice;

class IdentifyTest {

    @Test
    void identifyFindsTheDeviceByTcpAndReportsAnAddressWhereNothingAnswers() throws Exception {
        StandInDevice standIn = new StandInDevice(StandInDevice.DEFAULT_SERIAL_NO, InetAddress.getLoopbackAddress());
        standIn.startTcp(9760);
        CommonInterfaceParameters.initialize(2000, 2000);
        DeviceScan.scan_serial = false;
        DeviceScan deviceScan = DeviceScan.initialize("IdentifyTest");
        DeviceRefCollection collection = new DeviceRefCollection(null);
        deviceScan.start(collection);
        try {
            assertTrue(deviceScan.identify("127.0.0.1"));
            DeviceRef device = collection.getDeviceByCommsSerialNo(StandInDevice.DEFAULT_SERIAL_NO);
            assertEquals(EnumSet.of(CommsInterfaceType.ETHTCP), device.getCommsInterfaceTypes());
            assertEquals("9760", device.getPort());

            // a locate that finds nothing must not drop an interface found by identify
            deviceScan.forceScan();
            Thread.sleep(1500);
            assertEquals(1, collection.getList().size());

            assertFalse(deviceScan.identify("127.0.0.2"));
            assertTrue(ScanErrors.INSTANCE.getDeviceScanErrorMap().get("127.0.0.2").stream().anyMatch(e -> e.startsWith("TCP")));
        } finally {
            deviceScan.shutdown();
            standIn.stopAll();
        }
    }
}
