/*
 * Checks a queue consumer against the real ZooKeeper server that the rule provides. Messages
 * already under /mq/orders reach the listener as one batch inside the constructor, and the topic
 * node is left with no children. Later publishes then arrive through the watch in further batches.
 * A second test checks that a failing listener, or a publish to a deleted topic, leaves no child
 * under the matching /mqlock node.
 */
package app.zk.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.zookeeper.KeeperException;
import org.junit.Rule;
import org.junit.Test;

import app.zk.topic.LockedPublisher;
import unnamed.ZkTestServer;

public class ZkQueueConsumerTest {

    @Rule
    public ZkTestServer server = new ZkTestServer();

    @Test
    public void deliversWaitingMessagesFirstThenPublishedOnesThroughTheWatch() throws Exception {
        LockedPublisher publisher = new LockedPublisher("orders", server.connectString);
        List<String> waiting = List.of("a", "b", "c", "d", "e", "f", "g", "h", "i", "j");
        publisher.publishAll(waiting);

        // The polling loop below reads this list while later batches may still be added from
        // another thread, and a copy-on-write list keeps that iteration from failing.
        List<List<String>> batches = new CopyOnWriteArrayList<>();
        new ZkQueueConsumer("orders", server.connectString, batches::add);
        // The first drain finishes before the constructor returns, so exactly one batch exists at
        // this point.
        assertEquals(1, batches.size());
        assertEquals(waiting, batches.get(0));
        assertTrue(server.zk.getChildren("/mq/orders", false).isEmpty());

        publisher.publishAll(waiting);
        publisher.publish("k");
        List<String> later = new ArrayList<>();
        // Polls at most 100 times, 100 ms apart (about 10 s), until all 11 later messages have
        // been seen. Each pass rebuilds the list from batch 1 onward, because later publishes may
        // be split over several batches and only their concatenation in order is compared.
        for (int i = 0; i < 100 && later.size() < 11; i++) {
            Thread.sleep(100);
            later.clear();
            for (List<String> batch : batches.subList(1, batches.size())) {
                later.addAll(batch);
            }
        }
        List<String> published = new ArrayList<>(waiting);
        published.add("k");
        assertEquals(published, later);
    }

    @Test
    public void theLockIsFreedWhenTheFirstDrainOrAPublishFails() throws Exception {
        new LockedPublisher("orders", server.connectString).publish("a");
        assertThrows(IllegalStateException.class, () -> new ZkQueueConsumer("orders", server.connectString, messages -> {
            throw new IllegalStateException("listener failed");
        }));
        // The listener's exception escapes the constructor, yet the consumer's lock node must
        // still be gone.
        assertTrue(server.zk.getChildren("/mqlock/orders", false).isEmpty());

        LockedPublisher publisher = new LockedPublisher("gone", server.connectString);
        server.zk.delete("/mq/gone", -1);
        assertThrows(KeeperException.NoNodeException.class, () -> publisher.publish("b"));
        assertTrue(server.zk.getChildren("/mqlock/gone", false).isEmpty());
    }
}
