/*
 * Receives a post's outcome: done on success, or error with a code and a message.
 */
package com.ralnorex.BazarKG.socialnetworkhelpers;

public interface IOnPublishResult {
    public void done();
    public void error(int requestErrorCode,String errorMessage);
}
