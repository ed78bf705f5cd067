/*
 * Lifecycle listener; ClientWorker calls onDisconnected and onError on its static connectionEvent.
 */
package com.ralnorex.bazar.client.networking;

public interface IOnConnectionEvent {

	public void onConnected( ClientWorker clientWorker );
	
	public void onDisconnected();
	
	public void onError( Throwable cause, boolean stillConnected );
	
}
