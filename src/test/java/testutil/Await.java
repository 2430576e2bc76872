package testutil;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

public class Await {

    /**
     * Waits up to 15 s for a condition that a scanner thread makes true.
     */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms against the wall clock. fail() throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for: " + what);
            }
            Thread.sleep(50);
        }
    }
}
