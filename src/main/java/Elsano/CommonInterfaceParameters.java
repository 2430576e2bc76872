/*
 * Holds two process-wide timeout settings in milliseconds: a command lock timeout and a TCP
 * timeout. initialize must be called exactly once before either getter is read. A second
 * initialize throws IllegalStateException, and so does a read made before initialize.
 */
package Elsano;

public class CommonInterfaceParameters {
    private static CommonInterfaceParameters INSTANCE;

    private final int commandLockTimeoutMillis;
    private final int tcpTimeoutMillis;

    /**
     * Private, so initialize is the only way to create the single stored instance.
     */
    private CommonInterfaceParameters(int commandLockTimeoutMillis, int tcpTimeoutMillis) {
        this.commandLockTimeoutMillis = commandLockTimeoutMillis;
        this.tcpTimeoutMillis = tcpTimeoutMillis;
    }

    /**
     * Neither value is range-checked, so zero or negative timeouts are stored as given.
     */
    public static void initialize(int commandLockTimeoutMillis, int tcpTimeoutMillis) {
        if (INSTANCE == null) {
            INSTANCE = new CommonInterfaceParameters(commandLockTimeoutMillis,tcpTimeoutMillis);
        } else {
            throw new IllegalStateException("CommonInterfaceParameters instance has already been initialized. It can only be initialized once.");
        }
    }

    /**
     * Throws rather than returning zero, so a caller that forgets to initialize fails at its first
     * read.
     */
    public static int getCommandLockTimeoutMillis() {
        if (INSTANCE == null) {
            throw new IllegalStateException("CommonInterfaceParameters instance has not been initialized. Please initialize it before accessing parameters.");
        }

        return INSTANCE.commandLockTimeoutMillis;
    }

    public static int getTcpTimeoutMillis() {
        if (INSTANCE == null) {
            throw new IllegalStateException("CommonInterfaceParameters instance has not been initialized. Please initialize it before accessing parameters.");
        }

        return INSTANCE.tcpTimeoutMillis;
    }

}
