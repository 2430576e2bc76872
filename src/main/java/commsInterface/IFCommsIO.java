package commsInterface;

import commandBase.CmdStruct;

/**
 * The operations every comms interface (and the IO behind it) offers to a device.
 */
public interface IFCommsIO {
    boolean isOpen();

    boolean open();

    boolean close();

    void holdOpen();

    void forceClose();

    void lockDevice();

    void unlockDevice();

    void forceLockFlag(boolean value);

    byte[] readStream();

    void executeCommand(CmdStruct cmd);

    void sendSyncAck();

    void setForceCloseFlag();
}
