/*
 * Registry and codecs for every binary packet. getPacket turns a numeric packet id into a new
 * empty instance of the matching class, and that class's getId returns the same number, so the
 * switch and the classes must be kept in step. FieldPacket adapts Packet's ChannelBuffer send and
 * get calls to stream-based write and read methods and turns IOException into runtime exceptions.
 * AnswerPacket puts a request code and a result code in front of every response body. The request
 * packets (300 to 314) carry a caller's query; the responses carry arrays of DatabaseClasses
 * records or of their own nested value classes.
 */
package com.ralnorex.bazar.client.networking;

import com.ralnorex.bazar.client.model.DatabaseClasses;

import java.io.IOException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.buffer.ChannelBufferOutputStream;

/**
 * Packets of the binary protocol. Each packet writes and reads its fields in the same order, so one
 * class serves both the client and the server. Request packets use the request code NetworkController
 * registers their answer under as their id (RequestPacket, which carries its code, uses 313).
 */
public class PacketsEnumerator {

    /**
     * Ids here match each class's getId. Requests use 300 to 314, but 302 and 308 have no case of
     * their own because RequestPacket's code field carries them. Responses use 201 and small
     * numbers. A new packet type needs both a case here and its getId; without the case, getPacket
     * returns null for that id.
     */
    public static Packet getPacket(int id) {
        switch (id) {
            case 300: return new CreateUserPacket();
            case 301: return new LoginUserPacket();
            case 303: return new ContainerListRequestPacket();
            case 304: return new ContainerImageRequestPacket();
            case 305: return new ContainerDetailsRequestPacket();
            case 306: return new CommentListRequestPacket();
            case 307: return new CommentRatePacket();
            case 309: return new MarkPacket();
            case 310: return new ResetPasswordPacket();
            case 311: return new ExternalLoginUserPacket();
            case 312: return new MapFileRequestPacket();
            // Every data-less request shares this one id; the code read from its body tells
            // requests apart.
            case 313: return new RequestPacket();
            case 314: return new ContainerImageIdRequestPacket();
            case 201: return new ResponsePacket();
            case 4: return new LoginResponsePacket();
            case 5: return new MarketListResponsePacket();
            case 7: return new ContainerListResponsePacket();
            case 10: return new ContainerImageListResponsePacket();
            case 14: return new ContainerDetailsResponsePacket();
            case 16: return new CommentListResponsePacket();
            case 20: return new CountryListResponsePacket();
            case 32: return new MapFileResponsePacket();
            case 40: return new CategoryGoodResponsePacket();
            // An unknown or corrupted id gives null rather than an exception, so the caller has to
            // test the result before filling it.
            default: return null;
        }
    }

    /**
     * Same null-to-empty rule as in DatabaseClasses: an unset string field is written as an empty
     * string, so the reader can't distinguish the two.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Base of every packet here. Subclasses only describe their fields with write and read, and
     * this class wraps the raw ChannelBuffer in stream adapters so they can use writeInt,
     * writeLong and the like.
     */
    abstract static class FieldPacket extends Packet {
        @Override
        public void send(ChannelBuffer out) {
            // send can't throw checked exceptions, so a write failure becomes an
            // IllegalStateException that names the packet id. Bytes written before the failure
            // stay in the buffer.
            try {
                write(new ChannelBufferOutputStream(out));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write packet " + getId(), e);
            }
        }

        @Override
        public void get(ChannelBuffer in) {
            // A frame that is too short or malformed surfaces as an IllegalArgumentException
            // naming the packet id. It wraps the IOException from the stream or from readCount.
            try {
                read(new ChannelBufferInputStream(in));
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot read packet " + getId(), e);
            }
        }

        protected abstract void write(ChannelBufferOutputStream out) throws IOException;

        protected abstract void read(ChannelBufferInputStream in) throws IOException;

        /**
         * Reads a 4-byte element count and rejects it if it is negative or larger than the bytes
         * left in the frame. Every array element read here starts with at least a 4-byte int or an
         * 8-byte long, so a count above the remaining bytes can't be real. For example, a count of
         * 1,000,000 with 200 bytes left throws here instead of allocating an array with a million
         * slots.
         */
        protected static int readCount(ChannelBufferInputStream in) throws IOException {
            int count = in.readInt();
            if (count < 0 || count > in.available()) {
                throw new IOException("Invalid count: " + count);
            }
            return count;
        }
    }

