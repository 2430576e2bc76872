package lanviTra.sockets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* For cases where threads request access to shared sockets, a socket pool which allows specific locking of sockets is required.
* <p>
* Sockets stay open in the pool after being closed by the caller, and are pruned once idle for longer than the configured timeout.
*/
public class TimedLockingSocketPool {

    public static final int DEFAULT_IDLE_TIMEOUT_MS = 5000;

    /**
     * Address strings are compared literally, so a host name and its IP address give separate
     * entries.
     */
    public record SocketIdentifier(String address, int port) {
    }

    private static TimedLockingSocketPool INSTANCE = null;

    private static final Logger LOGGER = LoggerFactory.getLogger(TimedLockingSocketPool.class);

    private final ConcurrentMap<SocketIdentifier, LockingSocket> socketMap;
    private final ScheduledExecutorService executor;

    private final long idleTimeoutMs;

    /**
     * Construct a new TimedLockingSocketPool.
     *
     * @param idleTimeoutMs The duration in milliseconds to consider a socket idle.
     */
    public TimedLockingSocketPool(long idleTimeoutMs) {
        socketMap = new ConcurrentHashMap<>();
        this.idleTimeoutMs = idleTimeoutMs;

        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(this::pruneUnusedSockets, idleTimeoutMs, idleTimeoutMs, TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        // Pruning is stopped first so it cannot dispose of sockets while they are being closed
        // here.
        executor.shutdownNow();

        List<LockingSocket> socketsToClose = new ArrayList<>(socketMap.values());
        socketsToClose.forEach(socket -> closeSocket(socket, true));
        // Entries whose lock was not obtained within their SO timeout are removed here without
        // their connection being closed.
        socketMap.clear();
    }


    /**
     * The caller must close() the returned socket to give the lock back; the connection stays
     * pooled. timeoutMs is used as the connect timeout, the read timeout and the wait in
     * waitForDispose.
     */
    public Socket acquireSocket(String address, int port, int timeoutMs, int acquireTimeout) throws IOException, InterruptedException {
        LOGGER.debug("Acquiring socket to {}:{}", address, port);

        SocketIdentifier key = new SocketIdentifier(address, port);
        // compute is atomic per key, so concurrent callers for one endpoint share a single
        // connection. Connecting inside it holds up other updates for that key until connect
        // returns.
        LockingSocket socket = socketMap.compute(key, (k, existingSocket) -> {
            // If existing socket found and it's valid, use it.
            if (existingSocket != null && !existingSocket.isClosed() && existingSocket.isConnected()) {
                return existingSocket;
            }
            // Otherwise, create a new socket.
            try {
                var createdSocket = new LockingSocket();
                createdSocket.connect(new InetSocketAddress(address, port), timeoutMs);
                createdSocket.setReuseAddress(true);
                createdSocket.setSoTimeout(timeoutMs);
                return createdSocket;
            } catch (IOException e) {
                LOGGER.error("Error creating socket to {}:{}", address, port, e);
                // Returning null from compute leaves no entry for the key.
                return null;
            }
        });

        if (socket != null) {
            // The lock is taken outside compute, so waiting for a busy socket does not block the
            // map.
            boolean acquired = socket.acquireLock(acquireTimeout, TimeUnit.MILLISECONDS);
            if (!acquired) {
                // The socket stays pooled for its current holder.
                throw new IOException("Could not acquire lock on socket to "+address+":"+port);
            }
            return socket;
        } else {
            throw new IOException("Could not acquire socket to "+address+":"+port);
        }
    }

    public boolean hasMatchingOpenSocket(String address, int port) {
        SocketIdentifier key = new SocketIdentifier(address, port);
        return socketMap.entrySet().stream()
                .filter(entry -> entry.getKey().equals(key))
                .map(Map.Entry::getValue)
                .anyMatch(socket -> !socket.isClosed() && socket.isConnected());
    }

    public List<SocketIdentifier> getOpenSocketIdentifiers() {
        return socketMap.entrySet().stream()
                .filter(entry -> !entry.getValue().isClosed() && entry.getValue().isConnected())
                .map(Map.Entry::getKey)
                .toList();
    }

    /**
     * Collected into a list first, because closeSocket removes entries from the map.
     */
    public void forceCloseMatchingSockets(String address, int port) {
        LOGGER.debug("Closing sockets to {}:{}", address, port);

        SocketIdentifier key = new SocketIdentifier(address, port);
        socketMap.entrySet().stream()
                .filter(entry -> entry.getKey().equals(key))
                .map(Map.Entry::getValue)
                .toList()
                .forEach(socket -> closeSocket(socket, true));
    }

    /**
     * A socket held by a caller is skipped. dispose then re-enters the lock this thread already
     * holds.
     */
    private void pruneUnusedSockets() {
        LOGGER.debug("Pruning unused sockets");

        List<LockingSocket> socketsToTest = new ArrayList<>(socketMap.values());
        socketsToTest.forEach(socket -> { // We have a special lock on the socket, since the socket may be removed from the active pool.
            if (socket.acquireLockNow()) { // Only prune the socket if we can get a lock on it.
                try {
                    if (System.currentTimeMillis() - socket.getLastUsedTimestamp() > idleTimeoutMs) {
                        LOGGER.debug("Pruning socket: {}", socket);
                        closeSocket(socket, false);
                    }
                } finally {
                    socket.releaseLock();
                }
            }
        });
    }

    /**
     * Already closed sockets are just dropped from the map. Open ones are removed only once
     * actually disposed of.
     */
    private void closeSocket(LockingSocket socket, boolean waitForClose) {
        if (!socket.isClosed()) {
            try {
                boolean disposed;
                if (waitForClose) {
                    // Wait for the socket to be disposed of, used when the socket is being shut down.
                    disposed = socket.waitForDispose();
                }
                else {
                    disposed = socket.dispose(); // If we are able to get the socket lock, dispose of the socket right away.
                }
                if (disposed) {
                    socketMap.values().remove(socket);
                }
            } catch (IOException e) {
                LOGGER.error("Error closing socket", e);
            }
        }
        else {
            socketMap.values().remove(socket);
        }
    }

    /**
     * Synchronized so concurrent first calls create just one pool, using the 5000 ms default.
     */
    public static synchronized TimedLockingSocketPool getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TimedLockingSocketPool(DEFAULT_IDLE_TIMEOUT_MS);
        }

        return INSTANCE;
    }
}
