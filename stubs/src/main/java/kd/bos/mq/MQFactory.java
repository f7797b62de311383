/*
 * Stand-in of the platform's message queue: publishers of a queue, and the delivery of each message to the
 * one consumer registered for its queue by the mqconfig.xml resources on the class path
 * (<root><region name=".."><queue name=".." consumer="class"/></region></root>).
 */
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MQFactory {

    private static final Log LOG = LogFactory.getLog(MQFactory.class);

    private static final MQFactory INSTANCE = new MQFactory();

    private Map<String, String> consumerClasses;

    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue);
    }

    void deliver(String queue, Object message) {
        MessageConsumer consumer = consumers.computeIfAbsent(queue, q -> newConsumer(consumerClass(q)));
        String messageId = UUID.randomUUID().toString();
        try {
            consumer.onMessage(message, messageId, false, id -> { });
        } catch (Exception e) {
            LOG.error("consumer of queue {} failed on message {}", queue, messageId, e);
        }
    }

    String consumerClass(String queue) {
        String className = registrations().get(queue);
        if (className == null) {
            throw new IllegalStateException("no consumer registered for queue " + queue);
        }
        return className;
    }

    private static MessageConsumer newConsumer(String className) {
        try {
            ClassLoader loader = MQFactory.class.getClassLoader();
            return (MessageConsumer) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create consumer " + className, e);
        }
    }

    private synchronized Map<String, String> registrations() {
        if (consumerClasses == null) {
            Map<String, String> found = new HashMap<>();
            try {
                Enumeration<URL> resources = MQFactory.class.getClassLoader().getResources("mqconfig.xml");
                while (resources.hasMoreElements()) {
                    try (InputStream in = resources.nextElement().openStream()) {
                        Document doc = new SAXReader().read(in);
                        for (Element region : doc.getRootElement().elements("region")) {
                            for (Element queue : region.elements("queue")) {
                                found.put(queue.attributeValue("name"), queue.attributeValue("consumer"));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (DocumentException e) {
                throw new IllegalStateException(e);
            }
            consumerClasses = found;
        }
        return consumerClasses;
    }
}