    /**
     * Answer to a request: the request code it answers, the result code (0 = success), then the data.
     */
    abstract static class AnswerPacket extends FieldPacket {
        protected int requestCode;
        protected int resultCode;

        AnswerPacket() {
        }

        AnswerPacket(int requestCode, int resultCode) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        @Override
        protected void write(ChannelBufferOutputStream out) throws IOException {
            // The 8-byte header always comes before the subclass body. readData must consume
            // exactly the bytes writeData produced, in the same order.
            out.writeInt(requestCode);
            out.writeInt(resultCode);
            writeData(out);
        }

        @Override
        protected void read(ChannelBufferInputStream in) throws IOException {
            requestCode = in.readInt();
            resultCode = in.readInt();
            readData(in);
        }

        /**
         * Writes the body after the header. An implementation may write nothing, as ResponsePacket
         * does.
         */
        protected abstract void writeData(ChannelBufferOutputStream out) throws IOException;

        protected abstract void readData(ChannelBufferInputStream in) throws IOException;
    }

//== REQUESTS ==================================================================================

    public static class CreateUserPacket extends FieldPacket {
        private DatabaseClasses.User user;
        private boolean isUpdate;

        /**
         * Empty constructor used by getPacket, whose instance is then filled by read; the other
         * request packets follow the same pattern.
         */
        CreateUserPacket() {
        }

        public CreateUserPacket(DatabaseClasses.User user, boolean isUpdate) {
            this.user = user;
            this.isUpdate = isUpdate;
        }

        @Override
        public short getId() {
            return 300;
        }

        public DatabaseClasses.User getUser() {
            return user;
        }

        public boolean isUpdate() {
            return isUpdate;
        }

        /**
         * One boolean byte for isUpdate, then User.write. user has to be set, because its write is
         * called unconditionally.
         */
        @Override
        protected void write(ChannelBufferOutputStream out) throws IOException {
            out.writeBoolean(isUpdate);
            user.write(out);
        }

        @Override
        protected void read(ChannelBufferInputStream in) throws IOException {
            isUpdate = in.readBoolean();
            user = DatabaseClasses.User.read(in);
        }
    }

    /**
     * Login with a client id and credentials; its number, 301, is both the packet id and the
     * request code of its answer.
     */
    public static class LoginUserPacket extends FieldPacket {
        private int clientId;
        private String login;
        private String password;

        LoginUserPacket() {
        }

        public LoginUserPacket(int clientId, String login, String password) {
            this.clientId = clientId;
            this.login = login;
            this.password = password;
        }

        @Override
        public short getId() {
            return 301;
        }

        public int getClientId() {
            return clientId;
        }

        public String getLogin() {
            return login;
        }

        public String getPassword() {
            return password;
        }

        /**
         * clientId (4 bytes), then login and password as strings, with nulls sent as empty.
         */
        @Override
        protected void write(ChannelBufferOutputStream out) throws IOException {
            out.writeInt(clientId);
            PacketUtils.writeString(out, text(login));
            PacketUtils.writeString(out, text(password));
        }

        @Override
        protected void read(ChannelBufferInputStream in) throws IOException {
            clientId = in.readInt();
            login = PacketUtils.readString(in);
            password = PacketUtils.readString(in);
        }
    }

    /**
     * Paged container query with a filter text and three filter ids.
     */
    public static class ContainerListRequestPacket extends FieldPacket {
        private String filterText;
        private int marketId;
        private long countryId;
        private int priceCategoryId;
        private long startId;
        private byte count;

        ContainerListRequestPacket() {
        }

        /**
         * Paging uses startId and count. count is a byte, so the largest page this packet can ask
         * for is 127 items.
         */
        public ContainerListRequestPacket(String filterText, int marketId, long countryId, int priceCategoryId, long startId, byte count) {
            this.filterText = filterText;
            this.marketId = marketId;
            this.countryId = countryId;
            this.priceCategoryId = priceCategoryId;
            this.startId = startId;
            this.count = count;
        }

