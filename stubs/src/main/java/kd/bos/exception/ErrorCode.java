// Stand-in for the platform API (kd.bos.exception): an error code with its message template (String.format style).
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
