/*
 * Declares login-ended and logout-ended callbacks, each passed a sender string.
 */
package com.renrivio.renrivio.listeners;

import java.util.EventListener;

public interface SocialNetworkListener extends EventListener {
    void onLoginEnded(String sender);
    void onLogoutEnded(String sender);
}
