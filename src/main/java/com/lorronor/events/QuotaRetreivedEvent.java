package com.lorronor.events;

/**
 * This Event is fired when we finish retrieving quota.
 */
public class QuotaRetreivedEvent {
    /**
     * Carries no quota value. Subscribers read the quota from DropboxApi.
     */
    public QuotaRetreivedEvent() {
        super();
    }
}
