// Stand-in for the platform API (kd.bos.dataentity): options passed to an entity operation (none are read by the stand-in).
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
