/*
 * Holds a fixture's name and first FPGA identifier and merges them into a shared details map under
 * fixture-specific keys, so they sit beside the unit's own IDN entries without clashing.
 */
package lanviTra;

import java.util.List;
import java.util.Map;

public class FixtureIdnInfo extends MapableData {
	
	private String name;
	private String fpga_1;
		
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFpga_1() {
		return fpga_1;
	}

	public void setFpga_1(String fpga_1) {
		this.fpga_1 = fpga_1;
	}
	
	public void mergeFixtureIdnInfo(Map<String, String> details, List<String> detailsConflicts){
		setDetailsValue("Fixture Name", getName(), details, detailsConflicts);
		setDetailsValue("Fixture FPGA 1", getFpga_1(), details, detailsConflicts);
	}

	@Override
	public String toString() {
		return "FixtureIdnInfo{" +
				"name='" + name + '\'' +
				", fpga_1='" + fpga_1 + '\'' +
				'}';
	}
}