        @Override
        public short getId() {
            return 303;
        }

        public String getFilterText() {
            return filterText;
        }

        public int getMarketId() {
            return marketId;
        }

        public long getCountryId() {
            return countryId;
        }

        public int getPriceCategoryId() {
            return priceCategoryId;
        }

        public long getStartId() {
            return startId;
        }

        public byte getCount() {
            return count;
        }

        /**
         * Filter text first, then marketId (4), countryId (8), priceCategoryId (4), startId (8)
         * and count (1), which is 25 fixed bytes after the string.
         */
        @Override
        protected void write(ChannelBufferOutputStream out) throws IOException {
            PacketUtils.writeString(out, text(filterText));
            out.writeInt(marketId);
            out.writeLong(countryId);
            out.writeInt(priceCategoryId);
            out.writeLong(startId);
            out.writeByte(count);
        }

        @Override
        protected void read(ChannelBufferInputStream in) throws IOException {
            filterText = PacketUtils.readString(in);
            marketId = in.readInt();
            countryId = in.readLong();
            priceCategoryId = in.readInt();
            startId = in.readLong();
            count = in.readByte();
        }
    }

    /**
     * Asks for images for an array of ids, with two flags that shape the query.
     */
    public static class ContainerImageRequestPacket extends FieldPacket {
        private long[] ids;
        private boolean onlyThumbs;
        private boolean idByContainer;

        ContainerImageRequestPacket() {
        }

        public ContainerImageRequestPacket(long[] ids, boolean onlyThumbs, boolean idByContainer) {
            this.ids = ids;
            this.onlyThumbs = onlyThumbs;
            this.idByContainer = idByContainer;
        }

        @Override
        public short getId() {
            return 304;
        }

        public long[] getIds() {
            return ids;
        }

        public boolean isOnlyThumbs() {
            return onlyThumbs;
        }

        public boolean isIdByContainer() {
            return idByContainer;
        }

        /**
         * The id array comes first in PacketUtils' array format, so the two flag bytes come after
         * however many bytes the array takes.
         */
        @Override
        protected void write(ChannelBufferOutputStream out) throws IOException {
            PacketUtils.writeArray(out, ids);
            out.writeBoolean(onlyThumbs);
            out.writeBoolean(idByContainer);
        }

        @Override
        protected void read(ChannelBufferInputStream in) throws IOException {
            // Reads the array, then the flags, in write's order.
            ids = PacketUtils.readLongArray(in);
            onlyThumbs = in.readBoolean();
            idByContainer = in.readBoolean();
        }
    }

    public static class ContainerDetailsRequestPacket extends FieldPacket {
        private long id;
        private byte mode;

        ContainerDetailsRequestPacket() {
        }

        /**
         * mode 0: id is a container id; mode 1: id is a position id.
         */
        public ContainerDetailsRequestPacket(long id, byte mode) {
            this.id = id;
            this.mode = mode;
        }

        @Override
        public short getId() {
            return 305;
        }

        /**
         * Named differently from getId, which returns the packet type (305) and not the requested
         * id.
         */
        public long getRequestedId() {
            return id;
        }

        public byte getMode() {
            return mode;
        }

        /**
         * Nine bytes in total: the 8-byte id, then the mode byte.
         */
        @Override
        protected void write(ChannelBufferOutputStream out) throws IOException {
            out.writeLong(id);
            out.writeByte(mode);
        }

        @Override
        protected void read(ChannelBufferInputStream in) throws IOException {
            id = in.readLong();
            mode = in.readByte();
        }
    }

    /**
     * Paged comment query for one container.
     */
    public static class CommentListRequestPacket extends FieldPacket {
        private long containerId;
        private long startId;
        private byte count;

        CommentListRequestPacket() {
        }

        public CommentListRequestPacket(long containerId, long startId, byte count) {
            this.containerId = containerId;
            this.startId = startId;
            this.count = count;
        }

        @Override
        public short getId() {
            return 306;
        }

        public long getContainerId() {
            return containerId;
        }

