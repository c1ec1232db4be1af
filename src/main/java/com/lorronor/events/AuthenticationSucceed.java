package com.lorronor.events;

/**
 * This event notify the subscribers that authentication is done successfully.
 */
public class AuthenticationSucceed {

    /**
     * Carries no data. Subscribers react to the event type alone.
     */
    public AuthenticationSucceed() {
        super();
    }
}
