/*
 * Plain value classes for the binary protocol. Each has a write method that puts its fields onto a
 * Netty buffer stream and a static read method that rebuilds an instance from the same sequence.
 * Primitive fields use fixed-size DataOutput writes, and strings and byte arrays go through
 * PacketUtils. A field added to any class must be added at the same position in both write and
 * read, or every later field, and the rest of the packet, is misread.
 */
package com.ralnorex.bazar.client.model;

import com.ralnorex.bazar.client.networking.PacketUtils;

import java.io.IOException;
import java.io.Serializable;

import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.buffer.ChannelBufferOutputStream;

/**
 * Data of the binary protocol. Each class writes and reads its fields in the same order through
 * PacketUtils, so the packets of both ends reuse them.
 */
public class DatabaseClasses {

    /**
     * Replaces null with an empty string before each string write. As a result, the other end
     * can't tell a null string from an empty one.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Record carried by both ContainerListResponsePacket and ContainerDetailsResponsePacket, with
     * one write and read pair for both.
     */
    public static class Container implements Serializable {
        private long id;
        private String name;
        private int marketId;
        private long positionId;
        private long countryId;
        private int priceCategory;
        /** Average rate in percent (0..100). */
        private float rate;
        private int discount;
        private String description;
        private String goods;
        private String contacts;

        public Container(long id, String name, int marketId, long positionId, long countryId, int priceCategory,
                         float rate, int discount, String description, String goods, String contacts) {
            this.id = id;
            this.name = name;
            this.marketId = marketId;
            this.positionId = positionId;
            this.countryId = countryId;
            this.priceCategory = priceCategory;
            this.rate = rate;
            this.discount = discount;
            this.description = description;
            this.goods = goods;
            this.contacts = contacts;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getMarketId() {
            return marketId;
        }

        public long getPositionId() {
            return positionId;
        }

        public long getCountryId() {
            return countryId;
        }

        public int getPriceCategory() {
            return priceCategory;
        }

        public float getRate() {
            return rate;
        }

        public int getDiscount() {
            return discount;
        }

        public String getDescription() {
            return description;
        }

        public String getGoods() {
            return goods;
        }

        public String getContacts() {
            return contacts;
        }

        /**
         * Wire layout: id (8 bytes), name, marketId (4), positionId (8), countryId (8),
         * priceCategory (4), rate (4), discount (4), then description, goods and contacts. The
         * fixed-size fields add up to 40 bytes besides the four strings.
         */
        public void write(ChannelBufferOutputStream out) throws IOException {
            out.writeLong(id);
            PacketUtils.writeString(out, text(name));
            out.writeInt(marketId);
            out.writeLong(positionId);
            out.writeLong(countryId);
            out.writeInt(priceCategory);
            out.writeFloat(rate);
            out.writeInt(discount);
            PacketUtils.writeString(out, text(description));
            PacketUtils.writeString(out, text(goods));
            PacketUtils.writeString(out, text(contacts));
        }

        /**
         * Java evaluates constructor arguments left to right, so the reads in the argument list
         * consume the stream in exactly the order write produced. Changing the order of the
         * constructor's parameters without changing write would shift every field after the
         * change.
         */
        public static Container read(ChannelBufferInputStream in) throws IOException {
            return new Container(in.readLong(), PacketUtils.readString(in), in.readInt(), in.readLong(), in.readLong(),
                    in.readInt(), in.readFloat(), in.readInt(), PacketUtils.readString(in), PacketUtils.readString(in),
                    PacketUtils.readString(in));
        }
    }

    public static class ContainerPosition implements Serializable {
        private long id;
        private int marketId;
        private String address;
        private double latitude;
        private double longitude;

