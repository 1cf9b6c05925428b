// Stand-in for the platform API (kd.bos.logging): a logger writing to standard error; "{}" placeholders take the args in turn.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(msg, from, at).append(arg);
            from = at + 2;
        }
        System.err.println("INFO  " + name + " - " + sb.append(msg.substring(from)));
    }

    public void error(Throwable e) {
        System.err.println("ERROR " + name + " - " + e);
        e.printStackTrace();
    }
}
