/*
 * Checks that LegacyIdentity finds a legacy device by its part, firmware or CPLD number, and
 * returns null for an empty or unknown number.
 */
package jalneLin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LegacyIdentityTest {

    @Test
    void deviceIsFoundByPartFirmwareOrCpldNumberWithoutItsVersion() {
        // A part number with a revision suffix still finds the device name.
        assertEquals("3.5\" SATA Drive Control Module", LegacyIdentity.IdentifyFromDevicePartNumber("QTL1151-03").DeviceName);
        // A firmware number leads to a different part number.
        assertEquals("QTL1059", LegacyIdentity.IdentifyFromDeviceFwNumber("QTL1065-02").PartNumber);
        assertEquals("QTL1011", LegacyIdentity.IdentifyFromDeviceCpldNumber("QTL1017").PartNumber);
        // Both an empty number and an unknown part give null.
        assertNull(LegacyIdentity.IdentifyFromDeviceFwNumber(""));
        assertNull(LegacyIdentity.IdentifyFromDevicePartNumber("QTL9999"));
    }
}
