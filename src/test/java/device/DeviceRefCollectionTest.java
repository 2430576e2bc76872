/*
 * Checks how DeviceRefCollection groups interfaces into devices by serial number. It also checks
 * which events it sends, to its listeners and to its queue, as interfaces come and go.
 */
package device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commsInterface.CommsInterfaceType;

import lanviTra.IDNInfo;
import lanviTra.CommsInterfaceEth;
import lanviTra.LocateDataBlock;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.jupiter.api.Test;

class DeviceRefCollectionTest {

    /**
     * Builds an interface with no IO. Its identity lines give the serial and the product text the
     * collection reads.
     */
    private static CommsInterfaceEth ethInterface(CommsInterfaceType type, String serialNo) {
        LocateDataBlock locate = new LocateDataBlock();
        locate.setIpAddr("127.0.0.1");
        IDNInfo idn = new IDNInfo(List.of("Serial#: " + serialNo, "Processor: Stand-in"));
        return new CommsInterfaceEth(type, locate, idn, "test");
    }

    @Test
    void interfacesOfOneSerialMergeAndTheDeviceGoesWithItsLastInterface() {
        ArrayBlockingQueue<DeviceChangeEventData> queue = new ArrayBlockingQueue<>(20);
        DeviceRefCollection collection = new DeviceRefCollection(queue);
        List<String> heard = new ArrayList<>();
        collection.addListener(e -> heard.add(e.getDeviceChangeEventType() + " " + e.getCommsInterface().getCommsInterfaceType()));

        CommsInterfaceEth tcp = ethInterface(CommsInterfaceType.ETHTCP, "QTL1999-01-001");
        // The lower-case serial still joins the first device, so serial matching ignores case.
        CommsInterfaceEth telnet = ethInterface(CommsInterfaceType.ETHTELNET, "qtl1999-01-001");
        CommsInterfaceEth other = ethInterface(CommsInterfaceType.ETHTCP, "QTL1999-01-002");
        collection.addDeviceEntry(tcp);
        collection.addDeviceEntry(telnet);
        // A second TCP interface for a serial that already has one sends no event.
        collection.addDeviceEntry(ethInterface(CommsInterfaceType.ETHTCP, "QTL1999-01-001"));
        collection.addDeviceEntry(other);

        assertEquals(2, collection.getList().size());
        DeviceRef device = collection.getDeviceByCommsSerialNo("QTL1999-01-001");
        assertEquals(EnumSet.of(CommsInterfaceType.ETHTCP, CommsInterfaceType.ETHTELNET), device.getCommsInterfaceTypes());
        // TCP ranks above Telnet.
        assertEquals(CommsInterfaceType.ETHTCP, device.getHighestAvailableInterfaceType());
        // The product text comes from the Processor line of the identity.
        assertEquals("Stand-in", device.getProductStr());
        assertTrue(tcp.isAssignedToDevice());

        collection.removeDeviceEntry(tcp);
        // The device stays while it still has its Telnet interface.
        assertSame(device, collection.getDeviceByCommsSerialNo("QTL1999-01-001"));
        collection.removeDeviceEntry(telnet);
        assertEquals(List.of(other.getCommsSerialNo()), collection.getList().stream().map(DeviceRef::getCommsSerialNumber).toList());

        // The last removal sends both InterfaceWasRemoved and DeviceWasRemoved for the interface
        // that went last.
        List<String> expected = List.of("DeviceWasAdded ETHTCP", "InterfaceWasAdded ETHTELNET", "DeviceWasAdded ETHTCP",
                "InterfaceWasRemoved ETHTCP", "InterfaceWasRemoved ETHTELNET", "DeviceWasRemoved ETHTELNET");
        assertEquals(expected, heard);
        // The queue gets the same events, in the same order, as the listener.
        assertEquals(expected, queue.stream().map(e -> e.getDeviceChangeEventType() + " " + e.getCommsInterface().getCommsInterfaceType()).toList());
    }
}
