package com.lorronor.events;

/**
 * Carries no data. It is posted only after the access token has been saved.
 */
public class UserLinkedEvent {
  /**
   * When user accepts our app to link to his dropbox account.
   */
  public UserLinkedEvent() {
    super();
  }

}
