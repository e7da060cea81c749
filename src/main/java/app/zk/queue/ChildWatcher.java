/*
 * Watches a topic node's children and, on each change, drains them to a listener while holding the
 * consumer's shared ZkLock. The owning consumer supplies the ZooKeeper session, the root name, the
 * lock and this watcher itself. process reads the sorted child nodes and hands their data to the
 * listener as one list of strings. It then deletes them and registers the watch again, because a
 * ZooKeeper watch fires only once.
 */
package app.zk.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

final class ChildWatcher implements Watcher {

    private String topic;

    private MessageListener listener;

    private ZkQueueConsumer owner;

    ChildWatcher(ZkQueueConsumer owner,String topic,MessageListener listener){
        this.owner = owner;
        this.topic = topic;
        this.listener = listener;
    }

    public final void process(WatchedEvent event) {
        if (event.getType() == Event.EventType.NodeChildrenChanged) {//事件类型为子节点改变并且是对应当前的topic
            // Only changes under the consumer's own root and topic path are drained; any other
            // path goes straight to the registration at the end.
            if(event.getPath().startsWith("/"+owner.root+"/"+topic)) {
                try {
                    // Publishers take the same lock, so no message can be created between the read
                    // and the deletes below.
                    owner.lock.lock();
                    List<String> childs = owner.zk.getChildren("/" + owner.root + "/" + topic, null);
                    // The ten-digit sequence suffix sorts the names in publication order.
                    Collections.sort(childs);
                    List<String> list = new ArrayList<>();
                    for (String path : childs) {
                        byte[] buffer = owner.zk.getData("/" + owner.root + "/" + topic + "/" + path, false, null);
                        list.add(new String(buffer));
                    }

                    if(listener != null){
                        // The listener runs before the deletes. If it throws, the catch skips them
                        // and the same messages stay in place for the next drain.
                        listener.receive(list);
                    }

                    for (String path : childs) {
                        owner.zk.delete("/" + owner.root + "/" + topic + "/"+path, -1);
                    }
                    // Set before the lock is freed, so a message published right after this drain
                    // fires the watch.
                    owner.zk.getChildren("/" + owner.root + "/" + topic, owner.watcher);
                } catch (Exception e) {
                    e.printStackTrace();

                } finally{
                    try {
                        owner.lock.unlock();
                    } catch (KeeperException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // This runs for every event type, including session events, so the topic stays watched
        // even when nothing was drained.
        try {
            owner.zk.getChildren("/" + owner.root + "/" + this.topic, owner.watcher);
        } catch (KeeperException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
