// Stand-in for the platform API (kd.bos.entity.format): the kinds of display format.
package kd.bos.entity.format;

public enum FormatTypes {
    Date
}
