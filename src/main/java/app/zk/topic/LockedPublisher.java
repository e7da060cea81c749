/*
 * Publishes messages as persistent sequential child nodes named sub under /mq/<topic>. Each write
 * holds a ZkLock on the same topic, so a drainer never sees a batch half written.
 */
package app.zk.topic;

import java.io.IOException;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import unnamed.ZkLock;

/**
 * 基于分布式锁实现的发布者，使用分布式锁来保证多个
 * 发布者间的线程安全
 */
public final class LockedPublisher {


	private ZkLock lock;

	private String topic;

	private String root = "mq";

	private ZooKeeper zk;

	public LockedPublisher(String topic, String zkConfig) throws IOException, KeeperException, InterruptedException {
		this.topic = topic;
		zk = new ZooKeeper(zkConfig, 5000, null);
		Stat stat = zk.exists("/" + root + "/" + topic, null);
		if(stat == null) {
			zk.create("/" + root + "/" + topic, "".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		}
		this.lock = new ZkLock(root + "lock",topic,zkConfig);
	}

	public final void publish(String message) throws KeeperException, InterruptedException {
		// Spins without pause until no client holds or waits for the lock, then queues for it.
		// tryLock only checks and does not take the lock.
		while(!this.lock.tryLock()){

		}
		this.lock.lock();
		try {
			zk.create("/" + root + "/" + topic + "/sub", message.getBytes(),ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
		} finally {
			this.lock.unlock();
		}
	}

	public void publishAll(List<String> list) throws KeeperException, InterruptedException {
		while(!this.lock.tryLock()){

		}
		this.lock.lock();
		try {
			// Every message in the list is created within the same lock hold. An empty list just
			// takes the lock and frees it.
			for (int i = 0; i < list.size(); i++) {
				zk.create("/" + root + "/" + topic + "/sub", list.get(i).getBytes(),ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
			}
		} finally {
			//发布消息等于是一次写操作
			this.lock.unlock();
		}

	}
}
