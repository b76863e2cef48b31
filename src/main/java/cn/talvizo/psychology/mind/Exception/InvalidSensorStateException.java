/*
 * Unchecked exception for a sensor found in a state it cannot be in; it can carry an optional
 * description.
 */
package cn.talvizo.psychology.mind.Exception;

public class InvalidSensorStateException extends RuntimeException {
    public InvalidSensorStateException() {
        super();
    }

    public InvalidSensorStateException(String message) {
        super(message);
    }
}
