/*
 * Stand-in of the platform's resource manager: there is one language, so a text is returned as written,
 * formatted with the args when there are any.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resKey, String project) {
        return text;
    }

    public static String loadKDString(String text, String resKey, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
