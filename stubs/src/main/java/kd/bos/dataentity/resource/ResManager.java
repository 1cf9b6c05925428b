// Stand-in for the platform API (kd.bos.dataentity.resource): localised texts — returns the text itself, String.format-ed when args are given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String app, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
