package com.ralnorex.bazar.client.networking;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;

/**
 * Pipeline of a connection to the server: each packet travels in a frame led by its 4-byte length.
 */
public class ClientPipelineFactory implements ChannelPipelineFactory {

    public static final int MAX_FRAME_LENGTH = 64 * 1024 * 1024;

    /**
     * Framing and packet codec, shared by both ends of the wire; the caller adds its handler last.
     */
    public static ChannelPipeline createPacketPipeline(PacketFrameDecoder decoder, PacketFrameEncoder encoder) {
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4));
        pipeline.addLast("frameEncoder", new LengthFieldPrepender(4));
        pipeline.addLast("packetDecoder", decoder);
        pipeline.addLast("packetEncoder", encoder);
        return pipeline;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        PacketFrameDecoder decoder = new PacketFrameDecoder();
        PacketFrameEncoder encoder = new PacketFrameEncoder();
        ChannelPipeline pipeline = createPacketPipeline(decoder, encoder);
        pipeline.addLast("handler", new ServerConnectionHandler(decoder, encoder));
        return pipeline;
    }
}
