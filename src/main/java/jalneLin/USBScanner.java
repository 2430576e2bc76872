package jalneLin;

import Scan.DeviceScanState;
import Scan.DeviceScannerBase;
import Scan.ScanErrors;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceBase;

import lanviTra.FixtureIdnInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.codecrete.usb.Usb;
import net.codecrete.usb.UsbDevice;
import net.codecrete.usb.UsbEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the USB bus for devices with the Elsano vendor ID and keeps the detected device list in
 * step as devices are attached and removed.
 */
public class USBScanner extends DeviceScannerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(USBScanner.class);

    /**
     * Matches IDN lines such as "Fixture: QTL1234-01 Bench 2" and captures "Bench 2" as the name.
     * The QTL number is optional, so "fixture: Bench 2" gives the same name.
     */
    private static final Pattern FIXTURE_NAME_REGEX = Pattern.compile("Fixture:\\s*(QTL[0-9-]+)?\\s*(?<name>.*)", Pattern.CASE_INSENSITIVE);
    /**
     * Devices whose information could not be read. The next scan takes them off the detected list
     * and reads them again from scratch.
     */
    private final List<CommsInterfaceUSB> usbDevicesInUse = new ArrayList<>();
    private final ScheduledExecutorService executorService;
    private ScheduledFuture<?> future;

    private List<CommsInterfaceUSB> scannedDevices = new ArrayList<>();
    private List<CommsInterfaceUSB> prevScannedDevices = null;

    public USBScanner(String appName) throws IOException {
        super("USBScanner", appName);
        setScanState(DeviceScanState.NA);
        setScanSleepTime(300);

        // A single scheduler thread means scan passes never overlap. A pass that runs past the
        // period delays the next one instead.
        ThreadFactory factory = Thread.ofVirtual().name("usb-scanner-virtual-thread-", 0).factory();
        executorService = Executors.newSingleThreadScheduledExecutor(factory);
    }

    @Override
    protected void doScan() {
        scanRunning = true;
        setScanState(DeviceScanState.INPROGRESS);
        // The first pass runs at once, then one runs every getScanSleepTime() ms. An exception
        // escaping performUSBScan stops all later passes.
        future = executorService.scheduleAtFixedRate(this::performUSBScan, 0, getScanSleepTime(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void shutdown() {
        if(future != null) {
            future.cancel(true);
        }
        executorService.shutdown();
        scanRunning = false;

        super.shutdown();
    }

    private void performUSBScan() {
        List<CommsInterfaceUSB> newDevices = null;
        List<CommsInterfaceUSB> removedDevices = null;

        if (!usbDevicesInUse.isEmpty()) {
            //Remove any devices that are in use from the device list. We will try to scan them again on the next scan.
            for (CommsInterfaceUSB cI: usbDevicesInUse) {
                removeFromDeviceList(cI);
            }

            usbDevicesInUse.clear();
        }

        // The previous pass's list is kept so getAttachedDevices can reuse its interface objects.
        prevScannedDevices = scannedDevices;
        scannedDevices = new ArrayList<>();

        getAttachedDevices();
        if (prevScannedDevices.isEmpty()) {
            newDevices = new ArrayList<>(scannedDevices);
        } else if (scannedDevices.isEmpty()) {
            removedDevices = prevScannedDevices;
        } else {
            newDevices = CommsInterfaceUSB.listNeDiff(scannedDevices, prevScannedDevices);
            removedDevices = CommsInterfaceUSB.listNeDiff(prevScannedDevices, scannedDevices);
        }

        if (newDevices != null) {
            for (CommsInterfaceUSB ciUSB : newDevices) {
                getInterfaceInformation(ciUSB);
            }
        }

        // Removals run before additions, so an entry added on this pass is never among those that
        // removeDevices deletes.
        if (removedDevices != null && !removedDevices.isEmpty()) {
            removeDevices(removedDevices);
        }

        if (newDevices != null && !newDevices.isEmpty()) {
            for (CommsInterfaceUSB cI : newDevices) {
                if (cI.isValid) {
                    //We have updated the interface information, so we can add it to the device list.
                    addToDeviceList(cI);
                } else {
                    //Couldn't get interface information - keep this device in USB use list and attempt to read the information again in the next scan.
                    scannedDevices.remove(cI);
                    usbDevicesInUse.add(cI);

                    //If the device could not be opened, still add it to the device list as unknown.
                    if (cI.getProductStr().equalsIgnoreCase("unknown")) {
                        addToDeviceList(cI);
                    }
                }
            }
        }
    }

    /**
     * Get a list of the Elsano devices attached to the USB bus.
     */
    private void getAttachedDevices() {
        // List all USB devices with the Elsano Vendor ID.
        List<UsbDevice> elsanoDevices = Usb.findDevices(usbDevice -> usbDevice.getVendorId() == CommsInterfaceUSB.ElsanoVendorID);

        // Devices equal to ones seen on the previous pass keep their existing interface, so they
        // are not treated as new.
        for (UsbDevice usbDevice: elsanoDevices) {
            //First we try and recover the previous comms interface from prevScanned Devices list if it exists.
            CommsInterfaceUSB usbInterface = findExistingDevice(prevScannedDevices, usbDevice);

            //If there was no previously detected device - then we create a new interface descriptor, and add the new interface to our list of found interfaces.
            if (usbInterface == null) {
                scannedDevices.add(new CommsInterfaceUSB(usbDevice, appName));
            } else {
                //If we found a previous interface for this USB device then add the previous comms interface back to our new list of found interfaces.
                scannedDevices.add(usbInterface);
            }
        }
    }

    private CommsInterfaceUSB findExistingDevice(List<CommsInterfaceUSB> prevScannedDevices, UsbDevice testDevice) {
        return prevScannedDevices.stream().filter(usbInterface -> usbInterface.getUsbDevice().equals(testDevice)).findFirst().orElse(null);
    }

    /**
     * Matches are collected first and removed after the loop, so the detected list is not changed
     * while it is being iterated.
     */
    private void removeDevices(List<CommsInterfaceUSB> removedDevices) {
        List<CommsInterfaceUSB> toDelete = new ArrayList<>();
        for (CommsInterfaceUSB rCi : removedDevices) {
            //Check to see if the removed comms interface object is contained in the Detected Modules list.
            //If it is, then remove it from the list. This prevents the logic (and users) in higher levels falling over on invalid comm interfaces.
            for (CommsInterfaceBase dCi : getDetectedDevicesList()) {
                CommsInterfaceUSB ciu = (CommsInterfaceUSB) dCi;
                if (rCi.matches(ciu)) {
                    toDelete.add(ciu);
                }
            }
        }

        for (CommsInterfaceUSB dCi: toDelete) {
            removeFromDeviceList(dCi);
        }
    }

    @Override
    protected void getInterfaceInformation(CommsInterfaceBase ciBase) {
        CommsInterfaceUSB usbInterface = (CommsInterfaceUSB)ciBase;
        UsbDevice usbDevice = usbInterface.getUsbDevice();

        // A locked interface is left untouched, with isValid and isInUse as they were.
        if (!usbInterface.isInterfaceLocked()) {
            try {
                usbDevice.open();
                usbDevice.claimInterface(0);

                usbInterface.setProductStr(usbDevice.getProduct());
                String serialNumberFromUSBDevice = usbDevice.getSerialNumber();
                usbInterface.setCommsSerialNo(serialNumberFromUSBDevice);

                ScanErrors.INSTANCE.clearDeviceErrors(serialNumberFromUSBDevice);

                usbInterface.streamEndpoint = 1;

                List<UsbEndpoint> endpoints = usbDevice.getInterface(0).getCurrentAlternate().getEndpoints();
                // The command endpoint is the highest-numbered endpoint of interface 0, or 1 if
                // there are none; for example, endpoints 1 and 2 give 2. An IN and an OUT endpoint
                // can share a number, so the packet size comes from whichever is listed first, or
                // 512 if none.
                int maxEndpoint = endpoints.stream().mapToInt(UsbEndpoint::getNumber).max().orElse(1);
                usbInterface.commandEndpoint = maxEndpoint;
                usbInterface.endpointSize = endpoints.stream().filter(ep -> ep.getNumber() == maxEndpoint).findFirst().map(UsbEndpoint::getPacketSize).orElse(512);

                //Create the IO for the endpoints found above and clear any lock left on the device.
                usbInterface.createIO();

                usbInterface.forceUsbUnlock();

                //If we don't know the serial number at this point, then try and get it from the unit.
                if (serialNumberFromUSBDevice.contains("Unknown")) {
                    //If we are in update mode. Set the serial number to "Blank".
                    if (usbInterface.getProductStr().contains("(Update Mode)")) {
                        usbInterface.setCommsSerialNo("Blank");
                    } else { //Otherwise query the unit to try and work out what the serial number is.
                        CmdStruct sNoCmd = new CmdStruct("*Serial?");
                        usbInterface.executeCommand(sNoCmd);
                        // A reply counts only if it has more than one line and no "fail:" in its
                        // first line, which is taken as the serial.
                        if (!sNoCmd.isCommsError() && sNoCmd.getResponseLines().size() > 1 && !sNoCmd.getResponseLines().getFirst().toLowerCase().contains("fail:")) {
                            usbInterface.setCommsSerialNo(sNoCmd.getResponseLines().getFirst());
                        } else {
                            usbInterface.isValid = false;
                        }
                    }
                }

                CmdStruct idnCmd = new CmdStruct("*idn?");
                usbInterface.executeCommand(idnCmd);
                if (!idnCmd.isCommsError() && idnCmd.getResponseLines().size() > 1 && !idnCmd.getResponseLines().getFirst().toLowerCase().contains("fail:")) {
                    // Every line is tested. If several lines name a fixture, the last non-empty
                    // name wins.
                    for (String line : idnCmd.getResponseLines()) {
                        Matcher matcher = FIXTURE_NAME_REGEX.matcher(line);
                        if (matcher.matches()) {
                            String fixtureName = matcher.group("name").trim();
                            if (!fixtureName.isEmpty()) {
                                FixtureIdnInfo fixtureIdnInfo = new FixtureIdnInfo();
                                fixtureIdnInfo.setName(fixtureName);
                                usbInterface.setFixtureIdnInfo(fixtureIdnInfo);
                            }
                        }
                    }
                } else {
                    if (idnCmd.isCommsError()) {
                        LOGGER.error("Error getting IDN from device with S/N {} due to comms error", usbInterface.getCommsSerialNo());
                        ScanErrors.INSTANCE.addError(usbInterface.getCommsSerialNo(), "Error getting IDN for device - comms error");
                    } else {
                        String joinedResponse = String.join("\n", idnCmd.getResponseLines());
                        LOGGER.error("Error getting IDN from device with S/N {} due to invalid response {}", usbInterface.getCommsSerialNo(), joinedResponse);
                        ScanErrors.INSTANCE.addError(usbInterface.getCommsSerialNo(), "Error getting IDN for device - invalid response\n" + joinedResponse);
                    }
                }

                //We have successfully gotten the information - mark this interface as not in use.
                usbInterface.isInUse = false;
            } catch (Exception e) {

                //If we can't open the interface, then we need to mark it as invalid and save it until the next scan.
                if (e.getMessage() != null && e.getMessage().contains("Access is denied")) {
                    // Access denied is logged at debug level only and records no scan error. The
                    // interface is still marked invalid below.
                    LOGGER.debug("USB access denied for device {}", usbDevice.getSerialNumber(), e);
                } else {
                    LOGGER.error("Error getting USB interface information", e);

                    String scanError = "Exception getting USB interface information";
                    if (e.getMessage() != null) {
                        scanError = scanError + ": " + e.getMessage();
                    }
                    ScanErrors.INSTANCE.addError(usbInterface.getCommsSerialNo(), scanError);
                }

                usbInterface.isValid = false;
                usbInterface.isInUse = true;
                // This "Unknown" product is what makes performUSBScan still list the device.
                usbInterface.setProductStr("Unknown");
                usbInterface.setCommsSerialNo("QTL0000-00-000");
            } finally {
                //Close the interface.
                usbDevice.close();
            }
        }
    }

    @Override
    public int getScanTimeout() {
        return 1000;
    }
}
