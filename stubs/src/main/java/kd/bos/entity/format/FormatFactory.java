// Stand-in for the platform API (kd.bos.entity.format): gives the java.text.Format of a format type for a user's settings.
package kd.bos.entity.format;

import java.text.Format;
import java.text.SimpleDateFormat;

public class FormatFactory {
    private final FormatTypes type;

    private FormatFactory(FormatTypes type) {
        this.type = type;
    }

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory(type);
    }

    public Format getFormat(FormatObject formatObject) {
        if (type != FormatTypes.Date) {
            throw new IllegalArgumentException("unsupported format type " + type);
        }
        return new SimpleDateFormat(formatObject.getDatePattern());
    }
}
