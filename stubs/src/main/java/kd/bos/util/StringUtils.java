// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
