/*
 * Routes packets from the server to the handlers that are waiting for them. A caller first
 * registers an IRequestResultHandler under a request code with addRequestResultWaiter. When a
 * response carrying that code arrives, acceptPacket removes the matching waiter and calls it, so
 * each registration is served at most once. Packet id 201 goes to onResponse with a result code.
 * Ids 4, 5, 7, 10, 14, 16, 20, 40 and 32 pass the typed packet to onPackedReceived, and any other
 * id is only logged. The static instance and connectionEvent are shared through the class:
 * building a worker sets instance, and a disconnect or a channel exception clears it and notifies
 * the listener.
 */
package com.ralnorex.bazar.client.networking;

import android.util.Log;

import java.util.Vector;

import org.jboss.netty.channel.Channel;

public class ClientWorker {
	
	public static final String LOG_TAG = "bazar_networking";
	
	protected Channel channel;
	/**
	 * Waiters are kept in the order they were registered. Lookup takes the first match, so two
	 * waiters with the same code are served one per response, oldest first.
	 */
	protected Vector<RequestResultWaiter> requestResultWaiterList;
	
	/**
	 * One static listener is shared by all workers. While it is null, disconnects and errors are
	 * only logged.
	 */
	public static IOnConnectionEvent connectionEvent = null;
	
	/**
	 * This holds the most recently built worker. It returns to null after a disconnect or an
	 * exception, so code that reads it must handle null.
	 */
	public static ClientWorker instance = null;
	
//== CONSTRUCTION METHODS =====================================================================================================================
	
	public ClientWorker( ServerConnectionHandler connectionHandler, Channel channel) {
		this.channel = channel;
		requestResultWaiterList = new Vector<RequestResultWaiter>();
		instance = this;
	}
	
