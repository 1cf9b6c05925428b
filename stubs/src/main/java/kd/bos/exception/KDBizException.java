// Stand-in for the platform API (kd.bos.exception): unchecked business exception carrying a user message.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(null, new ErrorCode("biz", message));
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
