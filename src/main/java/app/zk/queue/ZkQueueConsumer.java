package app.zk.queue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import unnamed.ZkLock;

/**
 * 基于锁实现的消息队列消费者
 * 消费者从Topic节点下拉取消息
 *
 */
public final class ZkQueueConsumer implements QueueConsumer {

	ZooKeeper zk = null;

	private String name;



	ZkLock lock;

	String root = "mq";

	private MessageListener listener = null;

	Watcher watcher = null;


	public ZkQueueConsumer(String queueName, String zkConfig, MessageListener listener) throws IOException, KeeperException, InterruptedException {
		//1.连接的ZooKeeper服务
		zk = new ZooKeeper(zkConfig, 5000, null);

		//构造锁
		lock = new ZkLock(root + "lock",queueName,zkConfig);

		// Both "/mq" and "/mqlock" must already exist, because ZooKeeper creates a persistent node
		// only under an existing parent.
		Stat stat = zk.exists("/" + root + "/" + queueName, null);

		if(stat == null) {
			zk.create("/" + root + "/" +queueName, "".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		}

		this.watcher = new ChildWatcher(this,queueName,listener);
		// Reading, delivering and deleting all happen under the lock, so another consumer cannot
		// deliver the same children. The listener is called even when the list is empty.
		lock.lock();
		try {
			List<String> childs = zk.getChildren("/" + root + "/" + queueName, null);
			// The ten-digit sequence suffix sorts the names in publication order.
			Collections.sort(childs);
			List<String> list = new ArrayList<>();
			for (String path : childs) {
				byte[] buffer = zk.getData("/" + root + "/" + queueName + "/" + path, false, null);
				list.add(new String(buffer));
			}

			listener.receive(list);

			for (String path : childs) {
				zk.delete("/" + root + "/" + queueName + "/"+path, -1);
			}

			// The watch is set after the first drain, but before the lock is freed, so a message
			// published right after the drain fires it. ChildWatcher sets it again after each event
			// because a ZooKeeper watch fires once.
			zk.getChildren("/" + root + "/" + queueName, watcher);
		} finally {
			lock.unlock();
		}
	}
}
