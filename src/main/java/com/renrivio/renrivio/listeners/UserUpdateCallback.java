/*
 * Abstract callback pair: one method receives the updated RenrivioUser and the other receives an
 * error message.
 */
package com.renrivio.renrivio.listeners;

import com.renrivio.renrivio.model.RenrivioUser;

public abstract class UserUpdateCallback {

    public abstract void onUserUpdated(RenrivioUser user);
    public abstract void failedToUpdateUser(String error);
}
