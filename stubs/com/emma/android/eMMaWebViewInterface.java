// Stand-in for the eMMa in-app web view callback interface.
package com.emma.android;

public interface eMMaWebViewInterface {
    void oneMMaWebviewClick(String url);
}
