/*
 * Per-request callback registered through ClientWorker.addRequestResultWaiter and called when the
 * matching response arrives.
 */
package com.ralnorex.bazar.client.networking;

public interface IRequestResultHandler {
	
	public void onResponse( int requestCode, int resultCode );
	
	public void onError( int requestCode, int resultCode );
	
	public void onPackedReceived( int requestCode, Packet packet );
	
}
