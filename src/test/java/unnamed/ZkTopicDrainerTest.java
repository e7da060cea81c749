package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.zookeeper.KeeperException;
import org.junit.Rule;
import org.junit.Test;

import app.zk.topic.TopicPublisher;

public class ZkTopicDrainerTest {

    @Rule
    public ZkTestServer server = new ZkTestServer();

    @Test
    public void drainReturnsEachPublishedMessageOnceThenNothing() throws Exception {
        TopicPublisher publisher = new TopicPublisher("news", server.connectString);
        publisher.publishAll(List.of("a", "b"));
        publisher.push("c");

        ZkTopicDrainer drainer = new ZkTopicDrainer("news", server.connectString);
        List<String> drained = drainer.drain();
        assertEquals(3, drained.size());
        assertEquals(Set.of("a", "b", "c"), new HashSet<>(drained));
        assertTrue(drainer.drain().isEmpty());
    }

    @Test
    public void drainFreesTheLockWhenTheTopicIsGone() throws Exception {
        ZkTopicDrainer drainer = new ZkTopicDrainer("news", server.connectString);
        server.zk.delete("/mq/news", -1);
        assertThrows(KeeperException.NoNodeException.class, drainer::drain);
        assertTrue(server.zk.getChildren("/mqlock/news", false).isEmpty());
    }
}
