// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
