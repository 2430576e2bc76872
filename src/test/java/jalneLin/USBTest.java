package jalneLin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Scan.ScanErrors;

import commandBase.CmdStruct;

import device.DeviceRef;
import device.DeviceRefCollection;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInDevice;
import standin.StandInUsbDevice;

/**
 * USB commands through USBScanner, CommsInterfaceUSB and USB_IO against a stand-in USB device: java-does-usb
 * finds no device on this machine.
 */
class USBTest {
    private final StandInDevice standIn = new StandInDevice(StandInDevice.DEFAULT_SERIAL_NO, InetAddress.getLoopbackAddress());
    private final StandInUsbDevice usbDevice = new StandInUsbDevice(standIn);

    /**
     * Runs only the scanner's information step on one interface, then shuts the scanner down.
     */
    private CommsInterfaceUSB scanned() throws Exception {
        CommsInterfaceUSB usbInterface = new CommsInterfaceUSB(usbDevice, "USBTest");
        USBScanner scanner = new USBScanner("USBTest");
        scanner.getInterfaceInformation(usbInterface);
        scanner.shutdown();
        return usbInterface;
    }

    private static List<String> send(DeviceRef device, String command) {
        CmdStruct cmd = new CmdStruct(command);
        device.executeCommand(cmd);
        return cmd.getResponseLines();
    }

    @Test
    void usbDeviceIsReadAndCommanded() throws Exception {
        CommsInterfaceUSB usbInterface = scanned();
        assertTrue(usbInterface.isValid);
        assertFalse(usbInterface.isInterfaceLocked());
        assertEquals(standIn.productStr, usbInterface.getProductStr());
        assertEquals(StandInDevice.DEFAULT_SERIAL_NO, usbInterface.getCommsSerialNo());

        DeviceRefCollection collection = new DeviceRefCollection(null);
        collection.addDeviceEntry(usbInterface);
        DeviceRef device = collection.getDeviceByCommsSerialNo(StandInDevice.DEFAULT_SERIAL_NO);
        assertEquals("Stand-in Fixture", device.getDetailsAsMap().get("Fixture Name"));

        assertEquals(standIn.answer("*idn?"), send(device, "*idn?"));
        assertFalse(usbDevice.isOpened());

        // Opening holds the USB device locked. unlockDevice and lockDevice toggle that lock, and
        // close releases it.
        assertTrue(device.open());
        assertTrue(usbDevice.locked);
        device.unlockDevice();
        assertFalse(usbDevice.locked);
        device.lockDevice();
        assertTrue(usbDevice.locked);

        assertTrue(device.getCanStream());
        // Streaming follows the same order as over TCP: the command first, then readStream.
        assertEquals(List.of("OK", ">"), send(device, "rec stream"));
        assertArrayEquals(standIn.streamBlock(1), device.readStream());
        assertTrue(device.close());
        assertFalse(usbDevice.locked);
    }

    @Test
    void deviceThatCannotBeOpenedIsKeptAsUnknown() throws Exception {
        // A device that cannot be opened stays in the list with fallback product and serial
        // values, marked invalid and locked. The failure is recorded in ScanErrors.
        usbDevice.failOpen = true;
        CommsInterfaceUSB usbInterface = scanned();
        assertFalse(usbInterface.isValid);
        assertTrue(usbInterface.isInterfaceLocked());
        assertEquals("Unknown", usbInterface.getProductStr());
        assertEquals("QTL0000-00-000", usbInterface.getCommsSerialNo());
        assertTrue(ScanErrors.INSTANCE.getDeviceScanErrorMap().values().stream().flatMap(List::stream)
                .anyMatch(e -> e.endsWith("Stand-in USB device could not be opened")));
    }

    @Test
    void commandLongerThanTheEndpointFails() throws Exception {
        // A DeviceRef built straight from the interface, with both other arguments null, is enough
        // to send a command.
        DeviceRef device = new DeviceRef(null, null, scanned());
        // With the "conf " prefix, the command is longer than one endpoint packet. It fails with a
        // single line naming the maximum.
        List<String> reply = send(device, "conf " + "x".repeat(StandInUsbDevice.PACKET_SIZE));
        assertEquals(List.of("Fail: Command to send exceeded max buffer size " + StandInUsbDevice.PACKET_SIZE), reply);
    }
}
