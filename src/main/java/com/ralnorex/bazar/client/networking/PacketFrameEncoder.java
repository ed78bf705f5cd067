/*
 * Netty outbound encoder that serializes each Packet into a new dynamic buffer (id, then body)
 * through Packet.write. Any other object is passed on unchanged to the next handler.
 */
package com.ralnorex.bazar.client.networking;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class PacketFrameEncoder extends OneToOneEncoder {
    @Override
    protected Object encode(ChannelHandlerContext channelHandlerContext, Channel channel, Object object) throws Exception {
        System.out.println("encoding...");
        if (!(object instanceof Packet)) {
            System.out.println("It is not packet");
            return object;
        }
        Packet packet = (Packet) object;
        ChannelBuffer buffer = ChannelBuffers.dynamicBuffer();
        Packet.write(packet, buffer);
        return buffer;
    }
}
