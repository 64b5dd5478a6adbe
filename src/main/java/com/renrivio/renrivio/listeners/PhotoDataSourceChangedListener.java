/*
 * Holds one static DataSourceListener slot, null at start, that code can fill and later notify
 * through onDataChanged.
 */
package com.renrivio.renrivio.listeners;

import java.util.EventListener;

public class PhotoDataSourceChangedListener {
    public interface DataSourceListener extends EventListener {
        void onDataChanged();
    }

    public static DataSourceListener dataChangedListener = null;
}
