/*
 * Implements a topic lock with ZooKeeper: each client creates an ephemeral sequential child named
 * sub under /<root>/<topic>, and it holds the lock once its node sorts first among the children.
 * lock polls every 100 ms until then, and unlock deletes the node. tryLock only reports whether
 * there are no children at all. The constructor opens its own session and creates the parent node
 * if it is missing. Callers must call lock before unlock.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import app.zk.topic.LockedPublisher;

public class ZkLock {

    public ZooKeeper zk;

    public String lockNode;

    public String topic;

    public String root;

    /**
     * Stops a second lock call on the same instance before unlock.
     */
    public boolean locked;

    public ZkLock() {}

    /**
     * Demo entry that publishes two messages through a LockedPublisher.
     */
    public static void main(String[] args) throws IOException, KeeperException, InterruptedException {
        LockedPublisher p = new LockedPublisher("sss","127.0.0.1:2181");
        p.publish("xoxo6");
        p.publish("xoxo2");
    }


    public ZkLock(String root,String topic, String zkConfig) throws IOException, KeeperException, InterruptedException {
        this.locked = false;
        zk = new ZooKeeper(zkConfig, 5000, null);
        this.root = root;
        this.topic = topic;
         Stat stat = zk.exists("/" + root + "/" + topic, null);
            if(stat == null){
                zk.create("/" + root + "/" + topic, ("this is the node for topic " + topic).getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

            }
    }

    public boolean tryLock() throws KeeperException, InterruptedException {
       List<String> subs = zk.getChildren("/" +root+ "/" +topic, null);
       // Any child, whether holding or waiting, makes this false. A true result does not reserve
       // the lock, so another client can still get in first.
       if(subs != null && subs.size()!=0){
            return false;
       }
       return true;
    }

    public void lock(){
        String path = null;
        try{
            // This throw lands in the catch below with path still null, so no node is deleted
            // before it is rethrown.
            if(locked){
                throw new Exception("the lock has been used without been unlocked");
            }
            path = zk.create("/" + root + "/" +topic+ "/sub", "lock".getBytes(),ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
            if(path == null || path.equals("")){
                path = zk.create("/" + root + "/" +topic+ "/sub", "lock".getBytes(),ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
            }
            for(;;){
                  List<String> list=  zk.getChildren("/" + root+ "/" + topic, null);
                  // ZooKeeper returns children unordered; the lowest sequence number holds the lock
                  Collections.sort(list);
                  // Worked case: with children sub0000000002 and sub0000000005 and a path ending
                  // in sub0000000005, another client holds the lock, so this one sleeps and checks
                  // again.
                  if(path.endsWith(list.get(0))){
                      this.lockNode = path;
                      locked = true;
                      return;
                  }
                  Thread.sleep(100);
            }
        }catch(Exception e){
            // A node left by a failed wait would sort first and block every other client.
            if(path != null){
                try{
                    zk.delete(path,-1);
                }catch(Exception deleteFailure){
                    e.addSuppressed(deleteFailure);
                }
            }
            throw sneakyThrow(e);
        }
    }

    public void unlock() throws KeeperException, InterruptedException {
        this.zk.delete(lockNode,-1);
        locked = false;
    }

    // rethrows the original exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
