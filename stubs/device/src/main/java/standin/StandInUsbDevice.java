// Stand-in for an Elsano instrument on USB, for tests here, where java-does-usb finds no device. It is
// not the instrument's firmware: it answers with the same identity and commands as StandInDevice, in
// the packets that qcinterface's USB_IO writes and reads. Members that USB_IO and USBScanner don't call
// throw UnsupportedOperationException.
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.codecrete.usb.UsbAlternateInterface;
import net.codecrete.usb.UsbControlTransfer;
import net.codecrete.usb.UsbDevice;
import net.codecrete.usb.UsbDirection;
import net.codecrete.usb.UsbEndpoint;
import net.codecrete.usb.UsbException;
import net.codecrete.usb.UsbInterface;
import net.codecrete.usb.UsbTimeoutException;
import net.codecrete.usb.UsbTransferType;
import net.codecrete.usb.Version;

public class StandInUsbDevice implements UsbDevice {
    public static final int VENDOR_ID = 0x16D0;
    public static final int PRODUCT_ID = 0x0449;
    public static final int STREAM_ENDPOINT = 1;
    public static final int COMMAND_ENDPOINT = 2;
    public static final int PACKET_SIZE = 64;

    private static final byte STX = 0x02;
    private static final byte LOCK = 0x04;
    private static final byte UNLOCK = 0x03;

    private final StandInDevice device;
    private final BlockingQueue<byte[]> commandReplies = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> streamBlocks = new LinkedBlockingQueue<>();
    private final Interface usbInterface = new Interface();
    /** when set, open() fails as a device held by another program does */
    public volatile boolean failOpen = false;
    public volatile boolean locked = false;
    private volatile boolean opened = false;

    public StandInUsbDevice(StandInDevice device) {
        this.device = device;
    }

    @Override public int getProductId() { return PRODUCT_ID; }
    @Override public int getVendorId() { return VENDOR_ID; }
    @Override public String getProduct() { return device.productStr; }
    @Override public String getSerialNumber() { return device.serialNo; }
    /**
     * This stub always reports connected, whereas java-does-usb reports whether the device is
     * still plugged in.
     */
    @Override public boolean isConnected() { return true; }
    @Override public boolean isOpened() { return opened; }
    /**
     * Returns the same interface for any number, whereas the library returns the interface with
     * that number.
     */
    @Override public UsbInterface getInterface(int number) { return usbInterface; }
    /**
     * Claiming and releasing do nothing here, whereas the library claims the interface for
     * exclusive use.
     */
    @Override public void claimInterface(int number) { }
    @Override public void releaseInterface(int number) { }

    @Override
    public void open() {
        if (failOpen) {
            throw new UsbException("Stand-in USB device could not be opened");
        }
        opened = true;
    }

    @Override
    public void close() {
        opened = false;
    }

    /**
     * A lock or unlock packet (STX 00 00 01, then 04 or 03) is answered with a packet whose byte 2 is 1;
     * anything else is a NUL-padded command, answered one packet a line, the last the ">" prompt.
     */
    @Override
    public void transferOut(int endpoint, byte[] data, int timeout) {
        if (!opened) {
            throw new UsbException("Stand-in USB device is not open");
        }
        if (data.length == 0 || endpoint != COMMAND_ENDPOINT) {
            // Empty writes and writes to other endpoints are dropped here, whereas the library
            // would send them to the device.
            return; // sync ack
        }
        if (data[0] == STX && data.length > 4 && (data[4] == LOCK || data[4] == UNLOCK)) {
            locked = data[4] == LOCK;
            commandReplies.add(new byte[]{STX, 0x00, 0x01});
            return;
        }
        int end = 0;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        String command = new String(data, 0, end, StandardCharsets.US_ASCII);
        for (String line : device.answer(command)) {
            commandReplies.add(line.getBytes(StandardCharsets.US_ASCII));
        }
        if (command.trim().equalsIgnoreCase("rec stream")) {
            for (int block = 1; block <= StandInDevice.STREAM_BLOCKS; block++) {
                streamBlocks.add(device.streamBlock(block));
            }
        }
    }

