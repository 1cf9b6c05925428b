// Stand-in for the platform API (kd.bos.entity.format): a user's format settings (the date pattern).
package kd.bos.entity.format;

public class FormatObject {
    private final String datePattern;

    public FormatObject(String datePattern) {
        this.datePattern = datePattern;
    }

    public String getDatePattern() {
        return datePattern;
    }
}
