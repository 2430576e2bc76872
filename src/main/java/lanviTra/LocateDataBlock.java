/*
 * Carries what a locate reply tells about one networked device: MAC details, host name, IP address
 * and the ports of the REST, TCP and Telnet services, plus a flag for devices whose address was
 * typed in by hand. setPort files a port under the field for the given interface type.
 * mergeLocateInfo copies the non-null values into a shared details map and records conflicts the
 * way MapableData does.
 */
package lanviTra;

import commsInterface.CommsInterfaceType;

import java.util.List;
import java.util.Map;

public class LocateDataBlock extends MapableData {
	
	/**
	 * These text defaults are non-null, so mergeLocateInfo writes them into the details map even
	 * when nothing has replaced them.
	 */
	private String macAddress = "MAC-Address - ";
	private String macType = "MAC-Type - ";
	private String hostName = "Hostname - ";
	private String ipAddr = "IP Addresses";
	
	/**
	 * These port strings stay null until set; while a port string is null, its has...Port check
	 * returns false and mergeLocateInfo skips it.
	 */
	private String tcpPortStr; //TCP Port
	private String restPortStr; //Rest Port
	private String telnetPortStr; //Telnet Port
	
	String multicastAddr = "Multicast Listeners"; //Multicast Listeners
	String defaultRouter = "Deafult Router"; //Default Router
	String defaultGateway = "Deafult Gateway"; //default Gateway
	String harmonyNodeName = "Harmony";
	public boolean packetError = false;
	public long prevTimeToLocate;
	
	// If manual identity is true, the device IP was manually entered. 
	// For this reason, it is possible that the device will not respond correctly to a locate request.
	private boolean manualIdentify = false;
		
	String getMacAddress() {
		return macAddress;
	}

	void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	String getMacType() {
		return macType;
	}

	void setMacType(String macType) {
		this.macType = macType;
	}

	String getHostName() {
		return hostName;
	}

	void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	/**
	 * Trims surrounding whitespace so the IP comparisons in CommsInterfaceEth.matches are not
	 * upset by padding; a null argument throws NullPointerException.
	 */
	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr.trim();
	}

	/**
	 * Only presence is checked, not whether the text is a valid port number.
	 */
	private boolean hasPort(String portStr) {
		return portStr != null;
	}

	public boolean hasTCPPort(){
		
		return hasPort(getTcpPortStr());
	}
	
	public boolean hasRestPort(){
		
		return hasPort(getRestPortStr());
	}
	
	public boolean hasTelnetPort(){
		
		return hasPort(getTelnetPortStr());
	}
	
	public String getTcpPortStr() {
		return tcpPortStr;
	}

	public void setTcpPortStr(String tcpPortStr) {
		this.tcpPortStr = tcpPortStr;
	}

	public String getRestPortStr() {
		return restPortStr;
	}

	public void setRestPortStr(String restPortStr) {
		this.restPortStr = restPortStr;
	}

	public String getTelnetPortStr() {
		return telnetPortStr;
	}

	public void setTelnetPortStr(String telnetPortStr) {
		this.telnetPortStr = telnetPortStr;
	}

	public void mergeLocateInfo(Map<String, String> details, List<String> detailsConflicts){
		setDetailsValue("MACAddress", getMacAddress(), details, detailsConflicts);
		setDetailsValue("MACType", getMacType(), details, detailsConflicts);
		setDetailsValue("HostName", getHostName(), details, detailsConflicts);
		setDetailsValue("IPAddress", getIpAddr(), details, detailsConflicts);
		setDetailsValue("TCPPort", getTcpPortStr(), details, detailsConflicts);
		setDetailsValue("RestPort", getRestPortStr(), details, detailsConflicts);
		setDetailsValue("TelnetPort", getTelnetPortStr(), details, detailsConflicts);
	}

	/**
	 * Stores the port as decimal text, so 80 becomes "80"; interface types other than REST, TCP
	 * and Telnet leave every field unchanged.
	 */
	public void setPort(CommsInterfaceType commsType, int port) {
		
		String portStr = Integer.toString(port);
		
		switch(commsType){
			case ETHREST: setRestPortStr(portStr); break;
			case ETHTCP: setTcpPortStr(portStr); break;
			case ETHTELNET: setTelnetPortStr(portStr); break;
			default: break;
		}
	}

	public boolean isManualIdentify() {
		return manualIdentify;
	}

	public void setManualIdentify(boolean manualIdentify) {
		this.manualIdentify = manualIdentify;
	}
}
