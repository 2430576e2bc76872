/*
 * Runs a device scan from the command line and reports what it finds. Flags are parsed first.
 * CommonInterfaceParameters is set up before the DeviceScan, which is started with a
 * DeviceRefCollection whose listener prints every change event; any given addresses are
 * identified, and the scan then has six seconds to find devices. Each device found is enquired
 * over its highest available interface and sent the command over every interface it has, printing
 * the response lines. The scan state and errors are printed before shutdown.
 */
import Elsano.CommonInterfaceParameters;

import Scan.DeviceScan;
import Scan.ScanErrors;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceType;

import device.DeviceChangeEventData;
import device.DeviceRef;
import device.DeviceRefCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * What a caller of qcinterface does: scan for devices, then enquire and command each one.
 * Arguments: -mdns to find devices through mDNS too, -cmd=COMMAND to send (*idn? by default),
 * and any IPv4 addresses to identify.
 */
public class ScanExample {

    public static void main(String[] args) throws InterruptedException {
        boolean mdns = false;
        String command = "*idn?";
        List<String> addresses = new ArrayList<>();
        for (String arg : args) {
            if (arg.equals("-mdns")) {
                mdns = true;
            } else if (arg.startsWith("-cmd=")) {
                // Drops the five characters of "-cmd=", so "-cmd=*rst" sends "*rst"; any argument
                // that is neither flag is taken as an address.
                command = arg.substring(5);
            } else {
                addresses.add(arg);
            }
        }

        CommonInterfaceParameters.initialize(2000, 2000);
        DeviceScan deviceScan = DeviceScan.initialize("ScanExample");
        // The collection reports its changes through this bounded queue, which holds at most 1000
        // events.
        DeviceRefCollection collection = new DeviceRefCollection(new ArrayBlockingQueue<DeviceChangeEventData>(1000));
        collection.addListener(e -> System.out.println("Event: " + e.getDeviceChangeEventType() + " "
                + e.getCommsInterface().getCommsSerialNo() + " " + e.getCommsInterface().getCommsInterfaceType()));
        deviceScan.start(collection);
        if (mdns) {
            deviceScan.enableMdns(true);
        }
        for (String address : addresses) {
            System.out.println("Identify " + address + ": " + deviceScan.identify(address));
        }
        // Gives the scan six seconds to find devices before the collection is read.
        Thread.sleep(6000);

        // Iterates over a copy of the list as it stands now.
        for (DeviceRef device : new ArrayList<>(collection.getList())) {
            System.out.println("Device " + device.getCommsSerialNumber() + ": interfaces " + device.getCommsInterfaceTypes()
                    + ", highest " + device.getHighestAvailableInterfaceType());
            // Enquiry and details use the current interface, so it is set to the best one first.
            device.setCurrentCommsInterface(device.getHighestAvailableInterfaceType());
            System.out.println("  enquire: " + device.enquire());
            System.out.println("  details: " + Arrays.toString(device.getDetails()));
            for (CommsInterfaceType type : device.getCommsInterfaceTypes()) {
                device.setCurrentCommsInterface(type);
                // A fresh CmdStruct per interface keeps each interface's response lines and
                // comms-error flag separate.
                CmdStruct cmd = new CmdStruct(command);
                device.executeCommand(cmd);
                System.out.println("  " + command + " over " + type.getText() + (cmd.isCommsError() ? " (comms error)" : "") + ":");
                cmd.getResponseLines().forEach(line -> System.out.println("    " + line));
            }
        }

        List<String> scanState = new ArrayList<>();
        deviceScan.getScanState(scanState);
        System.out.println("Scan state: " + scanState);
        System.out.println("Scan errors: " + ScanErrors.INSTANCE.getJson());
        deviceScan.shutdown();
        // Ends the JVM even if other threads are still running.
        System.exit(0);
    }
}
