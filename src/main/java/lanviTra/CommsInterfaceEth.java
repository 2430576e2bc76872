/*
 * Wraps an Ethernet device found by a locate pass as a comms interface, passing every open, close,
 * lock, read and command call straight to the EthIOBase transport attached with setEth_IO. The
 * interface's identity comes from the locate block's IP address and, once a transport is attached,
 * that transport's port. The serial number and product text come from the IDN info. Two interfaces
 * count as the same device when their interface type and IP address agree, and listNeDiff uses
 * that test to find devices present in one list but absent from another.
 */
package lanviTra;

import commandBase.CmdStruct;

import commsInterface.CommsInterfaceBase;
import commsInterface.CommsInterfaceType;
import commsInterface.IFCommsIO;

import java.util.ArrayList;
import java.util.List;

public class CommsInterfaceEth extends CommsInterfaceBase implements IFCommsIO {

	private final LocateDataBlock locateDataBlock;	// data from locate results
	private EthIOBase ethIO;
	public volatile boolean pendingResponseTimeout;
	
	public CommsInterfaceEth(CommsInterfaceType commsType, LocateDataBlock locateDataBlock, IDNInfo idnInfo, String appName) {
		super(commsType, locateDataBlock, idnInfo, appName);
		// Stored before setUniqueId, because getIpAddress reads this field through
		// getLocateDataBlock and would hit a null otherwise.
		this.locateDataBlock = locateDataBlock;
		setCommsSerialNo(idnInfo.getSerialNo());
		setProductStr(idnInfo.getProdString());
		
		setUniqueId(getIpAddress());
	}

	/**
	 * Must be called before any of the delegating methods below, which dereference ethIO and throw
	 * a NullPointerException while it is unset. The unique id becomes the IP address, a colon and
	 * the transport's port.
	 */
	public void setEth_IO(EthIOBase ethIO) {
		this.ethIO = ethIO;
		setUniqueId(getUniqueId() + ":" + ethIO.port);
		setPortNumber(Integer.toString(ethIO.getPort()));
	}

	@Override
	public boolean isOpen() {
		return ethIO.isOpen();
	}

	@Override
	public boolean open() {
		return ethIO.open();
	}

	@Override
	public boolean close() {
		return ethIO.close();
	}

	@Override
	public void holdOpen() {
		ethIO.holdOpen();
	}

	@Override
	public void forceClose() {
		ethIO.forceClose();
	}

	@Override
	public void setForceCloseFlag() {
		ethIO.setForceCloseFlag();
	}

	@Override
	public void lockDevice() {
		ethIO.lockDevice();
	}

	@Override
	public void unlockDevice() {
		ethIO.unlockDevice();
	}

	@Override
	public void forceLockFlag(boolean value) {
		ethIO.forceLockFlag(value);
	}

	@Override
	public byte[] readStream() {
		return ethIO.readStream();
	}

	@Override
	public void executeCommand(CmdStruct cmd) {
		ethIO.executeCommand(cmd);
	}

	@Override
	public void sendSyncAck() {
		ethIO.sendSyncAck();
	}

	private String getIpAddress(){
		return getLocateDataBlock().getIpAddr();
	}

	/**
	 * Compares type and IP only, so two transports of the same type on different ports of one host
	 * still match.
	 */
	public boolean matches(CommsInterfaceEth ciu) {
		boolean retVal = false;

		if (commsInterfaceType == ciu.commsInterfaceType 
				&& this.getIpAddress().equals(ciu.getIpAddress()))
			retVal = true;

		return retVal;
	}

	public static List <CommsInterfaceEth> listNeDiff (List <CommsInterfaceEth> list1, 
			List <CommsInterfaceEth> list2)	{
		// calculates the list of devices from list1 not in list2
		List <CommsInterfaceEth> diffList = new ArrayList <> ();

		// A null on either side gives an empty list rather than all of list1; otherwise every pair
		// is compared, so duplicates in list1 are each kept when unmatched.
		if (list1 == null || list2 == null) return diffList;

		for (CommsInterfaceEth l1Dev : list1)
		{
			boolean found = false;
			for (CommsInterfaceEth l2Dev : list2)
				if (l1Dev.matches(l2Dev))
				{
					found  = true;
					break;
				}

			if (!found)
				diffList.add(l1Dev);
		}

		return diffList;
	}

	public LocateDataBlock getLocateDataBlock() {
		return locateDataBlock;
	}

	public boolean matches(LocateDataBlock locateDataBlock2, CommsInterfaceType commsType) {
		
		return locateDataBlock.getIpAddr().equals(locateDataBlock2.getIpAddr()) && commsInterfaceType == commsType;
	}

	/**
	 * Returns false when no locate block was supplied.
	 */
	public boolean isManualIdentify() {
		
		boolean retVal = false;
		
		if ((locateDataBlock != null) ){ 
			retVal = locateDataBlock.isManualIdentify();
		} 
		return retVal;
	}
}
