// Stand-in for the Anvato player SDK, which can't be had here: no playback.
package com.anvato.androidsdk.integration;

public class AnvatoSDKException extends Exception {
    public AnvatoSDKException(String message) {
        super(message);
    }
}
