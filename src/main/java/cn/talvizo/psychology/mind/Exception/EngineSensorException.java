/*
 * Unchecked exception with no message, for failures reported by the engine's sensor side.
 */
package cn.talvizo.psychology.mind.Exception;

public class EngineSensorException extends RuntimeException {
    public EngineSensorException() {
        super();
    }
}
