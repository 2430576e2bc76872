package Scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commsInterface.CommsInterfaceType;

import device.DeviceRef;
import device.DeviceRefCollection;

import java.net.InetAddress;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import standin.StandInDevice;
import testutil.TestScan;

class IdentifyTest {

    @Test
    void identifyFindsTheDeviceByTcpAndReportsAnAddressWhereNothingAnswers() throws Exception {
        StandInDevice standIn = new StandInDevice(StandInDevice.DEFAULT_SERIAL_NO, InetAddress.getLoopbackAddress());
        standIn.startTcp(9760);
        DeviceRefCollection collection = new DeviceRefCollection(null);
        DeviceScan deviceScan = TestScan.start("IdentifyTest", collection, false);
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
