/*
 * Exercises the socket pool and its locking socket against a loopback server on a free port. A
 * socket closed by its user is expected back from the next acquire for the same host and port, and
 * it stays open in the pool until force-closed. A second test checks that a lock taken by one
 * thread survives a close from another thread.
 */
package lanviTra.sockets;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class TimedLockingSocketPoolTest {

    @Test
    void socketIsReusedUntilForceClosed() throws Exception {
        TimedLockingSocketPool pool = new TimedLockingSocketPool(60000);
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            int port = server.getLocalPort();
            Socket first = pool.acquireSocket("127.0.0.1", port, 1000, 1000);
            // The test expects this close to hand the socket back to the pool, as the next two
            // asserts show.
            first.close();
            Socket second = pool.acquireSocket("127.0.0.1", port, 1000, 1000);
            assertSame(first, second);
            second.close();
            assertTrue(pool.hasMatchingOpenSocket("127.0.0.1", port));

            pool.forceCloseMatchingSockets("127.0.0.1", port);
            assertTrue(first.isClosed());
            assertFalse(pool.hasMatchingOpenSocket("127.0.0.1", port));
        }
        // With the server closed, nothing is expected to listen on loopback port 1, so this
        // acquire must fail with an IOException.
        assertThrows(IOException.class, () -> pool.acquireSocket("127.0.0.1", 1, 500, 500));
        pool.shutdown();
    }

    @Test
    void closeByAThreadThatDoesNotHoldTheLockLeavesItHeld() throws Exception {
        LockingSocket socket = new LockingSocket();
        Thread holder = new Thread(socket::acquireLockNow);
        holder.start();
        holder.join();
        socket.close();
        // The holder thread has ended, yet its lock is expected to stay taken after the close.
        assertFalse(socket.acquireLockNow());
    }
}
