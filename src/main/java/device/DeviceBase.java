package device;

import commsInterface.CommsInterfaceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceBase {
    // This is the base class for a device.  Serves as a container for one or more comms interfaces for a device, and makes it
    // possible for the host to be able to identify a single device, even if it has more than one comms interface open
    protected Map<String, String> details = new HashMap<>();
    protected List<String> detailsConflicts = new ArrayList<>();
    /**
     * CopyOnWriteArrayList lets the lookups and getters iterate over a snapshot while another
     * thread adds or removes an interface.
     */
    private List<CommsInterfaceBase> commsInterfaces = new CopyOnWriteArrayList<>();

    public DeviceBase(CommsInterfaceBase commsInterface) {
        addCommsInterface(commsInterface);
    }

    // Does the device have an interface of this type?
    private int findCommsInterfaceIndex(CommsInterfaceBase commsDescriptor) {
        int retVal = -1;
        int idx = 0;

        for (CommsInterfaceBase cd : getCommsInterfaces()) {
            if (cd.getCommsInterfaceType() == commsDescriptor.getCommsInterfaceType()) {
                retVal = idx;
                break;
            }
            idx++;
        }
        return retVal;
    }

    // Tries to add a comms interface to this device - if this device already has an interface of this type, returns false
    public synchronized boolean addCommsInterface(CommsInterfaceBase commsDescriptor) {
        // A device holds at most one interface per type. A second one of the same type is
        // rejected: it is not flagged as assigned and its details are not merged.
        if (findCommsInterfaceIndex(commsDescriptor) == -1) {
            synchronized (getCommsInterfaces()) {
                getCommsInterfaces().add(commsDescriptor);
                commsDescriptor.setAssignedToDevice(true);
                // Hands this device's shared details map and conflict list to the interface once
                // it joins the device.
                mergeData(commsDescriptor);
            }
            return true;
        }
        return false;
    }

    public void removeCommsInterface(CommsInterfaceBase commsDescriptor) {
        // The lookup is by type, but the list removal is by the given object.
        int idx = findCommsInterfaceIndex(commsDescriptor);
        if (idx != -1) {
            synchronized (getCommsInterfaces()) {
                getCommsInterfaces().remove(commsDescriptor);
                commsDescriptor.setAssignedToDevice(false);
            }
        }
    }

    private void mergeData(CommsInterfaceBase commsDescriptor) {
        commsDescriptor.mergeDetails(details, detailsConflicts);
    }

    public String getUserSerialNumber() {
        // Taken from the first interface in the list. Returns null when there is none.
        if (getCommsInterfaces().size() == 0){
            return null;
        } else {
            return getCommsInterfaces().get(0).getUserSerialNumber();
        }
    }

    public String getCommsSerialNo() {
        if (getCommsInterfaces().size() == 0){
            return null;
        } else {
            return getCommsInterfaces().get(0).getCommsSerialNo();
        }
    }

    public int getInterfaceCount() {
        // Returns the number of comms interfaces on this device
        return getCommsInterfaces().size();
    }

    public CommsInterfaceBase getInterface(int i) {
        // An out-of-range index returns null rather than throwing.
        if (i >= 0 && i < getCommsInterfaces().size()) {
            return getCommsInterfaces().get(i);
        }
        return null;
    }

    public List<CommsInterfaceBase> getCommsInterfaces() {
        return commsInterfaces;
    }

    /**
     * Replaces the list outright. The synchronized blocks lock on whichever list is current at the
     * time.
     */
    public void setCommsInterfaces(List<CommsInterfaceBase> commsInterfaces) {
        this.commsInterfaces = commsInterfaces;
    }

    /**
     * Returns the first open interface in list order, or null if none is open.
     */
    public CommsInterfaceBase getOpenInterface() {
        CommsInterfaceBase retVal = null;

        synchronized (getCommsInterfaces()) {
            for (CommsInterfaceBase ci : getCommsInterfaces()) {
                if (ci.isOpen()) {
                    retVal = ci;
                    break;
                }
            }
        }
        return retVal;
    }
}
