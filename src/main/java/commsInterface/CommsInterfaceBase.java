package commsInterface;

import lanviTra.FixtureIdnInfo;
import lanviTra.IDNInfo;
import lanviTra.LocateDataBlock;

import java.util.List;
import java.util.Map;

/**
 * Base of every comms interface (USB, Ethernet, serial): what the device list needs to know of it,
 * whatever carries its commands.
 */
public abstract class CommsInterfaceBase implements IFCommsIO {

    /**
     * What an interface of a given type can do.
     */
    public static class Features {
        public boolean canStream;
    }

    protected final CommsInterfaceType commsInterfaceType;
    protected final String appName;
    public volatile boolean isValid = false;
    public volatile boolean isInUse = false;

    private final LocateDataBlock locateDataBlock;
    private final IDNInfo idnInfo;
    private FixtureIdnInfo fixtureIdnInfo;
    private final Features myFeatures = new Features();
    private volatile boolean assignedToDevice = false;
    private String commsSerialNo;
    private String productStr = "";
    private String portNumber;
    private String uniqueId;

    public CommsInterfaceBase(CommsInterfaceType commsInterfaceType, String appName) {
        this(commsInterfaceType, null, null, appName);
    }

    public CommsInterfaceBase(CommsInterfaceType commsInterfaceType, LocateDataBlock locateDataBlock, IDNInfo idnInfo, String appName) {
        this.commsInterfaceType = commsInterfaceType;
        this.locateDataBlock = locateDataBlock;
        this.idnInfo = idnInfo;
        this.appName = appName;
        // USB and Ethernet TCP are the interfaces whose IO reads a data stream
        myFeatures.canStream = commsInterfaceType == CommsInterfaceType.USB || commsInterfaceType == CommsInterfaceType.ETHTCP;
    }

    public CommsInterfaceType getCommsInterfaceType() {
        return commsInterfaceType;
    }

    public boolean isAssignedToDevice() {
        return assignedToDevice;
    }

    public void setAssignedToDevice(boolean assignedToDevice) {
        this.assignedToDevice = assignedToDevice;
    }

    public String getCommsSerialNo() {
        return commsSerialNo;
    }

    public void setCommsSerialNo(String commsSerialNo) {
        this.commsSerialNo = commsSerialNo;
    }

    public String getUserSerialNumber() {
        return commsSerialNo;
    }

    public String getProductStr() {
        return productStr;
    }

    public void setProductStr(String productStr) {
        this.productStr = productStr;
    }

    public String getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getCommsInterfaceAddress() {
        return uniqueId;
    }

    public void setFixtureIdnInfo(FixtureIdnInfo fixtureIdnInfo) {
        this.fixtureIdnInfo = fixtureIdnInfo;
    }

    public Features getMyFeatures() {
        return myFeatures;
    }

    /**
     * Merges what this interface knows of its device into the device's details.
     *
     * @param details          the device's details, by key
     * @param detailsConflicts gets "key:value" for each value that differs from one already held
     */
    public void mergeDetails(Map<String, String> details, List<String> detailsConflicts) {
        if (locateDataBlock != null) {
            locateDataBlock.mergeLocateInfo(details, detailsConflicts);
        }
        if (idnInfo != null) {
            idnInfo.mergeIdnInfo(details, detailsConflicts);
        }
        if (fixtureIdnInfo != null) {
            fixtureIdnInfo.mergeFixtureIdnInfo(details, detailsConflicts);
        }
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
}
