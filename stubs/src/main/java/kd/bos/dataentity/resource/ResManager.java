// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The text itself: this stand-in has one language. */
    public static String loadKDString(String text, String key, String resource, Object... args) {
        return text;
    }
}