	/**
	 * Each recognised id follows the same steps: cast to its packet class, find and remove the
	 * waiter by request code, then call the handler inside a try.
	 */
	public  void acceptPacket( Packet packet ) {
    	Log.d( LOG_TAG, "packet accepted: " + packet.getId() );
    	
    	switch ( packet.getId() ) {
    	
	    	case 201: 
	    		// The cast sits outside the try. If a packet with id 201 is not a ResponsePacket,
	    		// the ClassCastException propagates out of acceptPacket.
	    		PacketsEnumerator.ResponsePacket responsePacket = (PacketsEnumerator.ResponsePacket)packet;
	    		RequestResultWaiter requestResultWaiter = getRequestResultWaiter( responsePacket.getRequestCode() );
	    		if ( requestResultWaiter != null ) {
	    			// Handler exceptions are logged and swallowed, so they never reach the caller.
	    			// The waiter is already removed, so the response is not delivered again.
	    			try {
	    				requestResultWaiter.getResultHandler().onResponse( responsePacket.getRequestCode(), responsePacket.getResultCode() );
    				} catch(Exception ex) {
    					Log.d( LOG_TAG, "Error process onPackedReceived: " + ex.getMessage() );
    					ex.printStackTrace();
    				}
	    		} else {
					// A response whose code has no waiter, because it was never registered or was
					// already consumed, is dropped after logging.
					Log.d( LOG_TAG, "requestResultWaiter is null on packet: " + packet );
				}
	    		break;
	    		
	    	// A login response goes to onPackedReceived with the whole packet, not to onResponse.
	    	case 4: 
	    		PacketsEnumerator.LoginResponsePacket loginResponsePacket = (PacketsEnumerator.LoginResponsePacket)packet;
	    		requestResultWaiter = getRequestResultWaiter( loginResponsePacket.getRequestCode() );
    			if ( requestResultWaiter != null ) {
    				try {
    					requestResultWaiter.getResultHandler().onPackedReceived( loginResponsePacket.getRequestCode(), packet );
    				} catch(Exception ex) {
    					Log.d( LOG_TAG, "Error process onPackedReceived: " + ex.getMessage() );
    					ex.printStackTrace();
    				}
    			} else {
    				Log.d( LOG_TAG, "requestResultWaiter is null on packet: " + packet );
    			}
    			break;
    			
	    	// Cases 5 through 32 repeat the login pattern, each with its own response packet
	    	// class.
	    	case 5: 
	    		PacketsEnumerator.MarketListResponsePacket marketListResponsePacket = (PacketsEnumerator.MarketListResponsePacket)packet;
	    		requestResultWaiter = getRequestResultWaiter( marketListResponsePacket.getRequestCode() );
	    		if ( requestResultWaiter != null ) {
	    			try {
	    				requestResultWaiter.getResultHandler().onPackedReceived( marketListResponsePacket.getRequestCode(), marketListResponsePacket );
    				} catch(Exception ex) {
    					Log.d( LOG_TAG, "Error process onPackedReceived: " + ex.getMessage() );
    					ex.printStackTrace();
    				}
	    		} else {
					Log.d( LOG_TAG, "requestResultWaiter is null on packet: " + packet );
				}
	    		break;
	    	
	    	case 7: 
	    		PacketsEnumerator.ContainerListResponsePacket containerListPacket = (PacketsEnumerator.ContainerListResponsePacket)packet;
	    		requestResultWaiter = getRequestResultWaiter( containerListPacket.getRequestCode() );
	    		if ( requestResultWaiter != null ) {
	    			try {
	    				requestResultWaiter.getResultHandler().onPackedReceived( containerListPacket.getRequestCode(), containerListPacket );
    				} catch(Exception ex) {
    					Log.d( LOG_TAG, "Error process onPackedReceived: " + ex.getMessage() );
    					ex.printStackTrace();
    				}
	    		} else {
					Log.d( LOG_TAG, "requestResultWaiter is null on packet: " + packet );
				}
	    		break;
	    		
	    	
	    	case 10: 
	    		PacketsEnumerator.ContainerImageListResponsePacket containerImageListResponsePacket = (PacketsEnumerator.ContainerImageListResponsePacket)packet;
	    		requestResultWaiter = getRequestResultWaiter( containerImageListResponsePacket.getRequestCode() );
	    		if ( requestResultWaiter != null ) {
    				try {
    					requestResultWaiter.getResultHandler().onPackedReceived( containerImageListResponsePacket.getRequestCode(), containerImageListResponsePacket );
    				} catch(Exception ex) {
    					Log.d( LOG_TAG, "Error process onPackedReceived: " + ex.getMessage() );
    					ex.printStackTrace();
    				}
	    		} else {
					Log.d( LOG_TAG, "requestResultWaiter is null on packet: " + packet );
				}
	    		break;
	    		
	    	case 14: 
	    		PacketsEnumerator.ContainerDetailsResponsePacket containerDetails = (PacketsEnumerator.ContainerDetailsResponsePacket)packet;
	    		requestResultWaiter = getRequestResultWaiter( containerDetails.getRequestCode() );
	    		if ( requestResultWaiter != null ) {
    				try {
    					requestResultWaiter.getResultHandler().onPackedReceived( containerDetails.getRequestCode(), containerDetails );
    				} catch(Exception ex) {
    					Log.d( LOG_TAG, "Error process onPackedReceived: " + ex.getMessage() );
    					ex.printStackTrace();
    				}
	    		} else {
					Log.d( LOG_TAG, "requestResultWaiter is null on packet: " + packet );
				}
	    		break;
	    		
	    	case 16: 
	    		PacketsEnumerator.CommentListResponsePacket commentListResponsePacket = (PacketsEnumerator.CommentListResponsePacket)packet;
	    		requestResultWaiter = getRequestResultWaiter( commentListResponsePacket.getRequestCode() );
	    		if ( requestResultWaiter != null ) {
    				try {
    					requestResultWaiter.getResultHandler().onPackedReceived( commentListResponsePacket.getRequestCode(), commentListResponsePacket );
    				} catch(Exception ex) {
    					Log.d( LOG_TAG, "Error process onPackedReceived: " + ex.getMessage() );
    					ex.printStackTrace();
    				}
	    		} else {
					Log.d( LOG_TAG, "requestResultWaiter is null on packet: " + packet );
				}
	    		break;
	    		
	    	case 20: 
	    		PacketsEnumerator.CountryListResponsePacket countryListResponsePacket = (PacketsEnumerator.CountryListResponsePacket)packet;
	    		requestResultWaiter = getRequestResultWaiter( countryListResponsePacket.getRequestCode() );
	    		if ( requestResultWaiter != null ) {
	    			try {
	    				requestResultWaiter.getResultHandler().onPackedReceived( countryListResponsePacket.getRequestCode(), countryListResponsePacket );
    				} catch(Exception ex) {
    					Log.d( LOG_TAG, "Error process onPackedReceived: " + ex.getMessage() );
    					ex.printStackTrace();
    				}
	    		} else {
					Log.d( LOG_TAG, "requestResultWaiter is null on packet: " + packet );
				}
	    		break;
	    	
	    	case 40: 
	    		PacketsEnumerator.CategoryGoodResponsePacket categoryGoodResponsePacket = (PacketsEnumerator.CategoryGoodResponsePacket)packet;
	    		requestResultWaiter = getRequestResultWaiter( categoryGoodResponsePacket.getRequestCode() );
	    		if ( requestResultWaiter != null ) {
	    			try {
	    				requestResultWaiter.getResultHandler().onPackedReceived( categoryGoodResponsePacket.getRequestCode(), categoryGoodResponsePacket );
    				} catch(Exception ex) {
    					Log.d( LOG_TAG, "Error process onPackedReceived: " + ex.getMessage() );
    					ex.printStackTrace();
    				}
	    		} else {
					Log.d( LOG_TAG, "requestResultWaiter is null on packet: " + packet );
				}
	    		break;
	    		
	    	case 32:
	    		PacketsEnumerator.MapFileResponsePacket mapFileResponsePacket = (PacketsEnumerator.MapFileResponsePacket)packet;
	    		requestResultWaiter = getRequestResultWaiter( mapFileResponsePacket.getRequestCode() );
	    		if ( requestResultWaiter != null ) {
	    			try {
	    				requestResultWaiter.getResultHandler().onPackedReceived( mapFileResponsePacket.getRequestCode(), mapFileResponsePacket );
    				} catch(Exception ex) {
    					Log.d( LOG_TAG, "Error process onPackedReceived: " + ex.getMessage() );
    					ex.printStackTrace();
    				}
	    		} else {
					Log.d( LOG_TAG, "requestResultWaiter is null on packet: " + packet );
				}
	    		break;
	    		
    	}
    }

