/*
 * Callback that is handed each drained batch of messages as one list.
 */
package app.zk.queue;

import java.util.List;

public interface MessageListener {

	/**
	 * 接受消息
	 *
	 * @param messages
	 */
	public void receive(List<String> messages);
}
