/*
 * Stand-in of the platform's security utilities: a path is accepted as it is unless it climbs out of its
 * folder with a ".." segment.
 */
package kd.bos.util;

public class SecurityUtils {

    public static String normalize(String path) {
        if (path == null) {
            return null;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("path with a '..' segment: " + path);
            }
        }
        return path;
    }
}
