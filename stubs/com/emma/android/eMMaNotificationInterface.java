// Stand-in for the eMMa push SDK callback interface.
package com.emma.android;

public interface eMMaNotificationInterface {
    void pushTag(String tag);

    void pushMessage(String message);
}
