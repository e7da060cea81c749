package unnamed;

import java.net.InetSocketAddress;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Test helper: a real ZooKeeper server in the test process on a free loopback port, its data in a
 * temporary folder, with the parents "/mq" and "/mqlock" created.
 */
public class ZkTestServer extends ExternalResource {

    private final TemporaryFolder folder = new TemporaryFolder();

    private ServerCnxnFactory factory;

    public String connectString;

    /** A client of the server, for reading what the project's classes left in it. */
    public ZooKeeper zk;

    @Override
    protected void before() throws Throwable {
        folder.create();
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        factory.startup(new ZooKeeperServer(folder.getRoot(), folder.getRoot(), 2000));
        connectString = "127.0.0.1:" + factory.getLocalPort();
        zk = new ZooKeeper(connectString, 5000, null);
        zk.create("/mq", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.create("/mqlock", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    @Override
    protected void after() {
        try {
            zk.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        factory.shutdown();
        folder.delete();
    }
}
