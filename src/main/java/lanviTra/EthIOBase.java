/*
 * Base for the Ethernet transports, holding the target address, port and interface type that
 * subclasses fill in. The overridden IFCommsIO methods here are no-ops, with isOpen reporting
 * false and readStream returning null, so a subclass overrides only what its protocol needs.
 */
package lanviTra;

import commsInterface.CommsInterfaceType;
import commsInterface.IFCommsIO;

import java.net.InetAddress;
import java.util.concurrent.Semaphore;

public abstract class EthIOBase implements IFCommsIO {

    // tcp properties //
    protected String ipAddress;
    protected int overridePort = -1;
    protected int port = -1;
    /**
     * One permit with fair ordering means at most one holder at a time, and waiting threads
     * acquire in arrival order.
     */
    protected final Semaphore cmdLock = new Semaphore(1, true);
    protected CommsInterfaceType commsInterfaceType;


    public int getPort() {
        return port;
    }

    @Override
    public boolean isOpen() {
        return false;
    }


    @Override
    public void holdOpen() {
        
    }

    @Override
    public void forceClose() {
        
    }

    @Override
    public void lockDevice() {
        
    }

    @Override
    public void unlockDevice() {
        
    }

    @Override
    public void forceLockFlag(boolean value) {
        
    }

    @Override
    public byte[] readStream() {
        return null;
    }

    @Override
    public void sendSyncAck() {
        
    }

    @Override
    public void setForceCloseFlag() {

    }
    
    public CommsInterfaceType getCommsType() {
        return commsInterfaceType;
    }
    
    public String getIpAddress(){
        return ipAddress;
    }
    
    /**
     * Rest_IO fills this from the first socket it acquires and keeps it afterwards.
     */
    public InetAddress remoteIPAddress =null;
}
