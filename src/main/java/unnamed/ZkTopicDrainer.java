/*
 * Pulls every message of a topic in one call. drain waits for the topic's ZkLock, reads the
 * sequential child nodes in sorted order, deletes each one after reading it, and returns their
 * data as strings. main instead starts a ZkQueueConsumer with a printing listener and sleeps
 * 3000000 ms (50 minutes), so its watcher can fire.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import app.zk.queue.QueueConsumer;
import app.zk.queue.ZkQueueConsumer;

/**
 * 对Topic排水，拉取消息，获取完后清空Topic
 *
 */
public class ZkTopicDrainer implements QueueConsumer{

    public ZooKeeper zk;

    public String topic;

    public ZkLock lock;

    public String root;

    public ZkTopicDrainer() {}

    public static void main(String[] args) throws IOException, KeeperException, InterruptedException {
        new ZkQueueConsumer("sss","127.0.0.1:2181",new PrintingListener());
        Thread.sleep(3000000);
    }

    public ZkTopicDrainer(String topic, String zkConfig) throws IOException, KeeperException, InterruptedException {
        root = "mq";
        this.topic = topic;
        zk = new ZooKeeper(zkConfig, 5000, null);
        lock = new ZkLock(root + "lock",topic,zkConfig);
        Stat stat = zk.exists("/" + root + "/" + topic, null);
        if(stat == null){
            zk.create("/" + root + "/" + topic, "".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
    }

    public List<String> drain() throws KeeperException, InterruptedException {
        // Busy-waits until the lock node has no children, then queues for the lock.
        while(!lock.tryLock()){

        }
        lock.lock();
        List<String> result = new ArrayList<>();
        try {
            // getChildren gives no order; the ten-digit sequence suffix sorts the names in
            // publication order.
            List<String> childs = zk.getChildren("/" + root + "/" + topic, null);
            Collections.sort(childs);
            for (String path : childs) {
                result.add(new String(zk.getData("/" + root + "/" + topic + "/" + path, null, null)));
                // Each node is deleted right after it is read, so an exception midway leaves only
                // the unread nodes in place. The finally still frees the lock.
                zk.delete("/" + root + "/" + topic + "/" +path, -1);
            }
        } finally {
            lock.unlock();
        }

        return result;
    }
}
