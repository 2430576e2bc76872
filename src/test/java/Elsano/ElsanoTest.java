/*
 * Checks that CommonInterfaceParameters refuses a read before initialize and refuses a second
 * initialize, and that QErrorMessages finds a message by its constant name.
 */
package Elsano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ElsanoTest {

    @Test
    void parametersAreReadOnlyOnceInitializedAndInitializeOnlyOnce() {
        // This read must throw, so the assertion holds only if nothing earlier in the same JVM has
        // initialized the parameters.
        assertThrows(IllegalStateException.class, CommonInterfaceParameters::getTcpTimeoutMillis);
        CommonInterfaceParameters.initialize(1500, 2500);
        assertEquals(1500, CommonInterfaceParameters.getCommandLockTimeoutMillis());
        assertEquals(2500, CommonInterfaceParameters.getTcpTimeoutMillis());
        assertThrows(IllegalStateException.class, () -> CommonInterfaceParameters.initialize(1, 1));
    }

    @Test
    void errorMessageIsFoundByItsName() {
        assertEquals("ERROR_TYPE_BAD_COMMAND", QErrorMessages.getByString("ERROR_TYPE_BAD_COMMAND"));
        // getErrorStringVal looks up the name it is given, not the constant it is called on.
        assertEquals("ERROR_TYPE_BUSY", QErrorMessages.ERROR_TYPE_NONE.getErrorStringVal("ERROR_TYPE_BUSY"));
        assertNull(QErrorMessages.getByString("NO_SUCH_ERROR"));
        // 0x11 is the code shown in the Bad Command failure line of the Ethernet tests.
        assertEquals((byte) 0x11, QErrorMessages.ERROR_TYPE_BAD_COMMAND.getErrorByteVal());
    }
}
