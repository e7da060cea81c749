/*
 * Checks draining a topic. Ten messages, sent through publishAll and push, come back from one
 * drain in publish order, and a second drain returns nothing. When /mq/news has been deleted,
 * drain throws NoNodeException and leaves no child under /mqlock/news.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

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
        publisher.publishAll(List.of("a", "b", "c", "d", "e", "f", "g", "h", "i"));
        publisher.push("j");

        ZkTopicDrainer drainer = new ZkTopicDrainer("news", server.connectString);
        assertEquals(List.of("a", "b", "c", "d", "e", "f", "g", "h", "i", "j"), drainer.drain());
        // An empty second drain shows that the first one removed every message it returned.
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
