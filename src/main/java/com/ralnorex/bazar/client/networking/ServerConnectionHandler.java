/*
 * Netty upstream handler for the client channel that forwards channel events to a ClientWorker.
 * The worker is created in channelConnected, so getWorker returns null until the channel connects.
 */
package com.ralnorex.bazar.client.networking;

import android.util.Log;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class ServerConnectionHandler extends SimpleChannelUpstreamHandler {

    private ClientWorker worker;
    private PacketFrameDecoder decoder;
    private PacketFrameEncoder encoder;

    public ServerConnectionHandler(PacketFrameDecoder decoder, PacketFrameEncoder encoder) {
        Log.d("BAZAR_KG", "ServerConnectionHandler");
        this.decoder = decoder;
        this.encoder = encoder;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        Log.d("BAZAR_KG", "client Connected");
        // Each connect replaces any earlier worker with a new one bound to this handler and the
        // new channel.
        worker = new ClientWorker(this, e.getChannel());
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        Log.d("BAZAR_KG", "client disconnected");
        worker.disconnectedFromChannel();
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {

        Log.d("BAZAR_KG", "messageReceived: "  + e.getMessage().toString());
        try {
            // Messages that arrive after the channel closed are dropped. The cast expects the
            // decoder upstream to have produced a Packet. Cast and worker failures are printed and
            // swallowed, so the pipeline keeps delivering later messages.
            if (e.getChannel().isOpen()) {
                worker.acceptPacket((Packet) e.getMessage());
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        Log.d("BAZAR_KG", "Exception from downstream" + e.getCause());
        e.getCause().printStackTrace();
        try {
            // The null check covers exceptions raised before channelConnected has created a
            // worker.
            if (worker != null) worker.exceptionFromChannel(e.getCause());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ClientWorker getWorker() {
        return worker;
    }
}
