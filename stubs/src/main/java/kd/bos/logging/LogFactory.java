// Stand-in for the platform API (kd.bos.logging): hands out stderr loggers named by class.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getSimpleName());
    }
}
