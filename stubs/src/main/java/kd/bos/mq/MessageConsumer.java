/*
 * Stand-in of the platform's message queue consumer, registered for a queue in an mqconfig.xml resource.
 */
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
