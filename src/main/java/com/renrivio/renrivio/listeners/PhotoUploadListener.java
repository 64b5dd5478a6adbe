/*
 * Declares upload callbacks: progress as an int percent, failure, and finish.
 */
package com.renrivio.renrivio.listeners;

public interface PhotoUploadListener {
    public void onProgressUpdated(int percent);
    public void onUploadFailed();
    public void onUploadFinished();
}