        public long getStartId() {
            return startId;
        }

        public byte getCount() {
            return count;
        }

        /**
         * 17 bytes: containerId and startId (8 each), then a one-byte count, so a page holds at
         * most 127 comments.
         */
        @Override
        protected void write(ChannelBufferOutputStream out) throws IOException {
            out.writeLong(containerId);
            out.writeLong(startId);
            out.writeByte(count);
        }

        @Override
        protected void read(ChannelBufferInputStream in) throws IOException {
            containerId = in.readLong();
            startId = in.readLong();
            count = in.readByte();
        }
    }

    /**
     * A rate and optional message for one container, with a hide flag.
     */
    public static class CommentRatePacket extends FieldPacket {
        private long containerId;
        private float rate;
        private boolean isHide;
        private String message;

        CommentRatePacket() {
        }

        public CommentRatePacket(long containerId, float rate, boolean isHide, String message) {
            this.containerId = containerId;
            this.rate = rate;
            this.isHide = isHide;
            this.message = message;
        }

        @Override
        public short getId() {
            return 307;
        }

        public long getContainerId() {
            return containerId;
        }

        public float getRate() {
            return rate;
        }

        public boolean isHide() {
            return isHide;
        }

        public String getMessage() {
            return message;
        }

        /**
         * containerId (8), rate as a 4-byte float, isHide as one byte, then the message string,
         * with null sent as empty.
         */
        @Override
        protected void write(ChannelBufferOutputStream out) throws IOException {
            out.writeLong(containerId);
            out.writeFloat(rate);
            out.writeBoolean(isHide);
            PacketUtils.writeString(out, text(message));
        }

        @Override
        protected void read(ChannelBufferInputStream in) throws IOException {
            containerId = in.readLong();
            rate = in.readFloat();
            isHide = in.readBoolean();
            message = PacketUtils.readString(in);
        }
    }

    /**
     * A single 8-byte container id and nothing else.
     */
    public static class MarkPacket extends FieldPacket {
        private long containerId;

        MarkPacket() {
        }

        public MarkPacket(long containerId) {
            this.containerId = containerId;
        }

        @Override
        public short getId() {
            return 309;
        }

        public long getContainerId() {
            return containerId;
        }

        @Override
        protected void write(ChannelBufferOutputStream out) throws IOException {
            out.writeLong(containerId);
        }

        @Override
        protected void read(ChannelBufferInputStream in) throws IOException {
            containerId = in.readLong();
        }
    }

    /**
     * Only the email string; null is sent as empty.
     */
    public static class ResetPasswordPacket extends FieldPacket {
        private String email;

        ResetPasswordPacket() {
        }

        public ResetPasswordPacket(String email) {
            this.email = email;
        }

        @Override
        public short getId() {
            return 310;
        }

        public String getEmail() {
            return email;
        }

        @Override
        protected void write(ChannelBufferOutputStream out) throws IOException {
            PacketUtils.writeString(out, text(email));
        }

        @Override
        protected void read(ChannelBufferInputStream in) throws IOException {
            email = PacketUtils.readString(in);
        }
    }

    /**
     * Login with an account from an outside service, carrying its profile fields.
     */
    public static class ExternalLoginUserPacket extends FieldPacket {
        private int clientId;
        private long userId;
        private String login;
        private String email;
        private String firstName;
        private String lastName;
        private String defaultPhone;
        private String photoUrl;

        ExternalLoginUserPacket() {
        }

        public ExternalLoginUserPacket(int clientId, long userId, String login, String email, String firstName, String lastName, String defaultPhone, String photoUrl) {
            this.clientId = clientId;
            this.userId = userId;
            this.login = login;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.defaultPhone = defaultPhone;
            this.photoUrl = photoUrl;
        }

        @Override
        public short getId() {
            return 311;
        }

        public int getClientId() {
            return clientId;
        }

        public long getUserId() {
            return userId;
        }

