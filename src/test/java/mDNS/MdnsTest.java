package mDNS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Scan.DeviceScan;

import device.DeviceRefCollection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;

import javax.jmdns.JmDNS;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInDevice;
import testutil.Await;
import testutil.TestScan;

/**
 * mDNS stays on loopback here: JmDNS runs on InetAddress.getLocalHost(), which must be 127.0.0.1.
 */
class MdnsTest {

    @BeforeAll
    static void localHostIsLoopback() throws Exception {
        // A non-loopback local host would make the JmDNS instances below announce on a real
        // network, so the whole class stops here first.
        assertTrue(InetAddress.getLocalHost().isLoopbackAddress(), "mDNS would leave this machine");
    }

    private static Thread startProgram(String name, Runnable main) {
        Thread thread = new Thread(main, name);
        // The tests never stop these programs; as daemon threads they don't keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    void serviceRegisteredByRegisterServiceIsIdentifiedThroughMdns() throws Exception {
        StandInDevice standIn = new StandInDevice(StandInDevice.DEFAULT_SERIAL_NO, InetAddress.getLoopbackAddress());
        standIn.startTcp(9760);
        DeviceRefCollection collection = new DeviceRefCollection(null);
        DeviceScan deviceScan = TestScan.start("MdnsTest", collection, false);
        try {
            assertFalse(deviceScan.isMdnsEnabled());
            deviceScan.enableMdns(true);
            assertTrue(deviceScan.isMdnsEnabled());
            startProgram("RegisterService", () -> {
                try {
                    RegisterService.main(new String[0]);
                } catch (InterruptedException e) {
                    // Catching the exception clears the interrupt flag, so it is set again here.
                    Thread.currentThread().interrupt();
                }
            });

            // Polls every 50 ms for up to 15 s.
            Await.until("device found through mDNS", () -> collection.getDeviceByCommsSerialNo(StandInDevice.DEFAULT_SERIAL_NO) != null);
            try (JmDNS jmdns = JmDNS.create(InetAddress.getLocalHost())) {
                // getServiceInfo waits up to 10000 ms for the service to resolve.
                assertEquals(Constants.PORT, jmdns.getServiceInfo(Constants.TYPE, Constants.NAME, 10000).getPort());
            }
            deviceScan.enableMdns(false);
            assertFalse(deviceScan.isMdnsEnabled());
        } finally {
            deviceScan.shutdown();
            standIn.stopAll();
        }
    }

    @Test
    void discoveryServiceRunsItsJmdnsInstance() throws Exception {
        PrintStream stderr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each line reach the buffer at once, where the wait below reads it.
        System.setErr(new PrintStream(log, true));
        try {
            Thread program = startProgram("DiscoveryService", () -> {
                try {
                    DiscoveryService.main(new String[0]);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            Await.until("JmDNS instance created", () -> log.toString().contains("Running discovery for 60 seconds"));
            assertTrue(program.isAlive());
        } finally {
            // Restored even on a timeout, so later output goes to the real stream again.
            System.setErr(stderr);
        }
    }
}
