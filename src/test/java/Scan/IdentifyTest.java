/*
 * Checks identify by address in three cases: a device answering only on the TCP port, an address
 * where nothing answers, and a locate reply with no serial number. All three run against one
 * DeviceScan and its collection.
 */
package Scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commsInterface.CommsInterfaceType;

import device.DeviceRef;
import device.DeviceRefCollection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import standin.StandInDevice;
import testutil.TestScan;

class IdentifyTest {

    @Test
    void identifyFindsTheDeviceByTcpAndReportsAnAddressWhereNothingAnswers() throws Exception {
        StandInDevice standIn = new StandInDevice(StandInDevice.DEFAULT_SERIAL_NO, InetAddress.getLoopbackAddress());
        // 9760 is the fixed TCP port the scanner tries. No locate server runs, so the locate step
        // finds nothing and TCP is what finds the device.
        standIn.startTcp(9760);
        DeviceRefCollection collection = new DeviceRefCollection(null);
        DeviceScan deviceScan = TestScan.start("IdentifyTest", collection, false);
        try {
            assertTrue(deviceScan.identify("127.0.0.1"));
            DeviceRef device = collection.getDeviceByCommsSerialNo(StandInDevice.DEFAULT_SERIAL_NO);
            assertEquals(EnumSet.of(CommsInterfaceType.ETHTCP), device.getCommsInterfaceTypes());
            // The port comes from the locate block that identify builds by hand.
            assertEquals("9760", device.getPort());

            // a locate that finds nothing must not drop an interface found by identify
            deviceScan.forceScan();
            // Longer than the scanner's 1000 ms locate listening time, so the forced pass has
            // finished before the count is checked.
            Thread.sleep(1500);
            assertEquals(1, collection.getList().size());

            assertFalse(deviceScan.identify("127.0.0.2"));
            assertTrue(ScanErrors.INSTANCE.getDeviceScanErrorMap().get("127.0.0.2").stream().anyMatch(e -> e.startsWith("TCP")));

            // a locate reply without a serial number is skipped
            try (DatagramSocket responder = new DatagramSocket(new InetSocketAddress("127.0.0.3", 30303))) {
                Thread answer = new Thread(() -> {
                    try {
                        DatagramPacket request = new DatagramPacket(new byte[64], 64);
                        responder.receive(request);
                        byte[] reply = {0x04, 'n', 'o', '-', 's', 'e', 'r', 'i', 'a', 'l', '\r', '\n', 0x01};
                        responder.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                answer.start();
                assertFalse(deviceScan.identify("127.0.0.3"));
                answer.join();
            }
            assertTrue(ScanErrors.INSTANCE.getDeviceScanErrorMap().get("127.0.0.3").contains("Locate reply has no serial number"));
            assertEquals(1, collection.getList().size());
        } finally {
            deviceScan.shutdown();
            standIn.stopAll();
        }
    }
}
