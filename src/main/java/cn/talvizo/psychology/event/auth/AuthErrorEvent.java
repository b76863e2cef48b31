/*
 * Immutable event that carries the refusal text from the server to whoever listens for it on the
 * UiBus.
 */
package cn.talvizo.psychology.event.auth;

/**
 * Posted on the UiBus when the server refuses a request for lack of authorisation.
 */
public class AuthErrorEvent {

    public final String message;

    public AuthErrorEvent(String message) {
        this.message = message;
    }
}
