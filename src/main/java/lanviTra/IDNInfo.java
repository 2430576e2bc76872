/*
 * Holds the identification fields of a unit, filled either by parsing the lines of an IDN response
 * or through setters, and copies them into a shared details map. Each recognised key in the
 * response maps to one field. mergeIdnInfo writes the fields back under those same keys, so a
 * parsed response and its merged map use one vocabulary. postSetup is a separate step for the
 * caller to run after the fields are set; neither constructor calls it.
 */
package lanviTra;

import java.util.List;
import java.util.Map;

public class IDNInfo extends MapableData {

	private String family;
	private String name;
	private String partNo;
	private String fw;
	private String prodString;
	private String alias;
	
	private String enclosurePosition;
	private String enclosureSerialNo;
	private String serialNo;
	
	private String fpga_1;
	private String fpga_2;
	private String fpga_3;
	private String fpga_4;
	private String bootLoader;	
	
	private String bootloaderMode;

	public IDNInfo(){
		
	}
	
	public IDNInfo(List<String> idnStrings){
		
		parseIDNResponse(idnStrings);
	}

	/**
	 * Throws NumberFormatException when the text is not a decimal integer; it reads no field of
	 * this object.
	 */
	public int getPortAsInt(String portStr){
		
		return Integer.parseInt(portStr);
	}
	
	public String getFamily() {
		return family;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPartNo() {
		return partNo;
	}

	public void setPartNo(String partNo) {
		this.partNo = partNo;
	}

	public String getFw() {
		return fw;
	}

	public void setFw(String fw) {
		this.fw = fw;
	}

	public String getProdString() {
		return prodString;
	}

	public void setProdString(String prodString) {
		this.prodString = prodString;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getEnclosurePosition() {
		return enclosurePosition;
	}

	public void setEnclosurePosition(String enclosurePosition) {
		this.enclosurePosition = enclosurePosition;
	}

	public String getEnclosureSerialNo() {
		
		return enclosureSerialNo;
		
	}

	public void setEnclosureSerialNo(String enclosureSerialNo) {
		
		this.enclosureSerialNo = enclosureSerialNo;
	
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getFpga_1() {
		return fpga_1;
	}

	public void setFpga_1(String fpga) {
		this.fpga_1 = fpga;
	}
	public String getFpga_2() {
		return fpga_2;
	}

	public void setFpga_2(String fpga_2) {
		this.fpga_2 = fpga_2;
	}

	public String getFpga_3() {
		return fpga_3;
	}

	public void setFpga_3(String fpga_3) {
		this.fpga_3 = fpga_3;
	}

	public String getFpga_4() {
		return fpga_4;
	}

	public void setFpga_4(String fpga_4) {
		this.fpga_4 = fpga_4;
	}

	public String getBootLoader() {
		return bootLoader;
	}

	public void setBootLoader(String bootLoader) {
		this.bootLoader = bootLoader;
	}
	
	/**
	 * Stores "Yes" or null rather than a boolean so the value can go straight into the
	 * string-valued details map. A null makes mergeIdnInfo leave the "[Bootloader]" key out,
	 * because setDetailsValue ignores null values.
	 */
	public void setBootloaderMode(boolean value) {
		if(value){
			bootloaderMode = "Yes";
		}
		else{
			bootloaderMode = null;
		}
	}

	public String getBootloaderMode() {
		return bootloaderMode;
	}

	
	public void postSetup(){
		
		// When the enclosure serial contains "1995", the position is appended after a hyphen, so
		// serial S with position 3 becomes "S-3".
		if(getEnclosureSerialNo() != null && getEnclosureSerialNo().contains("1995")) {
			setEnclosureSerialNo(getEnclosureSerialNo() +"-"+getEnclosurePosition());
		}
	}
	
	public void parseIDNResponse(List<String> idnStrings){

		boolean canDecode = false;
		String value;
		int keyIdx = 0;
		int valueIdx = 0;
		
		for(String line : idnStrings){
			
			// Only the last two colon-separated parts count: "FW: 1.2" gives key "FW" and value
			// "1.2", while "A:B:C" gives key "B" and value "C". String.split drops trailing empty
			// parts, so "Name:" or an empty line leaves one part and is not decoded.
			String [] parts = line.split(":");
			
			keyIdx = parts.length - 2;
			valueIdx  = parts.length - 1;
			
			canDecode = (keyIdx >= 0);
			
			if(canDecode){
				
				value = parts[valueIdx].trim();
				
				// Unrecognised keys are ignored, and a key seen again overwrites the earlier
				// value.
				switch(parts[keyIdx].trim()){

					case "Family":
						setFamily(value);
						break;
					case "Name":
						setName(value);
						break;
					case "Part#":
						setPartNo(value);
						break;
					// Processor also sets the firmware field, so a later FW line replaces that
					// value, while an earlier FW line is overwritten by it.
					case "Processor":
						setProdString(value);
						setFw(value);
						break;
					case "FW":
						setFw(value);
						break;
					case "Bootloader":
						setBootLoader(value);
						break;
					case "FPGA 1":
						setFpga_1(value);
						break;
					case "FPGA 2":
						setFpga_2(value);
						break;
					case "FPGA 3":
						setFpga_3(value);
						break;
					case "FPGA 4":
						setFpga_4(value);
						break;
					case "Serial#":
						setSerialNo(value);
						break;
					case "Enclosure#":
						setEnclosureSerialNo(value);
						break;
					case "Position#":
						setEnclosurePosition(value);
						break;
					case "Alias":
						setAlias(value);
						break;
				}
			}

			// a bare "[Bootloader]" line has no key/value separator
			if(parts.length == 1 && line.equals("[Bootloader]")) {
				setBootloaderMode(true);
			}
		}
	}
	
	/**
	 * A key that already holds a different value keeps it, and the clash is recorded as
	 * "key:value" in detailsConflicts; null fields are skipped.
	 */
	public void mergeIdnInfo(Map<String, String> details, List<String> detailsConflicts){
		setDetailsValue("Family", getFamily(), details, detailsConflicts);
		setDetailsValue("Name", getName(), details, detailsConflicts);
		setDetailsValue("Part#", getPartNo(), details, detailsConflicts);
		setDetailsValue("Processor", getProdString(), details, detailsConflicts);
		setDetailsValue("FW", getFw(), details, detailsConflicts);
		setDetailsValue("Bootloader", getBootLoader(), details, detailsConflicts);
		setDetailsValue("FPGA 1", getFpga_1(), details, detailsConflicts);
		setDetailsValue("FPGA 2", getFpga_2(), details, detailsConflicts);
		setDetailsValue("FPGA 3", getFpga_3(), details, detailsConflicts);
		setDetailsValue("FPGA 4", getFpga_4(), details, detailsConflicts);
		setDetailsValue("Serial#", getSerialNo(), details, detailsConflicts);
		setDetailsValue("Enclosure#", getEnclosureSerialNo(), details, detailsConflicts);
		setDetailsValue("Position#", getEnclosurePosition(), details, detailsConflicts);
		setDetailsValue("Alias", getAlias(), details, detailsConflicts);
		setDetailsValue("[Bootloader]", getBootloaderMode(), details, detailsConflicts);
	}
}
