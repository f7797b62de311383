/*
 * Stand-in of the platform's message publisher of a queue: a message published inside a transaction is
 * delivered when that transaction commits (at once when there is none), on that thread.
 */
package kd.bos.mq;

import kd.bos.db.H2;

public class MessagePublisher {

    private final String region;

    private final String queue;

    private boolean closed;

    MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publishInDbTranscation(String region, Object message) {
        if (closed) {
            throw new IllegalStateException("publisher closed: " + this.region + "/" + queue);
        }
        MQFactory.get().consumerClass(queue);
        H2.afterCommit(() -> MQFactory.get().deliver(queue, message));
    }

    public void close() {
        closed = true;
    }
}
