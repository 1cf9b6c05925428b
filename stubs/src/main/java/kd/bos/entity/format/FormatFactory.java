// Stand-in for the platform API (kd.bos.entity.format): gives the java.text.Format of a format type (Date, the only
// one) for a user's settings.
package kd.bos.entity.format;

import java.text.Format;
import java.text.SimpleDateFormat;

public class FormatFactory {

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory();
    }

    public Format getFormat(FormatObject formatObject) {
        return new SimpleDateFormat(formatObject.getDatePattern());
    }
}
