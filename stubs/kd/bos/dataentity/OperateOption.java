/*
 * Stand-in of the kd.bos platform: the options of a business operation (none are read here).
 */
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
