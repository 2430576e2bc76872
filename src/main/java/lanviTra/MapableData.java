package lanviTra;

import java.util.List;
import java.util.Map;

public class MapableData {

	/**
	 * The first non-null value for a key wins. A later differing value stays out of details and is
	 * added to detailsConflicts as "key:value".
	 */
	protected void setDetailsValue(String key, String value, Map<String, String> details, List<String> detailsConflicts) {

		if(key != null && value != null) {

			if (details.containsKey(key)) {
				//Key exists...
				if (details.get(key).equals(value)) {
					//No Conflict
				} else {
					//Conflict Occurred...
					detailsConflicts.add(key + ":" + value);
				}
			} else {
				//Key doesn't exist. Add It
				details.put(key, value);
			}

		}
	}

}
