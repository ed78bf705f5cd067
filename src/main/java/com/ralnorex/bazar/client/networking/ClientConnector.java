/*
 * Prepares a Netty client bootstrap for one host and port, then opens the TCP connection on a
 * separate thread. connect returns at once, and serverChannel stays null until that thread
 * finishes. isConnected, send and disconnect all read that same volatile field, so callers should
 * poll isConnected before sending. getClientWorker returns the static ClientWorker.instance, not
 * the clientWorker field.
 */
package com.ralnorex.bazar.client.networking;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

public class ClientConnector {
	
	protected InetSocketAddress inetAddress;
	/**
	 * This field is volatile, so the channel set by the connect thread becomes visible to threads
	 * that call isConnected or send.
	 */
	protected volatile Channel serverChannel;
	protected ClientWorker clientWorker;
	protected ClientBootstrap bootstrap;
	
	protected ChannelFuture channelFuture;

//== CONSTRUCTION METHODS =====================================================================================================================
	
	public ClientConnector(String host, int port) {
		// Two cached pools serve as the boss and worker executors, and 3 is the number of NIO
		// worker threads.
		ChannelFactory factory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool(), 3);
		
		// Configure the client.
        bootstrap = new ClientBootstrap(factory);
        
        // Set up the event pipeline factory.
        bootstrap.setPipelineFactory(new ClientPipelineFactory());
        
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("keepAlive", true);
        bootstrap.setOption("reuseAddress", true);
        // The connect attempt fails after 1000 ms, which bounds how long the background thread in
        // connect blocks.
        bootstrap.setOption("connectTimeoutMillis", 1000);
        
        // The InetSocketAddress constructor resolves the host name here, at construction time, not
        // on each connect.
        inetAddress = new InetSocketAddress(host, port);
	}
	
//== PUBLIC METHODS ===========================================================================================================================
	
	public boolean isConnected() {
		// All three checks are needed. The field is null until the connect thread finishes, and it
		// can hold a channel that failed to connect.
		return serverChannel != null && serverChannel.isConnected() && serverChannel.isOpen();
	}
	
	Thread waitingThread;
	int timeout = 10000;
	
	
	// Connects on a background thread and returns immediately.
	public boolean connect() {
		
		new Thread( new Runnable() {
			@Override
			public void run() {
				channelFuture = bootstrap.connect( inetAddress );
        		// awaitUninterruptibly blocks only the background thread. getChannel returns the
        		// channel even when the connect failed, so serverChannel may end up set but not
        		// connected.
        		serverChannel = channelFuture.awaitUninterruptibly().getChannel();
			}
		}).start();
        
		// The result is always true. Whether the connection succeeded shows only later, through
		// isConnected.
		return true;
	}
	
	public boolean disconnect() {
		if ( bootstrap != null ) {
			try {
				// If connect has not finished, serverChannel is null. The NullPointerException is
				// then caught below and the method returns false.
				if ( serverChannel.isConnected() ) { 
					serverChannel.disconnect();
				}
				if ( serverChannel.isOpen() ) {
					serverChannel.close();
				}
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}
		
    public boolean send( Packet packet ) throws Exception {
    	// Netty's write is asynchronous, so true means the packet was queued, not delivered. This
    	// call throws if serverChannel is still null.
    	serverChannel.write( packet );
    	return true;
    }
	
//== GETTERS ==================================================================================================================================
	
	public ClientWorker getClientWorker() {
		return ClientWorker.instance;
	}

}
