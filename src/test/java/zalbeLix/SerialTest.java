package zalbeLix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Scan.DeviceScan;

import com.fazecast.jSerialComm.SerialPort;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceType;

import device.DeviceRef;
import device.DeviceRefCollection;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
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
 * Serial discovery and commands: the stand-in device on the far end of a socat pty pair whose near end
 * is /dev/ttyUSB9, which jSerialComm lists.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SerialTest {
    private static final String PORT_LINK = "/dev/ttyUSB9";
    /**
     * Each entry is an event type and a serial number; the copy-on-write list lets the test read
     * it while the listener appends.
     */
    private static final List<String> events = new CopyOnWriteArrayList<>();
    private static DeviceRefCollection collection;
    private static DeviceScan deviceScan;

    @BeforeAll
    static void startScan() {
        collection = new DeviceRefCollection(null);
        // Every change event in the collection is logged here, so later tests append to the same
        // list that the first test counts.
        collection.addListener(e -> events.add(e.getDeviceChangeEventType() + " " + e.getCommsInterface().getCommsSerialNo()));
        deviceScan = TestScan.start("SerialTest", collection, true);
    }

    @AfterAll
    static void stopScan() {
        deviceScan.shutdown();
    }

    /**
     * Makes the pty pair whose near end is the given link and puts a stand-in device on its far end.
     */
    private static Process startPtyDevice(StandInDevice standIn, String link) throws Exception {
        // A fresh temp directory keeps the far-end links of different tests apart.
        Path farEnd = Files.createTempDirectory("pty").resolve("device");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + farEnd).start();
        Await.until("pty pair", () -> Files.exists(farEnd) && Files.exists(Path.of(link)));
        standIn.startSerial(farEnd.toString());
        return socat;
    }

    @Test
    @Order(1)
    void serialDeviceIsFoundCommandedAndRemovedWithItsLine() throws Exception {
        StandInDevice standIn = new StandInDevice("QTL1999-01-005", InetAddress.getLoopbackAddress());
        Process socat = startPtyDevice(standIn, PORT_LINK);
        try {
            Await.until("serial device", () -> collection.getDeviceByCommsSerialNo("QTL1999-01-005") != null);
            DeviceRef device = collection.getDeviceByCommsSerialNo("QTL1999-01-005");
            assertEquals(EnumSet.of(CommsInterfaceType.SERIAL), device.getCommsInterfaceTypes());

            CmdStruct cmd = new CmdStruct("*idn?");
            device.executeCommand(cmd);
            assertEquals(standIn.answer("*idn?"), cmd.getResponseLines());
            assertEquals("*idn?", cmd.getProbableEcho());
            assertTrue(device.enquire());
            assertEquals("Stand-in Module", device.getIdnName());
        } finally {
            socat.destroy();
            // Waiting for socat to exit makes sure the pty pair is gone before the removal wait
            // below.
            socat.waitFor();
        }
        // Exactly three events are expected: the add, then the interface removal and the device
        // removal once the line disappears.
        Await.until("serial device removed", () -> events.size() == 3);
        assertTrue(collection.getList().isEmpty());
        assertEquals(List.of("DeviceWasAdded QTL1999-01-005", "InterfaceWasRemoved QTL1999-01-005", "DeviceWasRemoved QTL1999-01-005"), events);
        standIn.stopAll();
    }

    @Test
    @Order(2)
    void deviceWithoutEchoIsAcceptedWhenItTakesTheConfigCommand() throws Exception {
        StandInDevice standIn = new StandInDevice("QTL1999-01-006", InetAddress.getLoopbackAddress());
        standIn.echo = false;
        Process socat = startPtyDevice(standIn, PORT_LINK);
        try {
            Await.until("serial device without echo", () -> collection.getDeviceByCommsSerialNo("QTL1999-01-006") != null);
        } finally {
            socat.destroy();
            socat.waitFor();
            standIn.stopAll();
        }
    }

    @Test
    @Order(3)
    void commandIsACommsErrorWhenTheLineCannotBeWrittenOrOpened() throws Exception {
        StandInDevice standIn = new StandInDevice("QTL1999-01-007", InetAddress.getLoopbackAddress());
        // A link of its own under a fresh temp directory, not PORT_LINK.
        String link = Files.createTempDirectory("pty").resolve("line").toString();
        Process socat = startPtyDevice(standIn, link);
        // Built directly on the port, outside the scan.
        CommsInterfaceSerial serial = new CommsInterfaceSerial(SerialPort.getCommPort(link), "SerialTest");
        assertTrue(serial.open());
        // Removes the pty pair while the interface is still open, so the next command meets a dead
        // line.
        socat.destroy();
        socat.waitFor();
        standIn.stopAll();

        CmdStruct cmd = new CmdStruct("*serial?");
        serial.executeCommand(cmd);
        assertTrue(cmd.isCommsError());
        serial.close();
        // A second try after close, when the line can no longer be opened.
        serial.executeCommand(cmd);
        assertTrue(cmd.isCommsError());
    }
}
