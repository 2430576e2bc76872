/*
 * Drives a USB device as a text command channel plus a separate stream endpoint, with an optional
 * lock handshake around open and close. open claims interface 0 and then locks the device with
 * useLockString, and close unlocks before releasing it unless holdOpen has pinned it open.
 * executeCommand lets callers through cmdLock one at a time and opens the device for just that
 * command when it is closed. doTextIO writes one padded packet, then reads replies until a line
 * starting with '>' or an empty read. isLocked mirrors the lock state, and unlockDevice and close
 * consult it.
 */
package jalneLin;

import commandBase.CmdStruct;

import commsInterface.IFCommsIO;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import net.codecrete.usb.UsbDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class USB_IO implements IFCommsIO {

    private static final Logger LOGGER = LoggerFactory.getLogger(USB_IO.class);

    /**
     * Applies to every transferIn and transferOut; in doTextIO a read that times out yields null
     * and ends the reply.
     */
    private final static int TIMEOUT_MS = 300;

    /**
     * These tables and useLockString go through writeUSBCommandEndpoint, so each must fit in
     * endpointSize or the write reports false.
     */
    public static final byte[] LOCK_USB_COMMAND = {
            0x02, 0x00, 0x00, 0x01, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    };

    public static final byte[] LOCK_USBSTREAM_COMMAND = {
            0x02, 0x00, 0x00, 0x01, 0x04, 0x01, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    };

    public static final byte[] UNLOCK_USB_COMMAND = {
            0x02, 0x00, 0x00, 0x01, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    };

    /**
     * Set by holdOpen and cleared only by forceClose; while true, close refuses and returns false.
     */
    private boolean isHeldOpen = false;
    /**
     * Host-side lock state; also set true when useLockString is null, in which case no lock or
     * unlock handshake is ever sent.
     */
    private boolean isLocked = false;

    private final int commandEndpoint;
    private final int streamEndpoint;
    private final int endpointSize;

    private final UsbDevice usbDevice;

    /**
     * One fair permit, so concurrent executeCommand calls run singly in arrival order.
     */
    public final Semaphore cmdLock = new Semaphore(1, true);
    public byte[] useLockString;

    public USB_IO(UsbDevice usbDevice, byte[] useLockString, int commandEndpoint, int streamEndpoint, int endpointSize) {
        this.usbDevice = usbDevice;
        this.useLockString = useLockString;
        this.commandEndpoint = commandEndpoint;
        this.streamEndpoint = streamEndpoint;
        this.endpointSize = endpointSize;
    }

    @Override
    public boolean open() {

        if(isOpen())
            return true;

        LOGGER.debug("Opening USB device: " + usbDevice);

        // Open the specified USB device and lock it into USB mode
        boolean retVal;
        // A failed lock is only logged inside lockDevice, so once open and claim succeed this
        // returns true even if the device stayed unlocked.
        try {
            usbDevice.open();
            usbDevice.claimInterface(0);
            retVal = true;

            lockDevice();
        } catch (Exception e) {
            LOGGER.error("Error opening USB device: " + usbDevice, e);
            usbDevice.close();
            retVal = false;
        }

        return retVal;
    }

    @Override
    public boolean close() {
        if (isHeldOpen) {
            return false;
        }

        if(!isOpen()) {
            // Only close if it is open
            // Otherwise we're already closed
            return true;
        }

        boolean retVal;
        try {
            // Unlocking must come first because it writes and reads the command endpoint, which
            // needs the device still open.
            unlockDevice();
            usbDevice.close();
            retVal = true;
        } catch (Exception e) {
            LOGGER.error("Error closing USB device: " + usbDevice, e);
            retVal = false;
        }

        return retVal;
    }

    @Override
    public void forceClose() {
        // Close the specified USB device
        isHeldOpen = false;
        try {
            unlockDevice();
        } catch (Exception e) {
            LOGGER.error("Error closing USB device: " + usbDevice, e);
        }
        finally {
            // Cleared even if no unlock reply came, so a later open runs a fresh lock handshake.
            isLocked = false;
            usbDevice.close();
        }
    }

    @Override
    public void holdOpen() {
        open();

        isHeldOpen = true;
    }

    @Override
    public void lockDevice() {
        LOGGER.debug("Locking device into USB mode: " + usbDevice.toString());

        // If already locked or there is no lock string,
        // just set the flag to indicate USB mode is enabled and return
        if (isLocked || useLockString == null) {
            isLocked = true;
            return;
        }

        // Clear Lock on Device
        boolean writeSuccessful = writeUSBCommandEndpoint(UNLOCK_USB_COMMAND);
        if (!writeSuccessful) {
            LOGGER.warn("Failed to clear previous lock on device: " + usbDevice);
        }
        // The unlock reply is read and discarded so it cannot be taken as the reply to the lock
        // below.
        readUSBCommandEndpoint();
        isLocked = false;


        //Lock The Device
        writeSuccessful = writeUSBCommandEndpoint(useLockString);
        if (writeSuccessful) {
            byte[] resultBytes = readUSBCommandEndpoint();
            // Locked only if the reply has a third byte equal to 1; a null (timeout) or two-byte
            // reply leaves isLocked false.
            isLocked = resultBytes != null && resultBytes.length >= 3 && resultBytes[2] == 1;
        }

        if (!isLocked) {
            LOGGER.warn("Failed to lock device into USB mode: " + usbDevice);
        }
    }

    public void forceSendUnlockDevice() {
        if(useLockString == null) {
            isLocked = false;
            return;
        }

        try {
            boolean writeSuccessful = writeUSBCommandEndpoint(UNLOCK_USB_COMMAND);
            if (writeSuccessful) {
                byte[] resultBytes = readUSBCommandEndpoint();
                // Inverse of the lock test: the flag clears only when the reply's third byte is 1;
                // a failed write leaves it unchanged.
                isLocked = resultBytes == null || resultBytes.length < 3 || resultBytes[2] != 1;
            }
        }
        catch (Exception ex) {
            LOGGER.error("Error unlocking USB device: " + usbDevice, ex);
        }
    }

    @Override
    public void  forceLockFlag(boolean value) {
        // Changes only the flag, without talking to the device; unlockDevice and close then act on
        // this value.
        isLocked = value;
    }

    @Override
    public boolean isOpen() {
        return usbDevice.isOpened();
    }

    public boolean isClosed() {
        return !isOpen();
    }

    // Function to send USB Command
    @Override
    public void executeCommand(CmdStruct cmd) {
        boolean isHeldClosed = false;

        cmd.clearResponseFields();

        // Ignores interrupts while waiting, so a caller blocks until the previous command releases
        // the permit.
        cmdLock.acquireUninterruptibly();
        try {
            cmd.clearResponseFields();

            if (isClosed()) {
                // Marks that this call opened the device, so it is closed again once the reply is
                // read.
                isHeldClosed = true;
                open();
            }
            if (isOpen()) {
                doTextIO(cmd);
                if (isHeldClosed) {
                    close();
                }
            } else {
                cmd.setCommsError(true);
            }
        }
        finally {
            cmdLock.release();
        }
    }
    
    private void doTextIO(CmdStruct cmd) {
        boolean terminatorReceived = false;

        //remove line returns from command
        String thisCmd = cmd.getCommand().replaceAll("([\\r\\n])", "").trim();

        byte[] bytesFromString = thisCmd.getBytes(StandardCharsets.US_ASCII);
        // Checked before writing because writeUSBCommandEndpoint copies into a buffer of exactly
        // endpointSize bytes.
        if (bytesFromString.length > endpointSize) {
            LOGGER.error("Write USB error: data length {} exceeds endpoint size {}", bytesFromString.length, endpointSize);
            cmd.addResponseLine("Fail: Command to send exceeded max buffer size " + endpointSize);
            return;
        }

        boolean commandWriteSuccess = writeUSBCommandEndpoint(bytesFromString);

        if (commandWriteSuccess) {
            byte[] receivedBytes;
            // Each read returns one packet; a null from a timeout or error, or an empty packet,
            // also ends the loop, so a silent device cannot hang it.
            while (!terminatorReceived) {
                receivedBytes = readUSBCommandEndpoint();

                if (receivedBytes == null || receivedBytes.length == 0) {
                    terminatorReceived = true;
                    continue;
                }

                // Construct the string from the received bytes
                String receivedLine = new String(receivedBytes, StandardCharsets.US_ASCII);

                // Remove control characters before processing
                receivedLine = receivedLine.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "");
                // Control characters other than CR, LF and tab were stripped first, so "OK"
                // followed by CR, LF and zero padding becomes "OK".
                receivedLine = receivedLine.trim();
                if (!receivedLine.isEmpty()) {
                    cmd.addResponseLine(receivedLine);
                }

                // Does the received line contain terminator
                if (receivedLine.startsWith(">")) {
                    // The prompt line itself is kept in the response; only a line beginning with >
                    // ends the reply, not one merely containing it.
                    terminatorReceived = true;
                }
            }
        } else {
            cmd.addResponseLine("Fail: command failed to send to USB device");
        }
    }
    
    private byte[] readUSBCommandEndpoint() {
        return readUSB(commandEndpoint);
    }
    
    private byte[] readUSB(int endpoint) {
        byte[] buffer = null;
        try {
            // Exceptions, timeouts included, are logged and turned into null, which callers treat
            // as no reply.
            buffer = usbDevice.transferIn(endpoint, TIMEOUT_MS);
        } catch (Exception e) {
            LOGGER.error("Read USB error", e);
        }

        return buffer;
    }

    private boolean writeUSBCommandEndpoint(byte[] dataToSend) {
        boolean retVal = false;

        try {
            // Zero-padded so each write is a full endpointSize packet; longer data makes arraycopy
            // throw, which is logged and returned as false.
            byte[] buffer = new byte[endpointSize];
            Arrays.fill(buffer, (byte) 0);
            System.arraycopy(dataToSend, 0, buffer, 0, dataToSend.length);
            usbDevice.transferOut(commandEndpoint, buffer, TIMEOUT_MS);

            retVal = true;
        } catch (Exception e) {
            LOGGER.error("Write USB error", e);
        }

        return retVal;
    }

    @Override
    public byte[] readStream() {
        return readUSB(streamEndpoint);
    }

    @Override
    public void sendSyncAck() {
        boolean isHeldClosed = false;

        if (isClosed()) {
            open();
            isHeldClosed = true;
        }

        try {
            // A zero-length packet on the command endpoint serves as the acknowledgement.
            usbDevice.transferOut(commandEndpoint, new byte[0], TIMEOUT_MS);
        } catch (Exception e) {
            LOGGER.error("SyncAckSendFail", e);
        }

        if (isHeldClosed) {
            close();
        }
    }

    @Override
    public void setForceCloseFlag(){
        // Nothing to do for USB
    }

    @Override
    public void unlockDevice() {
        // With the flag false no unlock is sent, so forceLockFlag(false) skips the handshake on
        // close.
        if(isLocked) {
            forceSendUnlockDevice();
        }
    }
}
