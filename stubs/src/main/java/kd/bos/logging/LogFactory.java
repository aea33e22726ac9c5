// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
