// Stand-in for the platform API (kd.bos.context): the current request's user, read from system property kd.user.id (default "1").
package kd.bos.context;

public class RequestContext {
    private final String userId;

    private RequestContext(String userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        // A new context built from a system property on each call, unlike the platform, which
        // returns the current request's context.
        return new RequestContext(System.getProperty("kd.user.id", "1"));
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }
}
