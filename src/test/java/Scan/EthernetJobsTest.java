package Scan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceBase;
import commsInterface.CommsInterfaceType;

import device.DeviceChangeEventData;
import device.DeviceChangeEventTypes;
import device.DeviceRef;
import device.DeviceRefCollection;

import lanviTra.Telnet_IO;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.StandInDevice;
import testutil.Await;
import testutil.TestScan;

/**
 * The Ethernet jobs through DeviceScan, as a caller joins them, against the stand-in device on 127.0.0.1.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EthernetJobsTest {
    private static final StandInDevice standIn = new StandInDevice(StandInDevice.DEFAULT_SERIAL_NO, InetAddress.getLoopbackAddress());
    private static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Capacity 100 is well above the number of events these tests cause. The first test waits for
     * exactly three entries in it.
     */
    private static final ArrayBlockingQueue<DeviceChangeEventData> queue = new ArrayBlockingQueue<>(100);
    private static DeviceRefCollection collection;
    private static DeviceScan deviceScan;

    @BeforeAll
    static void startScanAndStandIn() throws Exception {
        // Port 0 lets each server take any free port. Locate must use the fixed port the scanner
        // sends its requests to.
        standIn.startTcp(0);
        standIn.startRest(0);
        standIn.startTelnet(0);
        standIn.startLocate(30303);

        collection = new DeviceRefCollection(queue);
        // Each event is logged as its type and interface type, for example "InterfaceWasRemoved
        // ETHTELNET", the form the later tests search for.
        collection.addListener(e -> events.add(e.getDeviceChangeEventType() + " " + e.getCommsInterface().getCommsInterfaceType()));
        deviceScan = TestScan.start("EthernetJobsTest", collection, false);
    }

    @AfterAll
    static void stop() {
        deviceScan.shutdown();
        standIn.stopAll();
    }

    private static DeviceRef device() {
        return collection.getDeviceByCommsSerialNo(StandInDevice.DEFAULT_SERIAL_NO);
    }

    private static List<String> send(DeviceRef device, CommsInterfaceType type, String command) {
        assertTrue(device.setCurrentCommsInterface(type));
        CmdStruct cmd = new CmdStruct(command);
        device.executeCommand(cmd);
        return cmd.getResponseLines();
    }

    @Test
    @Order(1)
    void locateFindsOneDeviceWithItsThreeInterfaces() throws Exception {
        // The three ports in the locate reply become one DeviceWasAdded event and two
        // InterfaceWasAdded events.
        Await.until("three interface events", () -> queue.size() == 3);

        assertEquals(EnumSet.of(CommsInterfaceType.ETHTCP, CommsInterfaceType.ETHREST, CommsInterfaceType.ETHTELNET), device().getCommsInterfaceTypes());
        assertEquals(1, collection.getList().size());
        assertEquals("DeviceWasAdded", events.getFirst().split(" ")[0]);
        assertEquals(List.of("InterfaceWasAdded", "InterfaceWasAdded"), events.subList(1, 3).stream().map(e -> e.split(" ")[0]).toList());
        // TCP is expected to rank highest of the three types.
        assertEquals(CommsInterfaceType.ETHTCP, device().getHighestAvailableInterfaceType());
        assertEquals(standIn.productStr, device().getProductStr());

        // The shorter poll lets the removal test see the lost locate sooner. The state string
        // shows the new poll time once a forced pass completes.
        deviceScan.setScanTime(500);
        deviceScan.forceScan();
        List<String> state = new ArrayList<>();
        Await.until("scan state", () -> {
            deviceScan.getScanState(state);
            return state.getFirst().contains("EthScanner[COMPLETE 500mS poll]");
        });
    }

    @Test
    @Order(2)
    void enquireAndCommandsOverEachInterface() {
        DeviceRef device = device();
        assertTrue(device.setCurrentCommsInterface(CommsInterfaceType.ETHTCP));
        assertTrue(device.enquire());
        assertEquals("Stand-in Module", device.getIdnName());
        assertEquals(StandInDevice.DEFAULT_SERIAL_NO, device.getDetailsAsMap().get("Serial#"));
        assertEquals(standIn.hostName, device.getHostName());

        for (CommsInterfaceType type : List.of(CommsInterfaceType.ETHTCP, CommsInterfaceType.ETHREST, CommsInterfaceType.ETHTELNET)) {
            // Every interface answers with the same lines, a result line followed by the ">"
            // prompt. A bad command fails with code 0x11.
            assertEquals(List.of(StandInDevice.DEFAULT_SERIAL_NO, ">"), send(device, type, "*serial?"), type.getText());
            assertEquals(List.of("FAIL: 0x11 -Bad Command", ">"), send(device, type, "conf bogus"), type.getText());
        }

        CommsInterfaceBase rest = device.getCommsInterfaceBaseFor(CommsInterfaceType.ETHREST);
        // With the REST server stopped, the interface reports a comms error instead of throwing.
        standIn.stop(StandInDevice.REST);
        CmdStruct cmd = new CmdStruct("*serial?");
        rest.executeCommand(cmd);
        assertTrue(cmd.isCommsError());
    }

    @Test
    @Order(3)
    void streamOverTcp() {
        DeviceRef device = device();
        // "rec stream" switches the TCP interface to streaming, and each readStream then returns
        // the next block in order. After sendSyncAck, the same interface must again answer a
        // command normally.
        assertEquals(List.of("OK", ">"), send(device, CommsInterfaceType.ETHTCP, "rec stream"));
        assertTrue(device.getCanStream());
        for (int block = 1; block <= StandInDevice.STREAM_BLOCKS; block++) {
            assertArrayEquals(standIn.streamBlock(block), device.readStream());
        }
        device.sendSyncAck();
        assertEquals(List.of(StandInDevice.DEFAULT_SERIAL_NO, ">"), send(device, CommsInterfaceType.ETHTCP, "*serial?"));
    }

    @Test
    @Order(4)
    void interfaceWatchDropsTheInterfaceThatStopsAnswering() throws Exception {
        DeviceRef device = device();
        // The watch runs once while Telnet answers, to show it keeps a live interface. It is then
        // stopped and started again, to show it can be restarted.
        device.setDeviceInterfaceScanFlag(CommsInterfaceType.ETHTELNET, true);
        device.startDeviceInterfaceScan();
        Thread.sleep(1000);
        assertTrue(device.getCommsInterfaceTypes().contains(CommsInterfaceType.ETHTELNET));
        device.stopDeviceInterfaceScan();
        Thread.sleep(500);
        device.startDeviceInterfaceScan();

        // Once the Telnet server stops, the watch removes only that interface, and TCP stays.
        standIn.stop(StandInDevice.TELNET);
        Await.until("Telnet dropped", () -> events.contains("InterfaceWasRemoved ETHTELNET"));
        device.stopDeviceInterfaceScan();
        assertFalse(device.getCommsInterfaceTypes().contains(CommsInterfaceType.ETHTELNET));
        assertTrue(device.getCommsInterfaceTypes().contains(CommsInterfaceType.ETHTCP));
    }

    @Test
    @Order(5)
    void deviceIsRemovedWhenItStopsAnsweringLocates() throws Exception {
        // With no locate replies, the next poll finds nothing. These interfaces are not
        // manual-identify, so all of them are dropped, and the device goes with its last one.
        standIn.stop(StandInDevice.LOCATE);
        Await.until("device removed", () -> events.getLast().startsWith("DeviceWasRemoved"));
        assertTrue(collection.getList().isEmpty());
        assertTrue(queue.stream().anyMatch(e -> e.getDeviceChangeEventType() == DeviceChangeEventTypes.DeviceWasRemoved));
    }

    @Test
    void telnetHeldOpenIsOpenedAgainAfterTheConnectionDrops() throws Exception {
        StandInDevice other = new StandInDevice("QTL1999-01-002", InetAddress.getLoopbackAddress());
        int port = other.startTelnet(0);
        Telnet_IO telnet = new Telnet_IO("127.0.0.1", port);
        try {
            assertTrue(telnet.open());
            other.stop(StandInDevice.TELNET);
            // Restarted on the same port, so a reopened connection reaches it while the connection
            // opened above has been cut.
            other.startTelnet(port);
            CmdStruct cmd = new CmdStruct("*serial?");
            // Up to five tries allow the sends over the dropped connection to fail before
            // Telnet_IO connects again. The assertion then expects only the serial and the prompt.
            for (int tries = 0; tries < 5 && !cmd.getResponseLines().contains(other.serialNo); tries++) {
                telnet.executeCommand(cmd);
            }
            assertEquals(List.of(other.serialNo, ">"), cmd.getResponseLines());
        } finally {
            other.stopAll();
        }
    }
}
