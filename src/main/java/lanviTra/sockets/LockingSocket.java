/*
 * A Socket that pairs its connection with a reentrant lock, which callers take with acquireLockNow
 * or acquireLock. close() only stamps the time and releases the lock, and leaves the connection
 * open. The connection is actually closed through dispose or waitForDispose, each of which must
 * obtain the lock first.
 */
package lanviTra.sockets;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A Socket which implements a lock, to avoid multiple threads accessing the same socket at the same time.
 */
public class LockingSocket extends Socket {

    private static final Logger LOGGER = LoggerFactory.getLogger(LockingSocket.class);

    /**
     * Holds -1 until close() first runs; it is volatile so that a reader on another thread sees
     * the latest write.
     */
    private volatile long lastUsedTimestamp;

    private final ReentrantLock lock;
    public LockingSocket() {
        super();
        lastUsedTimestamp = -1;
        lock = new ReentrantLock();
    }

    public boolean acquireLockNow() {
        LOGGER.trace("Attempting to acquire lock on socket: {}", this);
        return lock.tryLock();
    }

    public boolean acquireLock(long timeout, TimeUnit timeUnit) throws InterruptedException {
        LOGGER.trace("Attempting to acquire lock on socket: {}", this);
        return lock.tryLock(timeout, timeUnit);
    }

    @Override
    public void close() throws IOException {
        LOGGER.trace("Returning lock to the pool: {}", this);
        lastUsedTimestamp = System.currentTimeMillis();
        releaseLock();
    }

    /**
     * Returns false without closing when another thread holds the lock; because the lock is
     * reentrant, the thread that holds it can still dispose.
     */
    public boolean dispose() throws IOException {
        LOGGER.trace("Disposing of socket (permanently closing): {}", this);
        if (lock.tryLock()) {
            try {
                super.close();
            }
            finally {
                releaseLock();
            }
            return true;
        }
        return false;
    }

    public boolean waitForDispose() throws IOException {
        LOGGER.trace("Disposing of socket (permanently closing) with wait: {}", this);
        boolean locked = false;
        try {
            // With an SO timeout of 0, tryLock does not wait at all, so this behaves like dispose.
            locked = lock.tryLock(getSoTimeout(), TimeUnit.MILLISECONDS);
            if (!locked) {
                return false;
            }
            try {
                super.close();
            }
            finally {
                releaseLock();
            }
            return true;
        }
        catch (InterruptedException e) {
            LOGGER.error("Interrupted while waiting to dispose of socket: {}", this, e);
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public long getLastUsedTimestamp() {
        return lastUsedTimestamp;
    }

    /**
     * Unlocks one hold level, and only for the thread that owns the lock; on any other thread it
     * does nothing, so close() on a socket locked elsewhere only updates the timestamp.
     */
    public void releaseLock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

}
