// Stand-in for the Facebook Android SDK 3.x SessionState: the states a local Session passes through.
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED
}
