/*
 * Writes messages to a topic as persistent sequential nodes named sub under /mq/<topic>. It takes
 * the topic's ZkLock around each push or batch, so writes never interleave with drains.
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
public class TopicPublisher {

	//分布式锁
	ZkLock lock;

	//topic名称
	String topic;

	//mq节点名称
	String root = "mq";

	//session链接
	ZooKeeper zk;

	/**
	 * "/mq" and "/mqlock" must already exist.
	 */
	public TopicPublisher(String topic, String zkConfig) throws IOException, KeeperException, InterruptedException {
		this.topic = topic;
		zk = new ZooKeeper(zkConfig, 5000, null);
		Stat stat = zk.exists("/" + root + "/" + topic, null);
		if(stat == null) {
			zk.create("/" + root + "/" + topic, "".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		}
		this.lock = new ZkLock(root + "lock",topic,zkConfig);
	}

	public void push(String data) throws KeeperException, InterruptedException {
		// tryLock only reports whether the lock node has no children, and this loop busy-waits on
		// it. lock then queues and sleeps in 100 ms steps until this client's node sorts first.
		while(!this.lock.tryLock()){

		}
		this.lock.lock();
		try {
			// The sequential flag appends a ten-digit counter, for example sub0000000007.
			// Consumers sort on it to restore publication order.
			zk.create("/" + root + "/" + topic + "/sub", data.getBytes(),ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
		} finally {
			this.lock.unlock();
		}
	}

	public void publishAll(List<String> list) throws KeeperException, InterruptedException {
		while(!this.lock.tryLock()){

		}
		this.lock.lock();
		try {
			for (int i = 0; i < list.size(); i++) {
				zk.create("/" + root + "/" + topic + "/sub", list.get(i).getBytes(),ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
			}
		} finally {
			//发布消息等于是一次写操作
			this.lock.unlock();
		}

	}
}
