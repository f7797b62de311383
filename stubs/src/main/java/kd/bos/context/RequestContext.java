/*
 * Stand-in of the platform's request context: the current user, set by whoever starts the work. Each thread
 * has its own context; a new one starts with the user that was last set.
 */
package kd.bos.context;

public class RequestContext {

    private static volatile long lastUserId;

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId = lastUserId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
        lastUserId = currUserId;
    }
}
