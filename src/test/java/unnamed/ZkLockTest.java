/*
 * Exercises the ZooKeeper lock with two clients on the same "mqlock"/"gate" path. A blocking lock
 * waits until the holder unlocks, and tryLock reports false while the lock is held. Calling lock
 * twice on one instance without unlocking fails with a fixed message. An interrupted waiter
 * removes its own node.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

public class ZkLockTest {

    @Rule
    public ZkTestServer server = new ZkTestServer();

    @Test
    public void secondClientWaitsUntilTheHolderUnlocks() throws Exception {
        ZkLock first = new ZkLock("mqlock", "gate", server.connectString);
        ZkLock second = new ZkLock("mqlock", "gate", server.connectString);
        first.lock();
        CountDownLatch acquired = new CountDownLatch(1);
        new Thread(() -> {
            second.lock();
            acquired.countDown();
        }).start();
        // After 500 ms the latch has not counted down, which shows that the second client is still
        // blocked while the first holds the lock.
        assertFalse(acquired.await(500, TimeUnit.MILLISECONDS));
        first.unlock();
        assertTrue(acquired.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void tryLockIsFalseWhileAnotherClientHoldsTheLock() throws Exception {
        ZkLock first = new ZkLock("mqlock", "gate", server.connectString);
        ZkLock second = new ZkLock("mqlock", "gate", server.connectString);
        first.lock();
        assertFalse(second.tryLock());
        first.unlock();
        assertTrue(second.tryLock());
    }

    /**
     * The timeout bounds the test in case the second lock() blocks instead of throwing.
     */
    @Test(timeout = 10000)
    public void lockingTwiceWithoutUnlockThrows() throws Exception {
        ZkLock lock = new ZkLock("mqlock", "gate", server.connectString);
        lock.lock();
        Exception e = assertThrows(Exception.class, lock::lock);
        assertEquals("the lock has been used without been unlocked", e.getMessage());
    }

    @Test(timeout = 10000)
    public void anInterruptedWaiterLeavesNoLockNodeBehind() throws Exception {
        ZkLock first = new ZkLock("mqlock", "gate", server.connectString);
        ZkLock second = new ZkLock("mqlock", "gate", server.connectString);
        first.lock();
        Thread waiter = new Thread(second::lock);
        waiter.start();
        // Waits until the waiter's child node sits beside the holder's, so the interrupt lands
        // while the waiter is queued.
        while (server.zk.getChildren("/mqlock/gate", false).size() < 2) {
            Thread.sleep(10);
        }
        waiter.interrupt();
        waiter.join();
        first.unlock();
        // Once the holder unlocks, an empty /mqlock/gate proves that the interrupted waiter also
        // deleted its node.
        assertTrue(server.zk.getChildren("/mqlock/gate", false).isEmpty());
    }
}
