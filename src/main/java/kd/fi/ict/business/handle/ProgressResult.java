/*
 * Immutable success flag and message returned by background tasks. toString prefixes the message
 * with its outcome.
 */
package kd.fi.ict.business.handle;

/**
 * 后台任务的执行结果
 */
public class ProgressResult {

    private final boolean success;
    private final String message;

    public ProgressResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // A success with message "done" prints as "success: done".
        return (success ? "success: " : "failure: ") + message;
    }
}
