/*
 * Listener that prints each received message on its own line to standard output.
 */
package unnamed;

import app.zk.queue.MessageListener;

import java.util.List;

final class PrintingListener implements MessageListener {

    @Override
    public final void receive(List<String> messages) {
        for (String s : messages) {
            System.out.println(s);
        }
    }
}
