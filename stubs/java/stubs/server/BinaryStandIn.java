// Stands in for the Bazar binary server (Netty 3, port 55777) that NetworkController talks to: it reads the
// request packets and answers them with the app's own packet classes and framing, from the shared BazarState.
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralnorex.bazar.client.model.DatabaseClasses;
import com.ralnorex.bazar.client.networking.ClientPipelineFactory;
import com.ralnorex.bazar.client.networking.Packet;
import com.ralnorex.bazar.client.networking.PacketFrameDecoder;
import com.ralnorex.bazar.client.networking.PacketFrameEncoder;
import com.ralnorex.bazar.client.networking.PacketsEnumerator;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class BinaryStandIn {

    public static final int RESULT_OK = 0;
    public static final int RESULT_WRONG_LOGIN = 1;
    public static final int RESULT_UNKNOWN_MAIL = 2;
    public static final int RESULT_MAIL_TAKEN = 3;
    public static final int RESULT_NOT_LOGGED_IN = 4;
    public static final int RESULT_UNKNOWN_CONTAINER = 5;
    public static final int RESULT_UNKNOWN_IMAGE = 6;
    public static final int RESULT_UNKNOWN_MAP = 7;
    public static final int RESULT_UNKNOWN_REQUEST = 8;
    public static final int RESULT_MISSING_FIELDS = 9;
    public static final int RESULT_EMPTY_COMMENT = 10;

    /** Filter text of NetworkController.requestOnlyUserRateContainerList. */
    public static final String ONLY_USER_RATED = "get.only_user_rated";

    /** An image id is its container's id times this, plus the image's index in the container's "file" list. */
    public static final long IMAGES_PER_CONTAINER = 100;

    public static Channel start(final BazarState state, int port) {
        ServerBootstrap bootstrap = new ServerBootstrap(
                new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                ChannelPipeline pipeline = ClientPipelineFactory.createPacketPipeline(new PacketFrameDecoder(), new PacketFrameEncoder());
                pipeline.addLast("handler", new Session(state));
                return pipeline;
            }
        });
        bootstrap.setOption("reuseAddress", true);
        bootstrap.setOption("child.tcpNoDelay", true);
        return bootstrap.bind(new InetSocketAddress("127.0.0.1", port));
    }

    /** One connection; a login on it makes its user. */
    private static class Session extends SimpleChannelUpstreamHandler {
        private final BazarState state;
        private String token;

        Session(BazarState state) {
            this.state = state;
        }

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
            Packet answer = answer((Packet) e.getMessage());
            if (answer != null) {
                e.getChannel().write(answer);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            System.err.println("BinaryStandIn: " + e.getCause());
            e.getChannel().close();
        }

        private Packet answer(Packet packet) throws IOException {
            switch (packet.getId()) {
                case 300: return createUser((PacketsEnumerator.CreateUserPacket) packet);
                case 301: return login((PacketsEnumerator.LoginUserPacket) packet);
                case 303: return containerList((PacketsEnumerator.ContainerListRequestPacket) packet);
                case 304: return images((PacketsEnumerator.ContainerImageRequestPacket) packet);
                case 305: return details((PacketsEnumerator.ContainerDetailsRequestPacket) packet);
                case 306: return comments((PacketsEnumerator.CommentListRequestPacket) packet);
                case 307: return commentRate((PacketsEnumerator.CommentRatePacket) packet);
                case 309: return mark((PacketsEnumerator.MarkPacket) packet);
                case 310: return resetPassword((PacketsEnumerator.ResetPasswordPacket) packet);
                case 311: return loginExternal((PacketsEnumerator.ExternalLoginUserPacket) packet);
                case 312: return mapFile((PacketsEnumerator.MapFileRequestPacket) packet);
                case 313: return request((PacketsEnumerator.RequestPacket) packet);
                case 314: return imageIds((PacketsEnumerator.ContainerImageIdRequestPacket) packet);
                default:
                    System.err.println("BinaryStandIn: no answer to packet " + packet.getId());
                    return null;
            }
        }

        private Packet createUser(PacketsEnumerator.CreateUserPacket packet) {
            DatabaseClasses.User user = packet.getUser();
            if (!packet.isUpdate()) {
                if (isEmpty(user.getName()) || isEmpty(user.getMail()) || isEmpty(user.getPassword())) {
                    return new PacketsEnumerator.ResponsePacket(300, RESULT_MISSING_FIELDS);
                }
                BazarState.Account account = state.register(user.getName(), user.getMail(), user.getPassword(), user.getAvatarImageBytes());
                return new PacketsEnumerator.ResponsePacket(300, account == null ? RESULT_MAIL_TAKEN : RESULT_OK);
            }
            String userToken = isEmpty(user.getToken()) ? token : user.getToken();
            if (state.byToken(userToken) == null) {
                return new PacketsEnumerator.ResponsePacket(300, RESULT_NOT_LOGGED_IN);
            }
            boolean updated = state.update(userToken, user.getName(), user.getMail(), user.getPassword(), user.getAvatarImageBytes());
            return new PacketsEnumerator.ResponsePacket(300, updated ? RESULT_OK : RESULT_MAIL_TAKEN);
        }

        private Packet login(PacketsEnumerator.LoginUserPacket packet) {
            String newToken = state.login(packet.getLogin(), packet.getPassword());
            if (newToken == null) {
                return new PacketsEnumerator.LoginResponsePacket(301, RESULT_WRONG_LOGIN, "", null);
            }
            token = newToken;
            return new PacketsEnumerator.LoginResponsePacket(301, RESULT_OK, token, user(state.byToken(token)));
        }

        private Packet loginExternal(PacketsEnumerator.ExternalLoginUserPacket packet) {
            BazarState.Account account = state.loginExternal(packet.getClientId(), packet.getUserId(), packet.getLogin(),
                    packet.getEmail(), packet.getFirstName(), packet.getLastName(), packet.getDefaultPhone(), packet.getPhotoUrl());
            token = account.token;
            return new PacketsEnumerator.LoginResponsePacket(311, RESULT_OK, token, user(account));
        }

        private Packet resetPassword(PacketsEnumerator.ResetPasswordPacket packet) {
            boolean known = state.resetPassword(packet.getEmail());
            return new PacketsEnumerator.ResponsePacket(310, known ? RESULT_OK : RESULT_UNKNOWN_MAIL);
        }

        private Packet request(PacketsEnumerator.RequestPacket packet) {
            switch (packet.getCode()) {
                case 302:
                    List<DatabaseClasses.Market> markets = new ArrayList<>();
                    for (JsonNode market : state.markets()) {
                        markets.add(new DatabaseClasses.Market(market.path("id").asInt(), market.path("name").asText(),
                                market.path("lat").asDouble(), market.path("lng").asDouble()));
                    }
                    return new PacketsEnumerator.MarketListResponsePacket(302, RESULT_OK, markets.toArray(new DatabaseClasses.Market[0]));
                case 308:
                    List<String> names = state.countries();
                    DatabaseClasses.Country[] countries = new DatabaseClasses.Country[names.size()];
                    for (int i = 0; i < countries.length; i++) {
                        countries[i] = new DatabaseClasses.Country((long) i + 1, names.get(i));
                    }
                    return new PacketsEnumerator.CountryListResponsePacket(308, RESULT_OK, countries);
                default:
                    return new PacketsEnumerator.ResponsePacket(packet.getCode(), RESULT_UNKNOWN_REQUEST);
            }
        }

        private Packet containerList(PacketsEnumerator.ContainerListRequestPacket packet) {
            boolean onlyRated = ONLY_USER_RATED.equals(packet.getFilterText());
            if (onlyRated && state.byToken(token) == null) {
                return new PacketsEnumerator.ContainerListResponsePacket(303, RESULT_NOT_LOGGED_IN, new DatabaseClasses.Container[0]);
            }
            String filter = onlyRated || packet.getFilterText() == null ? "" : packet.getFilterText().toLowerCase(Locale.ROOT);
            List<JsonNode> organizations = new ArrayList<>(state.organizations());
            organizations.sort(Comparator.comparingLong(o -> o.path("id").asLong()));
            List<DatabaseClasses.Container> result = new ArrayList<>();
            for (JsonNode organization : organizations) {
                if (result.size() >= packet.getCount()) {
                    break;
                }
                if (organization.path("id").asLong() <= packet.getStartId()) continue;
                if (onlyRated && !(starOf(organization, token) > 0)) continue;
                if (!filter.isEmpty() && !searchText(organization).contains(filter)) continue;
                if (packet.getMarketId() != -1 && organization.path("market_id").asInt() != packet.getMarketId()) continue;
                if (packet.getCountryId() != -1 && !countryIds(organization).contains(packet.getCountryId())) continue;
                if (packet.getPriceCategoryId() != -1 && organization.path("price_cat").asInt() != packet.getPriceCategoryId()) continue;
                result.add(container(organization));
            }
            return new PacketsEnumerator.ContainerListResponsePacket(303, RESULT_OK, result.toArray(new DatabaseClasses.Container[0]));
        }

        private Packet details(PacketsEnumerator.ContainerDetailsRequestPacket packet) {
            JsonNode organization = null;
            if (packet.getMode() == 0) {
                organization = state.organizationById(packet.getRequestedId());
            } else if (packet.getMode() == 1) {
                for (JsonNode candidate : state.organizations()) {
                    if (candidate.path("position_id").asLong() == packet.getRequestedId()) {
                        organization = candidate;
                        break;
                    }
                }
            } else {
                return new PacketsEnumerator.ContainerDetailsResponsePacket(305, RESULT_UNKNOWN_REQUEST, null, null, new long[0], 0, 0);
            }
            if (organization == null) {
                return new PacketsEnumerator.ContainerDetailsResponsePacket(305, RESULT_UNKNOWN_CONTAINER, null, null, new long[0], 0, 0);
            }
            long id = organization.path("id").asLong();
            long[] imageIds = new long[organization.path("file").size()];
            for (int i = 0; i < imageIds.length; i++) {
                imageIds[i] = id * IMAGES_PER_CONTAINER + i;
            }
            DatabaseClasses.ContainerPosition position = new DatabaseClasses.ContainerPosition(organization.path("position_id").asLong(),
                    organization.path("market_id").asInt(), organization.path("address").asText(),
                    organization.path("lat").asDouble(), organization.path("lng").asDouble());
            return new PacketsEnumerator.ContainerDetailsResponsePacket(305, RESULT_OK, container(organization), position, imageIds,
                    percent(starOf(organization, token)), state.marks(oid(organization)));
        }

        private Packet imageIds(PacketsEnumerator.ContainerImageIdRequestPacket packet) {
            List<PacketsEnumerator.ContainerImageListResponsePacket.Image> images = new ArrayList<>();
            for (long containerId : packet.getContainerIds()) {
                JsonNode organization = state.organizationById(containerId);
                if (organization == null) {
                    return new PacketsEnumerator.ContainerImageListResponsePacket(314, RESULT_UNKNOWN_CONTAINER,
                            new PacketsEnumerator.ContainerImageListResponsePacket.Image[0]);
                }
                for (int i = 0; i < organization.path("file").size(); i++) {
                    images.add(new PacketsEnumerator.ContainerImageListResponsePacket.Image(containerId * IMAGES_PER_CONTAINER + i,
                            containerId, new byte[0]));
                }
            }
            return new PacketsEnumerator.ContainerImageListResponsePacket(314, RESULT_OK,
                    images.toArray(new PacketsEnumerator.ContainerImageListResponsePacket.Image[0]));
        }

        private Packet images(PacketsEnumerator.ContainerImageRequestPacket packet) throws IOException {
            File folder = new File(state.dataDir(), packet.isOnlyThumbs() ? "uploads/thumb" : "uploads/compressed");
            List<PacketsEnumerator.ContainerImageListResponsePacket.Image> images = new ArrayList<>();
            for (long id : packet.getIds()) {
                long containerId = packet.isIdByContainer() ? id : id / IMAGES_PER_CONTAINER;
                JsonNode organization = state.organizationById(containerId);
                if (organization == null) {
                    return new PacketsEnumerator.ContainerImageListResponsePacket(304,
                            packet.isIdByContainer() ? RESULT_UNKNOWN_CONTAINER : RESULT_UNKNOWN_IMAGE,
                            new PacketsEnumerator.ContainerImageListResponsePacket.Image[0]);
                }
                JsonNode files = organization.path("file");
                int first = packet.isIdByContainer() ? 0 : (int) (id % IMAGES_PER_CONTAINER);
                int last = packet.isIdByContainer() ? files.size() - 1 : first;
                for (int i = first; i <= last; i++) {
                    File file = new File(folder, files.path(i).asText());
                    if (!files.has(i) || !file.isFile()) {
                        return new PacketsEnumerator.ContainerImageListResponsePacket(304, RESULT_UNKNOWN_IMAGE,
                                new PacketsEnumerator.ContainerImageListResponsePacket.Image[0]);
                    }
                    images.add(new PacketsEnumerator.ContainerImageListResponsePacket.Image(containerId * IMAGES_PER_CONTAINER + i,
                            containerId, Files.readAllBytes(file.toPath())));
                }
            }
            return new PacketsEnumerator.ContainerImageListResponsePacket(304, RESULT_OK,
                    images.toArray(new PacketsEnumerator.ContainerImageListResponsePacket.Image[0]));
        }

        /** Comments oldest first, numbered from 1 in that order; startId and count page through them. */
        private Packet comments(PacketsEnumerator.CommentListRequestPacket packet) {
            JsonNode organization = state.organizationById(packet.getContainerId());
            if (organization == null) {
                return new PacketsEnumerator.CommentListResponsePacket(306, RESULT_UNKNOWN_CONTAINER,
                        new PacketsEnumerator.CommentListResponsePacket.Comment[0]);
            }
            List<BazarState.CommentRecord> records = state.comments(oid(organization));
            List<PacketsEnumerator.CommentListResponsePacket.Comment> result = new ArrayList<>();
            for (int number = 1; number <= records.size() && result.size() < packet.getCount(); number++) {
                if (number <= packet.getStartId()) continue;
                BazarState.CommentRecord record = records.get(records.size() - number);
                BazarState.Account author = state.byId(record.userOid);
                result.add(new PacketsEnumerator.CommentListResponsePacket.Comment(number, author == null ? "" : author.name,
                        record.text, author == null ? 0 : percent(starOf(organization, author.token)), record.date.getTime()));
            }
            return new PacketsEnumerator.CommentListResponsePacket(306, RESULT_OK,
                    result.toArray(new PacketsEnumerator.CommentListResponsePacket.Comment[0]));
        }

        private Packet commentRate(PacketsEnumerator.CommentRatePacket packet) {
            if (state.byToken(token) == null) {
                return new PacketsEnumerator.ResponsePacket(307, RESULT_NOT_LOGGED_IN);
            }
            JsonNode organization = state.organizationById(packet.getContainerId());
            if (organization == null) {
                return new PacketsEnumerator.ResponsePacket(307, RESULT_UNKNOWN_CONTAINER);
            }
            int star = Math.round(packet.getRate() * 3 / 100);
            boolean hasText = !isEmpty(packet.getMessage()) && !packet.getMessage().trim().isEmpty();
            if (star <= 0 && !hasText) {
                return new PacketsEnumerator.ResponsePacket(307, RESULT_EMPTY_COMMENT);
            }
            if (star > 0) {
                state.putStar(oid(organization), token, star);
            }
            if (hasText) {
                state.addComment(oid(organization), token, packet.getMessage());
            }
            return new PacketsEnumerator.ResponsePacket(307, RESULT_OK);
        }

        private Packet mark(PacketsEnumerator.MarkPacket packet) {
            if (state.byToken(token) == null) {
                return new PacketsEnumerator.ResponsePacket(309, RESULT_NOT_LOGGED_IN);
            }
            JsonNode organization = state.organizationById(packet.getContainerId());
            if (organization == null) {
                return new PacketsEnumerator.ResponsePacket(309, RESULT_UNKNOWN_CONTAINER);
            }
            state.addMark(oid(organization), token);
            return new PacketsEnumerator.ResponsePacket(309, RESULT_OK);
        }

        private Packet mapFile(PacketsEnumerator.MapFileRequestPacket packet) throws IOException {
            for (JsonNode map : state.maps()) {
                File file = new File(new File(state.dataDir(), "maps"), map.path("file").asText());
                if (map.path("id").asInt() == packet.getMapId() && file.isFile()) {
                    return new PacketsEnumerator.MapFileResponsePacket(312, RESULT_OK, packet.getMapId(), file.getName(),
                            Files.readAllBytes(file.toPath()));
                }
            }
            return new PacketsEnumerator.MapFileResponsePacket(312, RESULT_UNKNOWN_MAP, packet.getMapId(), "", new byte[0]);
        }

        private DatabaseClasses.User user(BazarState.Account account) {
            return new DatabaseClasses.User(account.oid, account.name, account.mail, "", account.token, account.avatarBytes);
        }

        private DatabaseClasses.Container container(JsonNode organization) {
            List<Long> countryIds = countryIds(organization);
            List<String> goods = new ArrayList<>();
            organization.path("gooods").forEach(g -> goods.add(g.asText()));
            return new DatabaseClasses.Container(organization.path("id").asLong(), organization.path("name").asText(),
                    organization.path("market_id").asInt(), organization.path("position_id").asLong(),
                    countryIds.isEmpty() ? 0 : countryIds.get(0), organization.path("price_cat").asInt(),
                    (float) (state.averageStar(oid(organization)) * 100 / 3), organization.path("discont").asInt(),
                    organization.path("description").asText(), String.join(", ", goods), organization.path("contacts").asText());
        }

        private List<Long> countryIds(JsonNode organization) {
            List<Long> ids = new ArrayList<>();
            for (JsonNode country : organization.path("country")) {
                int index = state.countries().indexOf(country.asText());
                if (index >= 0) {
                    ids.add((long) index + 1);
                }
            }
            return ids;
        }

        private int starOf(JsonNode organization, String userToken) {
            Integer star = state.myStar(oid(organization), userToken);
            return star == null ? 0 : star;
        }

        private static String searchText(JsonNode organization) {
            StringBuilder text = new StringBuilder(organization.path("name").asText()).append('\n')
                    .append(organization.path("description").asText());
            organization.path("gooods").forEach(g -> text.append('\n').append(g.asText()));
            return text.toString().toLowerCase(Locale.ROOT);
        }

        private static String oid(JsonNode organization) {
            return organization.path("_id").path("$oid").asText();
        }

        private static float percent(int star) {
            return star * 100f / 3;
        }

        private static boolean isEmpty(String value) {
            return value == null || value.isEmpty();
        }
    }
}
