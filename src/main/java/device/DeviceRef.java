/*
 * Tracks one physical device, identified by its comms serial number, that may be reachable over
 * several interface types, and forwards the IFCommsIO calls to whichever interface is current. A
 * background loop in run(), started by startDeviceInterfaceScan, probes the device's interfaces
 * one at a time with a serial query while none is open, and drops any interface whose probe fails,
 * reporting that through the shared change handler and queue. A fair single-permit semaphore is
 * shared by that loop and by the open, holdOpen, lockDevice, unlockDevice and executeCommand
 * forwards, so a probe and one of those calls never overlap. enquire sends an identity query and
 * merges the parsed reply into the device's details and conflicts.
 */
package device;

import Elsano.QChangeHandler;

import Scan.ScanErrors;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceBase;
import commsInterface.CommsInterfaceType;
import commsInterface.IFCommsIO;

import lanviTra.IDNInfo;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Runnable only so that run() can be the body of the scan thread created in
 * startDeviceInterfaceScan.
 */
public class DeviceRef implements IFCommsIO, Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceRef.class);

    /**
     * Null after the three-argument constructor when no interface is given, until createDevice
     * runs; the four-argument constructor replaces whatever basicInit built, while
     * currentCommsInterfaceBase still points at the interface that was passed in.
     */
    private DeviceBase deviceBase;
    
    /**
     * Volatile because addCommsInterface may set it on one thread while other threads read it
     * through isCommsConflict.
     */
    private volatile boolean isCommsConflict = false;
    /**
     * Shared with the owning collection and may be null; add() on a full ArrayBlockingQueue throws
     * IllegalStateException instead of blocking.
     */
    private ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue;
    private QChangeHandler<DeviceChangeEventData> changeHandler;
    private boolean isStreaming = false;
    /**
     * Cached product string, kept in step with the current interface's copy by getProductStr.
     */
    private String productStr = "";
    private  Thread thread;
    /**
     * Volatile because stopDeviceInterfaceScan and shutDown set it from other threads while the
     * scan thread polls it; run() clears it again on exit.
     */
    private volatile boolean terminate = false;
    /**
     * One permit with fair ordering, so threads waiting in the forwarding methods get the permit
     * in FIFO order, while the scan loop only uses tryAcquire and never waits.
     */
    private final Semaphore deviceAccessLock = new Semaphore(1, true);

    public DeviceRef(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue, QChangeHandler<DeviceChangeEventData> changeHandler, CommsInterfaceBase descriptor) {
        basicInit(deviceChangeQueue, changeHandler, descriptor);
    }

    public DeviceRef(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue, QChangeHandler<DeviceChangeEventData> changeHandler, CommsInterfaceBase commsInterface, DeviceBase device) {
        basicInit(deviceChangeQueue, changeHandler, commsInterface);
        deviceBase=device;
    }

    /**
     * Called by both constructors; the scan map already exists here because field initializers run
     * before the constructor body, and every type starts disabled, so run() probes nothing until
     * setDeviceInterfaceScanFlag turns a type on.
     */
    private void basicInit(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue, QChangeHandler<DeviceChangeEventData> changeHandler, CommsInterfaceBase commsInterface)
    {
         for(CommsInterfaceType cit: CommsInterfaceType.values()){
             deviceInterfaceScanMap.put(cit,false);
         }
        this.deviceChangeQueue=  deviceChangeQueue;
        this.changeHandler=changeHandler;
        if (commsInterface!=null)
            createDevice(commsInterface);
    }


    /**
     * Needs deviceBase to be non-null for the thread name, and starts a fresh thread on every call
     * without checking for one already running.
     */
    public void startDeviceInterfaceScan()
    {
        thread = new Thread(this);
        thread.setName("Device Scan "+deviceBase.getCommsSerialNo());
        thread.start();
    }

    /**
     * Only raises the flag; the loop notices it within one 10 ms sleep step, or after the probe it
     * is running finishes.
     */
    public void stopDeviceInterfaceScan()
    {
        terminate=true;
    }

    /**
     * Holds an entry for every CommsInterfaceType (filled in basicInit), and every access locks on
     * the map itself because the scan thread reads it.
     */
    private final Map<CommsInterfaceType, Boolean > deviceInterfaceScanMap = new HashMap<>();

    /*
       get if the interface type should be scanned for device visibility
     */
    public  boolean getDeviceInterfaceScanFlag(CommsInterfaceType cit)
    {
        boolean retVal;
        synchronized (deviceInterfaceScanMap) {
           retVal =  deviceInterfaceScanMap.get(cit);
        }
        return retVal;
    }

    /*
       set if the interface type should be scanned for device visibility
     */

    public void setDeviceInterfaceScanFlag(CommsInterfaceType cit, boolean value)
    {
        // VIRTUAL is never stored, so its flag keeps its initial false and the scan loop never
        // probes a virtual interface.
        if ((cit==CommsInterfaceType.VIRTUAL)) return;
        synchronized (deviceInterfaceScanMap) {
            deviceInterfaceScanMap.put(cit, value);
        }
    }

    /**
     * Returns an empty set when the device has no interfaces left; DeviceRefCollection uses that
     * to decide whether to drop the device.
     */
    public EnumSet<CommsInterfaceType> getCommsInterfaceTypes()
    {
        EnumSet<CommsInterfaceType> retVal = EnumSet.noneOf(CommsInterfaceType.class);
        for (CommsInterfaceBase ci : deviceBase.getCommsInterfaces())
        {
            retVal.add(ci.getCommsInterfaceType());
        }
        return retVal;
    }

    /*
        set the interface which is to be used from this point on for public access for all operations
     */
    public boolean setCurrentCommsInterface(CommsInterfaceType commsInterfaceType)
    {
        boolean retVal = false;
        for (CommsInterfaceBase ci : deviceBase.getCommsInterfaces())
        {
            if (ci.getCommsInterfaceType() == commsInterfaceType) {
                currentCommsInterfaceBase=ci;
                retVal=true;
            break;
            }
        }
        return retVal;
    }

    /**
     * Returns null when no current interface has been set, for example after the three-argument
     * constructor was given a null interface.
     */
    public CommsInterfaceType getCurrentCommsInterfaceType()
    {
        if (currentCommsInterfaceBase==null) return null;
        return currentCommsInterfaceBase.getCommsInterfaceType();
    }

    public String getCurrentCommsInterfaceAddress()
    {
        if (currentCommsInterfaceBase==null) return null;
        return currentCommsInterfaceBase.getCommsInterfaceAddress();
    }

    private CommsInterfaceBase currentCommsInterfaceBase = null;  // public commsInterface

     /**
      * Replaces deviceBase entirely, so any interfaces and details gathered before are dropped,
      * and makes the given interface current.
      */
     public void createDevice(CommsInterfaceBase commsInterface) {
         deviceBase = new DeviceBase(commsInterface);
         currentCommsInterfaceBase = commsInterface;
     }

    /**
     * Locks on deviceBase around the add; when DeviceBase refuses the interface the device is
     * marked as conflicting and null is returned, otherwise this is returned.
     */
    public DeviceRef addCommsInterface(CommsInterfaceBase commsInterface)
    {
         boolean result;
        //add the new interface..
        synchronized (deviceBase) {
          result = deviceBase.addCommsInterface(commsInterface);
        }
        if (!result) {
            //This is a conflict for this serial ref
            setIsCommsConflict(true);
            return null;
        }
        return this;
    }

    private boolean lockCommsInterfaceType=false;

    /*
        get the best interface we have for this device
    */
    public CommsInterfaceType getHighestAvailableInterfaceType() {
           CommsInterfaceBase retVal = null;
           for (CommsInterfaceType cit : DEFAULT_COMMS_PRIORITY) {
                 if (retVal == null)
                 {
                     for (CommsInterfaceBase ci : deviceBase.getCommsInterfaces())
                     {
                         if (ci.getCommsInterfaceType() == cit) {
                             retVal= ci;
                             break;
                         }
                     }
                 }
           }
           if (retVal != null)
               return retVal.getCommsInterfaceType();

           return null;
    }

    public void setIsCommsConflict(boolean value)
    {
       isCommsConflict = value;
    }

    public boolean isCommsConflict()
    {
       return isCommsConflict;
    }

    /**
     * Syncs both ways: an empty string on the interface is filled from the cache, otherwise the
     * cache takes the interface's value; with no current interface the cache is returned
     * unchanged.
     */
    public String getProductStr()
    {
        if (currentCommsInterfaceBase!=null) {
           //sync the productstrs
            if (currentCommsInterfaceBase.getProductStr().isEmpty()) {
               currentCommsInterfaceBase.setProductStr( productStr );//push the productstr to the comms interface
            } else {
                productStr = currentCommsInterfaceBase.getProductStr(); //pull the productstr from the comms interface
            }
        }
        return productStr;
    }

    /**
     * Writes only to the current interface, which must be non-null; the cached field picks the
     * value up on the next getProductStr.
     */
    public void setProductStr(String productStr)
    {
        currentCommsInterfaceBase.setProductStr(productStr);
    }


    public String getUserSerialNumber() {
        return deviceBase.getUserSerialNumber();
    }

    public String getPort() {
            return currentCommsInterfaceBase.getPortNumber();
    }

    /**
     * Writes the same "Name" key that getIdnName reads.
     */
    public void forceIdnName(String forcedIdnName) { deviceBase.details.put("Name", forcedIdnName); }

    public String getIdnName() {
        return deviceBase.details.get("Name");
    }

    public String getEnclosureNumber() {
        return deviceBase.details.get("Enclosure#");
    }

    public boolean getCanStream() { return currentCommsInterfaceBase.getMyFeatures().canStream; }

    /**
     * Gives a trimmed value, or an empty string when no host name is recorded.
     */
    public String getHostName() {
        String   hostName = deviceBase.details.get("HostName");
      if (hostName != null) return hostName.trim();
      return "";
    }

    public String getUniqueID() {
        return currentCommsInterfaceBase.getUniqueId();
    }

    public String getCommsSerialNumber()
    {
        return deviceBase.getCommsSerialNo();
    }

    /**
     * Returns deviceBase.details itself, so callers see later merges and any change they make goes
     * into the device's own map.
     */
    public  Map<String, String> getDetailsAsMap()
    {
        return deviceBase.details;
    }

    /**
     * Returns null rather than an empty array when there are no details; each entry is formatted
     * as "key: value" in the map's iteration order.
     */
    public String[] getDetails()
    {
        int size = deviceBase.details.size();
        String  retVal[] = null;
        if (size > 0) {
            retVal = new String[size];
            int i = 0;
            for (String key : deviceBase.details.keySet())
            {
                retVal[i++] = key + ": " + deviceBase.details.get(key);
            }
        }
        return retVal;
    }

    /**
     * Like getDetails, gives null when there are no conflicts rather than an empty array.
     */
    public String[] getConflicts()
    {
        int size = deviceBase.detailsConflicts.size();
        String  retVal[] = null;

        if (size > 0) {
            retVal = new String[size];
            int i=0;
            for (String s : deviceBase.detailsConflicts)
            {
                retVal[i++] = s;
            }
        }
        return retVal;
    }

    public boolean isLockCommsInterfaceType() {
        return lockCommsInterfaceType;
    }

    public void setLockCommsInterfaceType(boolean lockCommsInterfaceType) {
        this.lockCommsInterfaceType = lockCommsInterfaceType;
    }

    /**
     * Fixed preference order used by getHighestAvailableInterfaceType, from most to least
     * preferred.
     */
    private final static List<CommsInterfaceType> DEFAULT_COMMS_PRIORITY =  Arrays.asList(CommsInterfaceType.USB, CommsInterfaceType.ETHTCP, CommsInterfaceType.ETHREST,CommsInterfaceType.ETHTELNET,CommsInterfaceType.SERIAL,CommsInterfaceType.CONTROLLER);

    /**
     * Synchronized on this, while executeCommand also takes the semaphore. Any Throwable is
     * caught, logged and recorded in ScanErrors, so callers only ever see false on failure.
     */
    public synchronized boolean enquire() {
        boolean retVal = false;
        try {
            CmdStruct cmd = new CmdStruct("*idn?");
            long timer = System.currentTimeMillis();
            executeCommand(cmd);
            LOGGER.debug("DeviceRef->enquire() time " + currentCommsInterfaceBase.getCommsSerialNo() + " " + getCurrentCommsInterfaceType().getText() + " " + (System.currentTimeMillis() - timer) + "ms (" + System.currentTimeMillis()+")");
            // A reply counts as usable only with more than two lines: two lines are reported as an
            // invalid response, three or more are parsed.
            if (cmd.isCommsError() || cmd.getResponseLines().size() <= 2)
            {
                if (cmd.isCommsError()) {
                    LOGGER.error("Error getting IDN from device with S/N {} due to comms error", deviceBase.getCommsSerialNo());
                    ScanErrors.INSTANCE.addError(deviceBase.getCommsSerialNo(), "Error getting IDN for device - comms error");
                } else {
                    String joinedResponse = String.join("\n", cmd.getResponseLines());
                    LOGGER.error("Error getting IDN from device with S/N {} due to invalid response {}", deviceBase.getCommsSerialNo(), joinedResponse);
                    ScanErrors.INSTANCE.addError(deviceBase.getCommsSerialNo(), "Error getting IDN for device - invalid response\n" + joinedResponse);
                }
            }
            else
            {
                IDNInfo iDNInfo = new IDNInfo(cmd.getResponseLines());
                iDNInfo.mergeIdnInfo(deviceBase.details, deviceBase.detailsConflicts);
                retVal=true;
            }
            // Runs after both the success and the failure branch, but is skipped when an exception
            // jumps to the catch.
            forceClose();
        }
        catch (Throwable t) {
            LOGGER.error("Exception in DeviceRef->enquire() for device with S/N {}", deviceBase.getCommsSerialNo(), t);
            String message = "Error getting config:supports? for device due to exception";
            // The exception's message is appended only when it is non-null.
            if (t.getMessage() != null) {
                message = message + ": " + t.getMessage();
            }
            ScanErrors.INSTANCE.addError(deviceBase.getCommsSerialNo(), message);
        }
        return retVal;
    }

    /**
     * True while any holder has the permit, whether a scan probe or a forwarded call; the result
     * is only a snapshot.
     */
    public boolean isDeviceAccessLock()
    {
        return deviceAccessLock.availablePermits()==0;
    }

    /**
     * Has the same effect as stopDeviceInterfaceScan.
     */
    public void shutDown()
    {
        terminate=true;
    }

    /**
     * Sleeps in 10 ms steps until the period ends or terminate is set, so a period of 300 takes
     * about 30 steps, and returns terminate so the caller can skip its work. An interrupt is only
     * logged, and because the flag is cleared when InterruptedException is thrown, the loop keeps
     * going.
     */
    private boolean delayMsTestTerminate(final int period) {
        long endTime = System.currentTimeMillis() + period;
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                LOGGER.error("Interrupted while delayMsTestTerminate", e);
            }
        }  while (!terminate && (System.currentTimeMillis()<endTime));
        return terminate;
    }

    @Override
    public void run() {

        // Round-robin cursor into the device's interface list, kept across passes of the loop.
        int interfaceIdx = 0;
        CommsInterfaceBase interfaceToScan = null;
        // A single command object is reused for every probe, so its response fields are cleared
        // before each one.
        CmdStruct testCmd = new CmdStruct("*Serial?");
        while (!terminate)
        {
            if (!delayMsTestTerminate(300)) {
                // Probes run only while no interface of the device is open, so they never
                // interleave with an open session.
                if (deviceBase.getOpenInterface()==null) { // Core Feature - Only Do if not open!
                    // Never waits: if a forwarded call holds the permit, this pass is skipped and
                    // the loop goes back to the 300 ms delay.
                    if (!deviceAccessLock.tryAcquire()) { continue; }
                    try {
                        // A null result is treated as the end of the list: with two interfaces,
                        // indexes 0 and 1 are probed, index 2 gives null and the cursor goes back
                        // to 0.
                        interfaceToScan = deviceBase.getInterface(interfaceIdx++);
                        if (interfaceToScan==null)
                        {
                        interfaceIdx=0;
                        continue;
                        }
                        boolean scanrequired;
                        synchronized (deviceInterfaceScanMap) {
                            scanrequired =    deviceInterfaceScanMap.get( interfaceToScan.getCommsInterfaceType());
                        }
                        // A disabled type is skipped, but the cursor has already moved past it;
                        // the finally block still releases the permit on this continue.
                        if (!scanrequired)
                        {
                            continue;
                        } else {
                            testCmd.clearResponseFields();
                            interfaceToScan.executeCommand(testCmd);
                            // A failed probe closes that interface and removes it from the device,
                            // which fires InterfaceWasRemoved.
                            if (testCmd.isCommsError()) {
                                interfaceToScan.close();
                                testCmd.clearResponseFields();
                                removeCommsInterface(interfaceToScan);
                            }
                        }
                    } finally {
                        deviceAccessLock.release();
                    }
                }
            }
        }
        // Clearing the flag lets a later startDeviceInterfaceScan run a new loop.
        terminate=false;
    }

    /**
     * Called both by the scan loop and by DeviceRefCollection; listeners are notified
     * synchronously before the event is queued.
     */
    public void removeCommsInterface(CommsInterfaceBase interfaceToScan) {

        deviceBase.removeCommsInterface(interfaceToScan);
        DeviceChangeEventData ed = new DeviceChangeEventData(this, interfaceToScan, DeviceChangeEventTypes.InterfaceWasRemoved);
        changeHandler.fire(ed);
        if (deviceChangeQueue != null) deviceChangeQueue.add(ed); //WARNING add() throws if the queue is full
    }

    public List<CommsInterfaceBase> getCommsInterfaces() {
            return deviceBase.getCommsInterfaces();
        }

    /**
     * Returns the first interface of the given type, or null when the device has none.
     */
    public CommsInterfaceBase getCommsInterfaceBaseFor(CommsInterfaceType ifType)
    {
        List<CommsInterfaceBase> commsInterfaces = getCommsInterfaces();
        for (CommsInterfaceBase ci : commsInterfaces) {
            if (ci.getCommsInterfaceType() == ifType)
                return ci;
        }
        return null;
    }

    /**
     * Checks whether any interface of the device is open, not just the current one.
     */
    @Override
    public boolean isOpen() {
        return deviceBase.getOpenInterface()!=null;
    }

    /**
     * Holds the permit for the duration of the open so it cannot overlap a scan probe.
     */
    @Override
    public boolean open() {
        boolean retVal=false;

        deviceAccessLock.acquireUninterruptibly();
        try {
            retVal = currentCommsInterfaceBase.open();

        } finally {
            deviceAccessLock.release();
        }
        return retVal;
    }

    /**
     * Unlike open, close, readStream, forceClose and the flag setters forward without taking the
     * permit.
     */
    @Override
    public boolean close() {
        return currentCommsInterfaceBase.close();
    }

    @Override
    public byte[] readStream() {
        return currentCommsInterfaceBase.readStream();
    }

    @Override
    public void holdOpen() {
        deviceAccessLock.acquireUninterruptibly();
        try {
            currentCommsInterfaceBase.holdOpen();
        } finally {
            deviceAccessLock.release();
        }
    }

    @Override
    public void forceClose() {
        currentCommsInterfaceBase.forceClose();
    }

    @Override
    public void setForceCloseFlag() {
        currentCommsInterfaceBase.setForceCloseFlag();
    }

    @Override
    public void lockDevice() {
        deviceAccessLock.acquireUninterruptibly();
        try {
            currentCommsInterfaceBase.lockDevice();
        } finally {
            deviceAccessLock.release();
        }
    }

    @Override
    public void unlockDevice() {
        deviceAccessLock.acquireUninterruptibly();
        try {
            currentCommsInterfaceBase.unlockDevice();
        } finally {
            deviceAccessLock.release();
        }
    }

    @Override
    public void forceLockFlag(boolean value) {
        currentCommsInterfaceBase.forceLockFlag(value);
    }

    /**
     * Blocks without responding to interrupts until any running scan probe releases the permit.
     */
    @Override
    public void executeCommand(CmdStruct cmd) {
        deviceAccessLock.acquireUninterruptibly();
        try {
            currentCommsInterfaceBase.executeCommand(cmd);
        } finally {
            deviceAccessLock.release();
        }
    }

    public boolean isStreaming() {
        return isStreaming;
    }

    public void setStreaming(boolean streaming) {
        isStreaming = streaming;
    }

    @Override
    public void sendSyncAck() {
        currentCommsInterfaceBase.sendSyncAck();
    }
}
