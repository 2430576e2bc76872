/*
 * Checks that ScanErrors keeps each message once per device, drops a device's whole list on
 * clearDeviceErrors, and reports the rest as JSON keyed by device.
 */
package Scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScanErrorsTest {

    @Test
    void errorsAreKeptOncePerDeviceAndReportedAsJson() {
        ScanErrors errors = ScanErrors.INSTANCE;
        // INSTANCE is shared with every other test in the JVM, so it is emptied first.
        errors.clearAll();
        errors.addError("QTL1-01-001", "comms error");
        errors.addError("QTL1-01-001", "comms error");
        errors.addError("QTL1-01-001", "invalid response");
        errors.addError("QTL2-01-001", "timeout");
        errors.clearDeviceErrors("QTL2-01-001");

        // Parsed back into a map so that the comparison does not depend on the JSON text layout.
        Map<String, List<String>> json = new Gson().fromJson(errors.getJson(), new TypeToken<Map<String, List<String>>>() {}.getType());
        assertEquals(Map.of("QTL1-01-001", List.of("comms error", "invalid response")), json);
    }
}