        public String getLogin() {
            return login;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getDefaultPhone() {
            return defaultPhone;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        /**
         * clientId (4) and userId (8) come first, then six strings in field order. The strings
         * carry no names, so read must take them in this same order.
         */
        @Override
        protected void write(ChannelBufferOutputStream out) throws IOException {
            out.writeInt(clientId);
            out.writeLong(userId);
            PacketUtils.writeString(out, text(login));
            PacketUtils.writeString(out, text(email));
            PacketUtils.writeString(out, text(firstName));
            PacketUtils.writeString(out, text(lastName));
            PacketUtils.writeString(out, text(defaultPhone));
            PacketUtils.writeString(out, text(photoUrl));
        }

        @Override
        protected void read(ChannelBufferInputStream in) throws IOException {
            clientId = in.readInt();
            userId = in.readLong();
            login = PacketUtils.readString(in);
            email = PacketUtils.readString(in);
            firstName = PacketUtils.readString(in);
            lastName = PacketUtils.readString(in);
            defaultPhone = PacketUtils.readString(in);
            photoUrl = PacketUtils.readString(in);
        }
    }

    /**
     * A single 4-byte map id.
     */
    public static class MapFileRequestPacket extends FieldPacket {
        private int mapId;

        MapFileRequestPacket() {
        }

        public MapFileRequestPacket(int mapId) {
            this.mapId = mapId;
        }

        @Override
        public short getId() {
            return 312;
        }

        public int getMapId() {
            return mapId;
        }

        @Override
        protected void write(ChannelBufferOutputStream out) throws IOException {
            out.writeInt(mapId);
        }

        @Override
        protected void read(ChannelBufferInputStream in) throws IOException {
            mapId = in.readInt();
        }
    }

    /**
     * A request without data: the code says what is asked (302 markets, 308 countries).
     */
    public static class RequestPacket extends FieldPacket {
        /**
         * Separate from getId: every RequestPacket has id 313, and code selects what is asked.
         */
        private int code;

        RequestPacket() {
        }

        public RequestPacket(int code) {
            this.code = code;
        }

        @Override
        public short getId() {
            return 313;
        }

        public int getCode() {
            return code;
        }

        /**
         * The body is just the 4-byte code.
         */
        @Override
        protected void write(ChannelBufferOutputStream out) throws IOException {
            out.writeInt(code);
        }

        @Override
        protected void read(ChannelBufferInputStream in) throws IOException {
            code = in.readInt();
        }
    }

    /**
     * Sends an array of container ids in PacketUtils' array format.
     */
    public static class ContainerImageIdRequestPacket extends FieldPacket {
        private long[] containerIds;

        ContainerImageIdRequestPacket() {
        }

        public ContainerImageIdRequestPacket(long[] containerIds) {
            this.containerIds = containerIds;
        }

        @Override
        public short getId() {
            return 314;
        }

        public long[] getContainerIds() {
            return containerIds;
        }

        @Override
        protected void write(ChannelBufferOutputStream out) throws IOException {
            PacketUtils.writeArray(out, containerIds);
        }

        @Override
        protected void read(ChannelBufferInputStream in) throws IOException {
            containerIds = PacketUtils.readLongArray(in);
        }
    }

//== RESPONSES =================================================================================

    public static class ResponsePacket extends AnswerPacket {

        /**
         * Used for answers that carry only the header.
         */
        ResponsePacket() {
        }

        public ResponsePacket(int requestCode, int resultCode) {
            super(requestCode, resultCode);
        }

        @Override
        public short getId() {
            return 201;
        }

        /**
         * No body, because the 8-byte header already gives the request and its result.
         */
        @Override
        protected void writeData(ChannelBufferOutputStream out) {
        }

        @Override
        protected void readData(ChannelBufferInputStream in) {
        }
    }

    public static class LoginResponsePacket extends AnswerPacket {
        private String token;
        private DatabaseClasses.User user;

        LoginResponsePacket() {
        }

        /**
         * user may be null (a refused login).
         */
        public LoginResponsePacket(int requestCode, int resultCode, String token, DatabaseClasses.User user) {
            super(requestCode, resultCode);
            this.token = token;
            this.user = user;
        }

        @Override
        public short getId() {
            return 4;
        }

        public String getToken() {
            return token;
        }

        public DatabaseClasses.User getUser() {
            return user;
        }

        /**
         * A presence byte comes before the user, so a refused login can send no user; read mirrors
         * it and leaves user null when the byte is false. token has no presence byte, so a null
         * token arrives the same as an empty one.
         */
        @Override
        protected void writeData(ChannelBufferOutputStream out) throws IOException {
            PacketUtils.writeString(out, text(token));
            out.writeBoolean(user != null);
            if (user != null) user.write(out);
        }

        @Override
        protected void readData(ChannelBufferInputStream in) throws IOException {
            token = PacketUtils.readString(in);
            user = in.readBoolean() ? DatabaseClasses.User.read(in) : null;
        }
    }

    public static class MarketListResponsePacket extends AnswerPacket {
        private DatabaseClasses.Market[] markets;

        MarketListResponsePacket() {
        }

        public MarketListResponsePacket(int requestCode, int resultCode, DatabaseClasses.Market[] markets) {
            super(requestCode, resultCode);
            this.markets = markets;
        }

        @Override
        public short getId() {
            return 5;
        }

        public DatabaseClasses.Market[] getMarkets() {
            return markets;
        }

        /**
         * The count goes out as a plain int, followed by each market. readCount on the receiving
         * side checks this count against the bytes left.
         */
        @Override
        protected void writeData(ChannelBufferOutputStream out) throws IOException {
            out.writeInt(markets.length);
            for (DatabaseClasses.Market market : markets) market.write(out);
        }

        @Override
        protected void readData(ChannelBufferInputStream in) throws IOException {
            // The array is sized from the checked count, then filled in wire order.
            markets = new DatabaseClasses.Market[readCount(in)];
            for (int i = 0; i < markets.length; i++) markets[i] = DatabaseClasses.Market.read(in);
        }
    }

    public static class ContainerListResponsePacket extends AnswerPacket {
        private DatabaseClasses.Container[] containersData;

        ContainerListResponsePacket() {
        }

        public ContainerListResponsePacket(int requestCode, int resultCode, DatabaseClasses.Container[] containersData) {
            super(requestCode, resultCode);
            this.containersData = containersData;
        }

        @Override
        public short getId() {
            return 7;
        }

        public DatabaseClasses.Container[] getContainersData() {
            return containersData;
        }

        /**
         * Same shape as the market list: an int count, then each container written by
         * DatabaseClasses.Container.
         */
        @Override
        protected void writeData(ChannelBufferOutputStream out) throws IOException {
            out.writeInt(containersData.length);
            for (DatabaseClasses.Container container : containersData) container.write(out);
        }

        @Override
        protected void readData(ChannelBufferInputStream in) throws IOException {
            // The count is checked by readCount before the array is allocated.
            containersData = new DatabaseClasses.Container[readCount(in)];
            for (int i = 0; i < containersData.length; i++) containersData[i] = DatabaseClasses.Container.read(in);
        }
    }

    /**
     * Images (or, answering a request for image ids, only their ids with empty bytes).
     */
    public static class ContainerImageListResponsePacket extends AnswerPacket {
        private Image[] images;

        /**
         * Nested record that is written field by field by the enclosing packet rather than through
         * a write method of its own.
         */
        public static class Image {
            private long imageId;
            private long containerId;
            private byte[] bytes;

            public Image(long imageId, long containerId, byte[] bytes) {
                this.imageId = imageId;
                this.containerId = containerId;
                this.bytes = bytes;
            }

            public long getImageId() {
                return imageId;
            }

            public long getContainerId() {
                return containerId;
            }

            public byte[] getBytes() {
                return bytes;
            }
        }

        ContainerImageListResponsePacket() {
        }

        public ContainerImageListResponsePacket(int requestCode, int resultCode, Image[] images) {
            super(requestCode, resultCode);
            this.images = images;
        }

        @Override
        public short getId() {
            return 10;
        }

        public Image[] getImages() {
            return images;
        }

        /**
         * For each image: imageId and containerId (8 each), then its bytes as an array.
         */
        @Override
        protected void writeData(ChannelBufferOutputStream out) throws IOException {
            out.writeInt(images.length);
            for (Image image : images) {
                out.writeLong(image.imageId);
                out.writeLong(image.containerId);
                PacketUtils.writeArray(out, image.bytes);
            }
        }

        @Override
        protected void readData(ChannelBufferInputStream in) throws IOException {
            images = new Image[readCount(in)];
            for (int i = 0; i < images.length; i++) {
                // Argument evaluation runs left to right, so the two ids are read before the
                // bytes, as they were written.
                images[i] = new Image(in.readLong(), in.readLong(), PacketUtils.readByteArray(in));
            }
        }
    }

    public static class ContainerDetailsResponsePacket extends AnswerPacket {
        private DatabaseClasses.Container container;
        private DatabaseClasses.ContainerPosition position;
        private long[] imageIds;
        private float userRate;
        private int markCount;

        ContainerDetailsResponsePacket() {
        }

        /**
         * container and position may be null (a refused request); userRate is the asking user's
         * rate in percent (0 when none), markCount the number of marks taken on the container.
         */
        public ContainerDetailsResponsePacket(int requestCode, int resultCode, DatabaseClasses.Container container,
                                              DatabaseClasses.ContainerPosition position, long[] imageIds, float userRate, int markCount) {
            super(requestCode, resultCode);
            this.container = container;
            this.position = position;
            this.imageIds = imageIds;
            this.userRate = userRate;
            this.markCount = markCount;
        }

        @Override
        public short getId() {
            return 14;
        }

        public DatabaseClasses.Container getContainer() {
            return container;
        }

        public DatabaseClasses.ContainerPosition getPosition() {
            return position;
        }

        public long[] getImageIds() {
            return imageIds;
        }

        public float getUserRate() {
            return userRate;
        }

        public int getMarkCount() {
            return markCount;
        }

        /**
         * Two separate presence bytes guard container and position, so either can be null on its
         * own. imageIds, userRate and markCount follow unconditionally.
         */
        @Override
        protected void writeData(ChannelBufferOutputStream out) throws IOException {
            out.writeBoolean(container != null);
            if (container != null) container.write(out);
            out.writeBoolean(position != null);
            if (position != null) position.write(out);
            PacketUtils.writeArray(out, imageIds);
            out.writeFloat(userRate);
            out.writeInt(markCount);
        }

        @Override
        protected void readData(ChannelBufferInputStream in) throws IOException {
            // Each boolean is read just before the record it guards, matching writeData's
            // interleaving.
            container = in.readBoolean() ? DatabaseClasses.Container.read(in) : null;
            position = in.readBoolean() ? DatabaseClasses.ContainerPosition.read(in) : null;
            imageIds = PacketUtils.readLongArray(in);
            userRate = in.readFloat();
            markCount = in.readInt();
        }
    }

    public static class CommentListResponsePacket extends AnswerPacket {
        private Comment[] comments;

        /**
         * Answer-side comment, separate from the model Comment class: the author comes as a name
         * string, not a user id.
         */
        public static class Comment {
            private long id;
            private String authorName;
            private String text;
            /** The author's rate of the container in percent (0 when none). */
            private float rate;
            /** Milliseconds since the epoch. */
            private long date;

            public Comment(long id, String authorName, String text, float rate, long date) {
                this.id = id;
                this.authorName = authorName;
                this.text = text;
                this.rate = rate;
                this.date = date;
            }

            public long getId() {
                return id;
            }

            public String getAuthorName() {
                return authorName;
            }

            public String getText() {
                return text;
            }

            public float getRate() {
                return rate;
            }

            public long getDate() {
                return date;
            }
        }

        CommentListResponsePacket() {
        }

        public CommentListResponsePacket(int requestCode, int resultCode, Comment[] comments) {
            super(requestCode, resultCode);
            this.comments = comments;
        }

        @Override
        public short getId() {
            return 16;
        }

        public Comment[] getComments() {
            return comments;
        }

        /**
         * For each comment: id (8), authorName, text, rate (4), date (8), which is 20 fixed bytes
         * besides the two strings.
         */
        @Override
        protected void writeData(ChannelBufferOutputStream out) throws IOException {
            out.writeInt(comments.length);
            for (Comment comment : comments) {
                out.writeLong(comment.id);
                PacketUtils.writeString(out, text(comment.authorName));
                PacketUtils.writeString(out, text(comment.text));
                out.writeFloat(comment.rate);
                out.writeLong(comment.date);
            }
        }

        @Override
        protected void readData(ChannelBufferInputStream in) throws IOException {
            comments = new Comment[readCount(in)];
            for (int i = 0; i < comments.length; i++) {
                // The five values are read in write's order through left-to-right argument
                // evaluation.
                comments[i] = new Comment(in.readLong(), PacketUtils.readString(in), PacketUtils.readString(in),
                        in.readFloat(), in.readLong());
            }
        }
    }

    public static class CountryListResponsePacket extends AnswerPacket {
        private DatabaseClasses.Country[] countries;

        CountryListResponsePacket() {
        }

        public CountryListResponsePacket(int requestCode, int resultCode, DatabaseClasses.Country[] countries) {
            super(requestCode, resultCode);
            this.countries = countries;
        }

        @Override
        public short getId() {
            return 20;
        }

        public DatabaseClasses.Country[] getCountries() {
            return countries;
        }

        /**
         * Each country goes through DatabaseClasses.Country.write, so a null id arrives as 0.
         */
        @Override
        protected void writeData(ChannelBufferOutputStream out) throws IOException {
            out.writeInt(countries.length);
            for (DatabaseClasses.Country country : countries) country.write(out);
        }

        @Override
        protected void readData(ChannelBufferInputStream in) throws IOException {
            countries = new DatabaseClasses.Country[readCount(in)];
            for (int i = 0; i < countries.length; i++) countries[i] = DatabaseClasses.Country.read(in);
        }
    }

    public static class CategoryGoodResponsePacket extends AnswerPacket {
        private DatabaseClasses.GoodType[] goodTypes;

        CategoryGoodResponsePacket() {
        }

        public CategoryGoodResponsePacket(int requestCode, int resultCode, DatabaseClasses.GoodType[] goodTypes) {
            super(requestCode, resultCode);
            this.goodTypes = goodTypes;
        }

        @Override
        public short getId() {
            return 40;
        }

        public DatabaseClasses.GoodType[] getGoodTypes() {
            return goodTypes;
        }

        /**
         * An int count, then each good type as a 4-byte id and a name.
         */
        @Override
        protected void writeData(ChannelBufferOutputStream out) throws IOException {
            out.writeInt(goodTypes.length);
            for (DatabaseClasses.GoodType goodType : goodTypes) goodType.write(out);
        }

        @Override
        protected void readData(ChannelBufferInputStream in) throws IOException {
            goodTypes = new DatabaseClasses.GoodType[readCount(in)];
            for (int i = 0; i < goodTypes.length; i++) goodTypes[i] = DatabaseClasses.GoodType.read(in);
        }
    }

    public static class MapFileResponsePacket extends AnswerPacket {
        private int mapId;
        private String fileName;
        private byte[] fileBytes;

        MapFileResponsePacket() {
        }

        public MapFileResponsePacket(int requestCode, int resultCode, int mapId, String fileName, byte[] fileBytes) {
            super(requestCode, resultCode);
            this.mapId = mapId;
            this.fileName = fileName;
            this.fileBytes = fileBytes;
        }

        @Override
        public short getId() {
            return 32;
        }

        public int getMapId() {
            return mapId;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getFileBytes() {
            return fileBytes;
        }

        /**
         * mapId (4), the file name, then the file bytes. The whole file travels in this one
         * packet, so it has to fit, with the header and name, within
         * ClientPipelineFactory.MAX_FRAME_LENGTH (64 MiB).
         */
        @Override
        protected void writeData(ChannelBufferOutputStream out) throws IOException {
            out.writeInt(mapId);
            PacketUtils.writeString(out, text(fileName));
            PacketUtils.writeArray(out, fileBytes);
        }

        @Override
        protected void readData(ChannelBufferInputStream in) throws IOException {
            // Read in write's order: mapId, then the name, then the bytes.
            mapId = in.readInt();
            fileName = PacketUtils.readString(in);
            fileBytes = PacketUtils.readByteArray(in);
        }
    }
}
