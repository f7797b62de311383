/*
 * Stand-in of the platform's message acknowledgement, handed to a consumer with each message.
 */
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);
}
