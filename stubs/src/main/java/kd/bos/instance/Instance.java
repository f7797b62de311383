/*
 * Stand-in of the platform's service instance: the id of this process.
 */
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {

    private static final String INSTANCE_ID = ManagementFactory.getRuntimeMXBean().getName();

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