        public ContainerPosition(long id, int marketId, String address, double latitude, double longitude) {
            this.id = id;
            this.marketId = marketId;
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public long getId() {
            return id;
        }

        public int getMarketId() {
            return marketId;
        }

        public String getAddress() {
            return address;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        /**
         * Layout: id (8), marketId (4), address, then latitude and longitude (8 each), which is 28
         * fixed bytes besides the address.
         */
        public void write(ChannelBufferOutputStream out) throws IOException {
            out.writeLong(id);
            out.writeInt(marketId);
            PacketUtils.writeString(out, text(address));
            out.writeDouble(latitude);
            out.writeDouble(longitude);
        }

        /**
         * Reads the fields in write's order through left-to-right argument evaluation.
         */
        public static ContainerPosition read(ChannelBufferInputStream in) throws IOException {
            return new ContainerPosition(in.readLong(), in.readInt(), PacketUtils.readString(in), in.readDouble(),
                    in.readDouble());
        }
    }

    public static class Country implements Serializable {
        private Long id;
        private String name;

        public Country(Long id, String name) {
            this.id = id;
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void write(ChannelBufferOutputStream out) throws IOException {
            // A null id is sent as 0, and read always wraps the long it finds. So a Country sent
            // without an id arrives with id 0L, not null.
            out.writeLong(id == null ? 0L : id);
            PacketUtils.writeString(out, text(name));
        }

        public static Country read(ChannelBufferInputStream in) throws IOException {
            return new Country(in.readLong(), PacketUtils.readString(in));
        }
    }

    public static class GoodType implements Serializable {
        private int id;
        private String name;

        public GoodType(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * A 4-byte id followed by the name string.
         */
        public void write(ChannelBufferOutputStream out) throws IOException {
            out.writeInt(id);
            PacketUtils.writeString(out, text(name));
        }

        public static GoodType read(ChannelBufferInputStream in) throws IOException {
            return new GoodType(in.readInt(), PacketUtils.readString(in));
        }
    }

    public static class Market implements Serializable {
        private int id;
        private String name;
        private double latitude;
        private double longitude;

        public Market(int id, String name, double latitude, double longitude) {
            this.id = id;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        /**
         * Layout: id (4), name, then latitude and longitude (8 each), which is 20 fixed bytes
         * besides the name.
         */
        public void write(ChannelBufferOutputStream out) throws IOException {
            out.writeInt(id);
            PacketUtils.writeString(out, text(name));
            out.writeDouble(latitude);
            out.writeDouble(longitude);
        }

        public static Market read(ChannelBufferInputStream in) throws IOException {
            return new Market(in.readInt(), PacketUtils.readString(in), in.readDouble(), in.readDouble());
        }
    }

    /**
     * Account record sent in CreateUserPacket and LoginResponsePacket. Unlike the other classes
     * here, its no-argument constructor and setters let a caller fill it step by step.
     */
    public static class User implements Serializable {
        private String id;
        private String name;
        private String mail;
        private String password;
        private String token;
        private byte[] avatarImageBytes;

        public User() {
        }

        public User(String id, String name, String mail, String password, String token, byte[] avatarImageBytes) {
            this.id = id;
            this.name = name;
            this.mail = mail;
            this.password = password;
            this.token = token;
            this.avatarImageBytes = avatarImageBytes;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMail() {
            return mail;
        }

        public void setMail(String mail) {
            this.mail = mail;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public byte[] getAvatarImageBytes() {
            return avatarImageBytes;
        }

        public void setAvatarImageBytes(byte[] avatarImageBytes) {
            this.avatarImageBytes = avatarImageBytes;
        }

        /**
         * Five strings in the order id, name, mail, password and token, each null sent as empty.
         * The avatar bytes follow through PacketUtils.writeArray, which receives the array
         * unchanged, including when it is null.
         */
        public void write(ChannelBufferOutputStream out) throws IOException {
            PacketUtils.writeString(out, text(id));
            PacketUtils.writeString(out, text(name));
            PacketUtils.writeString(out, text(mail));
            PacketUtils.writeString(out, text(password));
            PacketUtils.writeString(out, text(token));
            PacketUtils.writeArray(out, avatarImageBytes);
        }

        /**
         * Reads the six values in write's order. The avatar is whatever PacketUtils.readByteArray
         * returns.
         */
        public static User read(ChannelBufferInputStream in) throws IOException {
            return new User(PacketUtils.readString(in), PacketUtils.readString(in), PacketUtils.readString(in),
                    PacketUtils.readString(in), PacketUtils.readString(in), PacketUtils.readByteArray(in));
        }
    }
}
