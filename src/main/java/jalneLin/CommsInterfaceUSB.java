/*
 * Wraps one USB device carrying the vendor ID below as a comms interface. It derives a connection
 * type from the product ID and hands open, close, lock, stream and command calls to a USB_IO built
 * by createIO. The endpoint fields must be set before createIO, because their values are passed to
 * USB_IO at that point. Until createIO runs, usb_IO is null. Two wrappers match when they hold
 * equal UsbDevice objects, and listNeDiff uses this to diff scan lists.
 */
package jalneLin;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceBase;
import commsInterface.CommsInterfaceType;
import commsInterface.IFCommsIO;

import java.util.List;

import net.codecrete.usb.UsbDevice;

public class CommsInterfaceUSB extends CommsInterfaceBase implements IFCommsIO {

    public static final int ElsanoVendorID = 0x16D0;

    private final UsbDevice usbDevice;

    public static final int pidDirectWinUsb = 0x0449;
    public static final  int pidUsbBoot4550 = 0x03F6;
    public static final int pidUsbBoot87J50 = 0x0442;
    /**
     * Product IDs recognised by getConnectionTypeFromProductID; any other ID falls back to
     * pidDirectWinUsb.
     */
    private static final int[] ElsanoProductIDs = { pidDirectWinUsb, pidUsbBoot4550, pidUsbBoot87J50 };

    public int usbConnectionType;
    public int prodId;

    /**
     * USBScanner fills these endpoint numbers and the packet size from interface 0 before it calls
     * createIO.
     */
    public int commandEndpoint;
    public int streamEndpoint;
    public int endpointSize;
    public byte[] useLockString = USB_IO.LOCK_USBSTREAM_COMMAND;

    /**
     * Create a new CommsInterfaceUSB object.
     * @param usbDevice The UsbDevice object to use for the interface.
     * @param appName The name of the application that is creating the interface.
     */
    public CommsInterfaceUSB(UsbDevice usbDevice, String appName) {
        super(CommsInterfaceType.USB, appName);
        this.usbDevice = usbDevice;
        prodId = usbDevice.getProductId();
        usbConnectionType = getConnectionTypeFromProductID(prodId);
        setPortNumber("N/A");
    }

    private USB_IO usb_IO;

    /**
     * Create a IO interface for the USB connection.
     */
    public void createIO() {
        usb_IO = new USB_IO(usbDevice, useLockString, commandEndpoint, streamEndpoint, endpointSize);
        isValid = true;
    }
    
    /**
     * Example: 0x03F6 returns 0x03F6, while an unlisted 0x1234 returns 0x0449.
     */
    private int getConnectionTypeFromProductID(int prodId) {
        int retVal = pidDirectWinUsb;
        for (int i : ElsanoProductIDs) {
            if (i == prodId) {
                retVal = i;
                break;
            }
        }
        return retVal;
    }

    public boolean matches(CommsInterfaceUSB dCi) {
        return dCi.getUsbDevice().equals(this.usbDevice);
    }

    public static List<CommsInterfaceUSB> listNeDiff(List<CommsInterfaceUSB> l1, List<CommsInterfaceUSB> l2) {
        // Keeps the items of l1 whose UsbDevice has no equal in l2; with l1 {A, B} and l2 {B} the
        // result is {A}.
        return l1.stream().filter(dev1 -> l2.stream().noneMatch(dev1::matches)).toList();
    }

    private void setDeviceLockMode() {
        if (getMyFeatures().canStream) {
            useLockString = USB_IO.LOCK_USBSTREAM_COMMAND;
        }
    }

    /**
     * Reports isInUse, which USBScanner sets when opening the device fails and clears after a
     * successful read.
     */
    public boolean isInterfaceLocked() {
        return isInUse;
    }
    
    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    @Override
    public boolean isOpen() {
        return usb_IO.isOpen();
    }

    @Override
    public boolean open() {
        return (usb_IO.open());
    }

    @Override
    public boolean close() {
        return (usb_IO.close());
    }

    @Override
    public void holdOpen() {
        usb_IO.holdOpen();
    }

    @Override
    public void forceClose() {
        usb_IO.forceClose();
    }

    @Override
    public void lockDevice() {
        usb_IO.lockDevice();
    }

    @Override
    public void unlockDevice() {
        usb_IO.unlockDevice();
    }

    @Override
    public void forceLockFlag(boolean value) {
        usb_IO.forceLockFlag(value);
    }

    @Override
    public byte[] readStream() {
        return usb_IO.readStream();
    }

    @Override
    public void executeCommand(CmdStruct cmd) {
        // A command sent before createIO is dropped without error and leaves cmd untouched.
        if (usb_IO == null) {
            return;
        }

        usb_IO.executeCommand(cmd);
    }

    @Override
    public void sendSyncAck() {
        usb_IO.sendSyncAck();
    }

    public void forceUsbUnlock() {
        usb_IO.forceSendUnlockDevice();
    }
}
