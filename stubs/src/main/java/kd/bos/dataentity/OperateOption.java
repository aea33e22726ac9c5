// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
