/*
 * Unchecked exception with no message, for failures in the engine's music handling.
 */
package cn.talvizo.psychology.mind.Exception;

public class EngineMusicException extends RuntimeException {
    public EngineMusicException() {
        super();
    }
}