    @Override
    public byte[] transferIn(int endpoint, int timeout) {
        try {
            byte[] packet = (endpoint == STREAM_ENDPOINT ? streamBlocks : commandReplies).poll(timeout, TimeUnit.MILLISECONDS);
            if (packet == null) {
                throw new UsbTimeoutException("Stand-in USB device: nothing to read on endpoint " + endpoint);
            }
            return packet;
        } catch (InterruptedException e) {
            throw new UsbException("Interrupted", e);
        }
    }

    private record Endpoint(int number, int packetSize) implements UsbEndpoint {
        @Override public int getNumber() { return number; }
        /**
         * Both endpoints report IN, though the library describes the command endpoint's OUT side
         * as a separate endpoint.
         */
        @Override public UsbDirection getDirection() { return UsbDirection.IN; }
        @Override public UsbTransferType getTransferType() { return UsbTransferType.BULK; }
        @Override public int getPacketSize() { return packetSize; }
    }

    private static class Interface implements UsbInterface, UsbAlternateInterface {
        private final List<UsbEndpoint> endpoints = List.of(new Endpoint(STREAM_ENDPOINT, PACKET_SIZE), new Endpoint(COMMAND_ENDPOINT, PACKET_SIZE));

        @Override public int getNumber() { return 0; }
        @Override public boolean isClaimed() { return true; }
        @Override public UsbAlternateInterface getCurrentAlternate() { return this; }
        @Override public UsbAlternateInterface getAlternate(int number) { return this; }
        @Override public List<UsbAlternateInterface> getAlternates() { return List.of(this); }
        @Override public int getClassCode() { return 0xFF; }
        @Override public int getSubclassCode() { return 0; }
        @Override public int getProtocolCode() { return 0; }
        @Override public List<UsbEndpoint> getEndpoints() { return endpoints; }
        /**
         * Ignores the direction and matches on number alone, unlike the library.
         */
        @Override public UsbEndpoint getEndpoint(int number, UsbDirection direction) {
            return endpoints.stream().filter(ep -> ep.getNumber() == number).findFirst().orElse(null);
        }
    }

    // Not called by qcinterface
    @Override public String getManufacturer() { throw new UnsupportedOperationException(); }
    @Override public int getClassCode() { throw new UnsupportedOperationException(); }
    @Override public int getSubclassCode() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolCode() { throw new UnsupportedOperationException(); }
    @Override public Version getUsbVersion() { throw new UnsupportedOperationException(); }
    @Override public Version getDeviceVersion() { throw new UnsupportedOperationException(); }
    @Override public void detachStandardDrivers() { throw new UnsupportedOperationException(); }
    @Override public void attachStandardDrivers() { throw new UnsupportedOperationException(); }
    @Override public List<UsbInterface> getInterfaces() { throw new UnsupportedOperationException(); }
    @Override public UsbEndpoint getEndpoint(UsbDirection direction, int number) { throw new UnsupportedOperationException(); }
    @Override public void selectAlternateSetting(int number, int alternate) { throw new UnsupportedOperationException(); }
    @Override public byte[] controlTransferIn(UsbControlTransfer setup, int length) { throw new UnsupportedOperationException(); }
    @Override public void controlTransferOut(UsbControlTransfer setup, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public void transferOut(int endpoint, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public void transferOut(int endpoint, byte[] data, int offset, int length, int timeout) { throw new UnsupportedOperationException(); }
    @Override public byte[] transferIn(int endpoint) { throw new UnsupportedOperationException(); }
    @Override public OutputStream openOutputStream(int endpoint, int bufferSize) { throw new UnsupportedOperationException(); }
    @Override public InputStream openInputStream(int endpoint, int bufferSize) { throw new UnsupportedOperationException(); }
    @Override public void abortTransfers(UsbDirection direction, int endpoint) { throw new UnsupportedOperationException(); }
    @Override public void clearHalt(UsbDirection direction, int endpoint) { throw new UnsupportedOperationException(); }
    @Override public byte[] getDeviceDescriptor() { throw new UnsupportedOperationException(); }
    @Override public byte[] getConfigurationDescriptor() { throw new UnsupportedOperationException(); }
}
