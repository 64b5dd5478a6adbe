/*
 * Declares a callback that receives both the previous and the new RenrivioAPI connection status.
 */
package com.renrivio.renrivio.listeners;

import com.renrivio.renrivio.controllers.RenrivioAPI;

public interface ConnectionStatusListener {
    public void onConnectionStatusChange(RenrivioAPI.ConnectionStatus oldStatus, RenrivioAPI.ConnectionStatus newStatus);
}
