/*
 * Stand-in of the platform's operation options (none are used).
 */
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