	/**
	 * instance is cleared before the listener runs, so a listener that reads ClientWorker.instance
	 * already sees null.
	 */
	public void disconnectedFromChannel() {
		ClientWorker.instance = null;
    	Log.d( LOG_TAG, "disconnectedFromChannel" );
    	
    	if ( connectionEvent != null )
    		connectionEvent.onDisconnected();
	}

	public void exceptionFromChannel( Throwable exception ) {
		ClientWorker.instance = null;
    	Log.d( LOG_TAG, "exceptionFromChannel" );
    	
    	if ( connectionEvent != null )
    		connectionEvent.onError( exception, channel != null && channel.isConnected() );
	}
	
//== REQUEST WAITERS ==========================================================================================================================
	
	// Finds the waiter for the request code and removes it from the list.
	protected RequestResultWaiter getRequestResultWaiter(int requestCode) {
		RequestResultWaiter result = null;
		// The scan stops at the first match. For example, with codes [3, 7, 7] and request 7,
		// index 1 is removed and [3, 7] remains for the next response with code 7.
		for ( int i = 0; i < requestResultWaiterList.size(); i++ ) {
			if ( requestResultWaiterList.get( i ).getRequestCode() == requestCode ) {
				result = requestResultWaiterList.get( i );
				requestResultWaiterList.removeElementAt( i );
				break;
			}
		}
		// The result is null when no waiter has this code; acceptPacket then only logs.
		return result;
	}

	/**
	 * Duplicate codes are not rejected. Each duplicate is queued and consumed by a separate
	 * response.
	 */
	public void addRequestResultWaiter(int requestCode, IRequestResultHandler resultHandler) {
		requestResultWaiterList.add( new RequestResultWaiter( requestCode, resultHandler ) );
	}
	
//== FILE PATHS =================================================================================
	public static final String avatarImagePath = "e:/_server/avatarImages/";
	public static final String marketsLogoImagePath = "e:/_server/marketLogos/";
	
}
