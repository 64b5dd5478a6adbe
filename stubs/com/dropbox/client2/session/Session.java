// Stand-in for the Dropbox SDK session type and its access types.
package com.dropbox.client2.session;

public interface Session {

    enum AccessType {
        DROPBOX
    }

    /** True once the session holds an access token. */
    boolean isLinked();
}
