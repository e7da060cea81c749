package app.zk.queue;

/**
 * A consumer of a topic's messages.
 */
public interface QueueConsumer {
}
