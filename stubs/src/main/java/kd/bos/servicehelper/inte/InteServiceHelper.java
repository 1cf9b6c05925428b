// Stand-in for the platform API (kd.bos.servicehelper.inte): a user's display formats (every user gets the yyyy-MM-dd date format).
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
    public static FormatObject getUserFormat(long userId) {
        return new FormatObject("yyyy-MM-dd");
    }
}
