package com.ralnorex.bazar.client.networking;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

/**
 * Turns one frame (the bytes of one packet, length already removed) into its Packet.
 */
public class PacketFrameDecoder extends OneToOneDecoder {
    @Override
    protected Object decode(ChannelHandlerContext channelHandlerContext, Channel channel, Object object) throws Exception {
        if (!(object instanceof ChannelBuffer)) {
            return object;
        }
        return Packet.read((ChannelBuffer) object);
    }
}
