// Stand-in for the platform API (kd.bos.exception): the platform's error codes used by the project.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");
}
