/*
 * Runs NetworkController's request methods against the local servers that StubServers starts from
 * stubs/data, and checks each answer against BazarState, which holds the server side's accounts,
 * organizations, markets, countries and maps. Every test starts by dropping any old connection and
 * opening a new one, so no login or pending request carries over. The nested Answer records the
 * one callback a request gets, and the test thread blocks on its latch for up to 10 s. Each
 * request is matched by its numeric request code (300 register and update, 301 login, 303
 * container lists and so on), and the test checks that code together with the result.
 * NetworkController and ClientWorker keep their connection settings and the live worker in static
 * fields, which is why setUp and tearDown reset them.
 */
package com.ralnorex.bazar.client.networking;

import com.ralnorex.BazarKG.TestSupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralnorex.bazar.client.model.DatabaseClasses;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.BazarState;
import stubs.server.BinaryStandIn;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class NetworkControllerTest {

    /**
     * Relative path, resolved against the working directory; the same folder feeds the servers and
     * supplies the expected image and map bytes that are read straight from disk below.
     */
    private static final File DATA = new File("stubs/data");

    /**
     * Accounts registered in one test stay in this state for the rest of the run, so tests use
     * freshMail and compare counts before and after rather than absolute values.
     */
    private BazarState state;

    /** Collects the one answer a request gets; handlers run on Netty's (or the sender's) thread. */
    private static final class Answer implements IRequestResultHandler {
        /**
         * A count of one means only the first callback releases await; a later callback would
         * still overwrite the fields, but no test waits for it.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * The fields are volatile because they are written on the callback thread and read on the
         * test thread.
         */
        private volatile int requestCode;
        private volatile int resultCode;
        private volatile boolean error;
        private volatile Packet packet;

        @Override
        public void onResponse(int requestCode, int resultCode) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            done.countDown();
        }

        @Override
        public void onError(int requestCode, int resultCode) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            // onError and onResponse carry the same two codes, so this flag is the only way result
            // and packet can tell a refused request from an answered one.
            error = true;
            done.countDown();
        }

        @Override
        public void onPackedReceived(int requestCode, Packet packet) {
            // A packet answer leaves resultCode at its default of 0; the real result code is read
            // from the packet itself.
            this.requestCode = requestCode;
            this.packet = packet;
            done.countDown();
        }

        private Answer await() throws InterruptedException {
            // await returns false on timeout, and this assertion fails the test then instead of
            // letting it read unset fields.
            assertTrue("no answer within 10 s", done.await(10, TimeUnit.SECONDS));
            return this;
        }

        /** The result code of a plain answer (ResponsePacket) to the request code. */
        int result(int expectedRequestCode) throws InterruptedException {
            await();
            assertFalse("onError " + resultCode, error);
            // A typed packet here would mean the request got a full response instead of the plain
            // result it is expected to get.
            assertNull(packet);
            assertEquals(expectedRequestCode, requestCode);
            return resultCode;
        }

        <T extends Packet> T packet(int expectedRequestCode, Class<T> type) throws InterruptedException {
            await();
            assertFalse("onError " + resultCode, error);
            assertEquals(expectedRequestCode, requestCode);
            // This also fails when packet is null, for example when onResponse or onError fired
            // instead, and the message shows what arrived.
            assertTrue("got " + packet, type.isInstance(packet));
            return type.cast(packet);
        }
    }

    @Before
    public void setUp() throws Exception {
        state = StubServers.startOnce(DATA, TestSupport.HTTP_PORT, TestSupport.BINARY_PORT);
        // The field is static, so a value left by an earlier test would otherwise reach this
        // connection.
        ClientWorker.connectionEvent = null;
        // Closes whatever an earlier test left open before the address and port are set for this
        // one.
        dropConnection();
        NetworkController.setIpAddress("127.0.0.1");
        NetworkController.setPort(TestSupport.BINARY_PORT);
        // connected and up before the first request, as a caller that opens the connection first
        NetworkController.connect();
        // Polls every 20 ms for up to 10 s, because the connection counts as ready only when
        // isConnected is true and ClientWorker.instance is set.
        long end = System.currentTimeMillis() + 10000;
        while (!(NetworkController.isConnected() && ClientWorker.instance != null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("no connection to the stand-in", NetworkController.isConnected() && ClientWorker.instance != null);
    }

    @After
    public void tearDown() throws Exception {
        dropConnection();
        // requestWithoutServerGetsConnectionDisabled switches the static port to a closed one;
        // this puts it back on the binary port.
        NetworkController.setPort(TestSupport.BINARY_PORT);
    }

    /** Each test starts on a new connection, so no login carries over from another test. */
    private static void dropConnection() throws InterruptedException {
        NetworkController.disconnect();
        ClientWorker left = ClientWorker.instance;
        if (left != null && left.channel != null) {
            // a connection whose connector NetworkController no longer holds (e.g. dropped mid-connect)
            left.channel.close();
        }
        // The wait treats ClientWorker.instance turning null as the sign that the old channel has
        // fully closed; the assertion below fails the test if that takes more than 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (ClientWorker.instance != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull("the old connection is still open", ClientWorker.instance);
    }

    private static String freshMail() {
        // A random UUID keeps each address unique in the shared state, so a registration never
        // collides with one from another test.
        return "u" + UUID.randomUUID() + "@example.kg";
    }

    /** Registers an account in the shared state and logs this connection in with it. */
    private BazarState.Account loggedInUser() throws Exception {
        String mail = freshMail();
        // Registers directly in the state, with no network round trip and no avatar, so only the
        // login goes through NetworkController.
        BazarState.Account account = state.register("Айбек", mail, "secret", null);
        Answer answer = new Answer();
        NetworkController.login(mail, "secret", 0, answer);
        // Login answers with request code 301 and a LoginResponsePacket, and a result code of 0
        // means accepted.
        assertEquals(0, answer.packet(301, PacketsEnumerator.LoginResponsePacket.class).getResultCode());
        return account;
    }

    private static long[] ids(DatabaseClasses.Container[] containers) {
        long[] ids = new long[containers.length];
        for (int i = 0; i < containers.length; i++) ids[i] = containers[i].getId();
        return ids;
    }

    /**
     * Computes from the state what a container list request should return: organizations with id
     * above startId, a country entry equal to country (null accepts any), and market and price
     * category equal to the given ones (-1 accepts any), sorted by id and cut to count. For
     * example startId 0 and count 5 give the five smallest matching ids; passing the last of those
     * as startId gives the next five.
     */
    private long[] catalogueIds(long startId, int count, int marketId, String country, int priceCategory) {
        List<Long> ids = new ArrayList<>();
        for (JsonNode organization : state.organizations()) {
            long id = organization.path("id").asLong();
            boolean countryMatches = country == null;
            // country is an array, so one matching entry is enough, and |= keeps the flag true
            // once it is set; with a null country the flag starts true.
            for (JsonNode c : organization.path("country")) countryMatches |= c.asText().equals(country);
            if (id > startId && countryMatches
                    && (marketId == -1 || organization.path("market_id").asInt() == marketId)
                    && (priceCategory == -1 || organization.path("price_cat").asInt() == priceCategory)) {
                ids.add(id);
            }
        }
        return ids.stream().sorted().limit(count).mapToLong(Long::longValue).toArray();
    }

    @Test
    public void loginRefusesWrongPasswordAndAcceptsRightOne() throws Exception {
        String mail = freshMail();
        // Arbitrary bytes; the test only checks that the avatar comes back from login unchanged.
        byte[] avatar = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        state.register("Нурлан", mail, "right", avatar);

        Answer wrong = new Answer();
        NetworkController.login(mail, "wrong", 0, wrong);
        PacketsEnumerator.LoginResponsePacket refused = wrong.packet(301, PacketsEnumerator.LoginResponsePacket.class);
        assertEquals(BinaryStandIn.RESULT_WRONG_LOGIN, refused.getResultCode());
        // A refused login carries its result code but no user.
        assertNull(refused.getUser());

        Answer right = new Answer();
        NetworkController.login(mail, "right", 0, right);
        PacketsEnumerator.LoginResponsePacket accepted = right.packet(301, PacketsEnumerator.LoginResponsePacket.class);
        assertEquals(0, accepted.getResultCode());
        // The returned token must map back to this same account in the state.
        assertEquals(mail, state.byToken(accepted.getToken()).mail);
        assertEquals("Нурлан", accepted.getUser().getName());
        assertEquals(mail, accepted.getUser().getMail());
        assertArrayEquals(avatar, accepted.getUser().getAvatarImageBytes());
    }

    @Test
    public void registerThenUpdateProfile() throws Exception {
        String mail = freshMail();
        Answer registered = new Answer();
        NetworkController.register(new DatabaseClasses.User("", "Айгуль", mail, "first", "", null), registered);
        // Registration answers with a plain result under request code 300.
        assertEquals(0, registered.result(300));

        Answer again = new Answer();
        NetworkController.register(new DatabaseClasses.User("", "Другая", mail, "other", "", null), again);
        // A second registration with the same mail is refused with RESULT_MAIL_TAKEN, whatever the
        // other fields hold.
        assertEquals(BinaryStandIn.RESULT_MAIL_TAKEN, again.result(300));

        Answer login = new Answer();
        NetworkController.login(mail, "first", 0, login);
        String token = login.packet(301, PacketsEnumerator.LoginResponsePacket.class).getToken();

        String newMail = freshMail();
        Answer updated = new Answer();
        // The token from the login is passed in the user object, and the checks below find the
        // account by that token; the update also answers under request code 300.
        NetworkController.updateUser(new DatabaseClasses.User("", "Айгуль Б.", newMail, "second", token, null), updated);
        assertEquals(0, updated.result(300));
        // The new mail and the new password must both work for login after the update.
        assertNotNull(state.login(newMail, "second"));
        assertEquals("Айгуль Б.", state.byToken(token).name);
    }

    @Test
    public void resetPasswordForKnownAndUnknownMail() throws Exception {
        String mail = freshMail();
        state.register("Тимур", mail, "forgotten", null);

        Answer known = new Answer();
        NetworkController.resetPassword(mail, known);
        assertEquals(0, known.result(310));
        // After a reset the old password no longer logs in; state.login gives null for a failed
        // login.
        assertNull(state.login(mail, "forgotten"));

        Answer unknown = new Answer();
        NetworkController.resetPassword(freshMail(), unknown);
        assertEquals(BinaryStandIn.RESULT_UNKNOWN_MAIL, unknown.result(310));
    }

    @Test
    public void marketList() throws Exception {
        Answer answer = new Answer();
        NetworkController.requestMarketList(answer);
        PacketsEnumerator.MarketListResponsePacket packet = answer.packet(302, PacketsEnumerator.MarketListResponsePacket.class);
        assertEquals(0, packet.getResultCode());
        assertEquals(state.markets().size(), packet.getMarkets().length);
        // The packet must keep the state's market order, since each entry is compared index by
        // index; latitudes are compared within 1e-9.
        for (int i = 0; i < packet.getMarkets().length; i++) {
            JsonNode market = state.markets().get(i);
            assertEquals(market.path("id").asInt(), packet.getMarkets()[i].getId());
            assertEquals(market.path("name").asText(), packet.getMarkets()[i].getName());
            assertEquals(market.path("lat").asDouble(), packet.getMarkets()[i].getLatitude(), 1e-9);
        }
    }

    @Test
    public void containerListHonoursFiltersAndPages() throws Exception {
        Answer byText = new Answer();
        // The query is upper case while the check below is lower case, so matching must ignore
        // case; every result must contain the word in its name, description or goods.
        NetworkController.requestContainerList("КРОССОВКИ", -1, -1, -1, 0, (byte) 20, byText);
        DatabaseClasses.Container[] found = byText.packet(303, PacketsEnumerator.ContainerListResponsePacket.class).getContainersData();
        assertTrue(found.length > 0);
        for (DatabaseClasses.Container container : found) {
            String text = (container.getName() + container.getDescription() + container.getGoods()).toLowerCase();
            assertTrue(container.getName(), text.contains("кроссовки"));
        }

        // Country ids are 1-based positions in state.countries(), the same numbering countryList
        // checks.
        int italy = state.countries().indexOf("Италия") + 1;
        Answer filtered = new Answer();
        // The arguments are text, market 2, country, price category 3, start id 0 and page size
        // 20, matching the catalogueIds call below.
        NetworkController.requestContainerList("", 2, italy, 3, 0, (byte) 20, filtered);
        assertArrayEquals(catalogueIds(0, 20, 2, "Италия", 3),
                ids(filtered.packet(303, PacketsEnumerator.ContainerListResponsePacket.class).getContainersData()));

        Answer firstPage = new Answer();
        NetworkController.requestContainerList("", -1, -1, -1, 0, (byte) 5, firstPage);
        long[] first = ids(firstPage.packet(303, PacketsEnumerator.ContainerListResponsePacket.class).getContainersData());
        assertArrayEquals(catalogueIds(0, 5, -1, null, -1), first);

        Answer secondPage = new Answer();
        // Paging is by id: the last id of the first page is the start id, and the second page
        // holds only the ids above it.
        NetworkController.requestContainerList("", -1, -1, -1, first[4], (byte) 5, secondPage);
        assertArrayEquals(catalogueIds(first[4], 5, -1, null, -1),
                ids(secondPage.packet(303, PacketsEnumerator.ContainerListResponsePacket.class).getContainersData()));
    }

    @Test
    public void imagesByIdAndByContainer() throws Exception {
        // Organization 1's file array lists its image files in order, and both image lists are
        // compared with it position by position.
        JsonNode files = state.organizationById(1).path("file");

        Answer idAnswer = new Answer();
        NetworkController.requestContainerImageIds(new long[] {1}, idAnswer);
        PacketsEnumerator.ContainerImageListResponsePacket.Image[] listed =
                idAnswer.packet(314, PacketsEnumerator.ContainerImageListResponsePacket.class).getImages();
        assertEquals(files.size(), listed.length);
        long[] imageIds = new long[listed.length];
        for (int i = 0; i < listed.length; i++) imageIds[i] = listed[i].getImageId();

        Answer thumbs = new Answer();
        NetworkController.requestContainerImageList(imageIds, true, false, thumbs);
        PacketsEnumerator.ContainerImageListResponsePacket.Image[] thumbImages =
                thumbs.packet(304, PacketsEnumerator.ContainerImageListResponsePacket.class).getImages();
        Answer compressed = new Answer();
        // The first call passes image ids with the first flag set and gets thumbnails; this one
        // passes container id 1 with the second flag set and gets that container's compressed
        // images.
        NetworkController.requestContainerImageList(new long[] {1}, false, true, compressed);
        PacketsEnumerator.ContainerImageListResponsePacket.Image[] compressedImages =
                compressed.packet(304, PacketsEnumerator.ContainerImageListResponsePacket.class).getImages();

        assertEquals(files.size(), thumbImages.length);
        assertEquals(files.size(), compressedImages.length);
        for (int i = 0; i < files.size(); i++) {
            String file = files.get(i).asText();
            assertEquals(imageIds[i], thumbImages[i].getImageId());
            // The bytes are compared with the files under uploads/thumb and uploads/compressed
            // that share the listed file name.
            assertArrayEquals(Files.readAllBytes(new File(DATA, "uploads/thumb/" + file).toPath()), thumbImages[i].getBytes());
            assertEquals(1, compressedImages[i].getContainerId());
            assertArrayEquals(Files.readAllBytes(new File(DATA, "uploads/compressed/" + file).toPath()), compressedImages[i].getBytes());
        }
    }

    @Test
    public void sentCommentAndRateShowUpInComments() throws Exception {
        // Sending a comment needs a logged-in connection, so this logs in first.
        BazarState.Account user = loggedInUser();
        // A UUID in the text lets the test find its own comment among those other tests or runs
        // left on container 4.
        String text = "Хороший выбор " + UUID.randomUUID();

        Answer sent = new Answer();
        NetworkController.sendComment(4, 100f, false, text, sent);
        assertEquals(0, sent.result(307));

        Answer comments = new Answer();
        // A count of 127, the largest positive byte, fetches as many comments as one request
        // allows.
        NetworkController.requestContainerComments(4, 0, (byte) 127, comments);
        PacketsEnumerator.CommentListResponsePacket packet = comments.packet(306, PacketsEnumerator.CommentListResponsePacket.class);
        PacketsEnumerator.CommentListResponsePacket.Comment mine = null;
        for (PacketsEnumerator.CommentListResponsePacket.Comment comment : packet.getComments()) {
            if (comment.getText().equals(text)) mine = comment;
        }
        assertNotNull(mine);
        assertEquals(user.name, mine.getAuthorName());
        assertEquals(100f, mine.getRate(), 0.01f);

        Answer rated = new Answer();
        NetworkController.requestOnlyUserRateContainerList(0, (byte) 10, rated);
        // The account is new, so container 4 is the only one it has rated and the list must be
        // exactly that id.
        assertArrayEquals(new long[] {4}, ids(rated.packet(303, PacketsEnumerator.ContainerListResponsePacket.class).getContainersData()));
    }

    @Test
    public void detailsByContainerAndByPosition() throws Exception {
        JsonNode organization = state.organizationById(3);

        Answer byId = new Answer();
        NetworkController.requestContainerDetails(3, byId);
        PacketsEnumerator.ContainerDetailsResponsePacket details = byId.packet(305, PacketsEnumerator.ContainerDetailsResponsePacket.class);
        assertEquals(0, details.getResultCode());
        assertEquals(organization.path("name").asText(), details.getContainer().getName());
        assertEquals(organization.path("contacts").asText(), details.getContainer().getContacts());
        assertEquals(organization.path("address").asText(), details.getPosition().getAddress());
        assertEquals(organization.path("file").size(), details.getImageIds().length);

        Answer byPosition = new Answer();
        // Looking up the same organization by its position id must lead back to container 3.
        NetworkController.requestContainerDetailsByPositionId(organization.path("position_id").asLong(), byPosition);
        assertEquals(3, byPosition.packet(305, PacketsEnumerator.ContainerDetailsResponsePacket.class).getContainer().getId());

        Answer unknown = new Answer();
        NetworkController.requestContainerDetails(999999, unknown);
        // An unknown container is reported through the result code of a normal details packet, not
        // through onError.
        assertEquals(BinaryStandIn.RESULT_UNKNOWN_CONTAINER,
                unknown.packet(305, PacketsEnumerator.ContainerDetailsResponsePacket.class).getResultCode());
    }

    @Test
    public void countryList() throws Exception {
        Answer answer = new Answer();
        NetworkController.requestCountryList(answer);
        DatabaseClasses.Country[] countries = answer.packet(308, PacketsEnumerator.CountryListResponsePacket.class).getCountries();
        assertEquals(state.countries().size(), countries.length);
        for (int i = 0; i < countries.length; i++) {
            // Ids run 1 to n in the state's country order.
            assertEquals(Long.valueOf(i + 1), countries[i].getId());
            assertEquals(state.countries().get(i), countries[i].getName());
        }
    }

    @Test
    public void markNeedsLoginAndIsCounted() throws Exception {
        // The state counts marks by the organization's _id.$oid string, while the request names it
        // by numeric id 5.
        String oid = state.organizationById(5).path("_id").path("$oid").asText();

        Answer anonymous = new Answer();
        NetworkController.sendMark(5, anonymous);
        // setUp leaves the connection without a login, so this first mark is refused.
        assertEquals(BinaryStandIn.RESULT_NOT_LOGGED_IN, anonymous.result(309));

        loggedInUser();
        int before = state.marks(oid);
        Answer marked = new Answer();
        NetworkController.sendMark(5, marked);
        assertEquals(0, marked.result(309));
        assertEquals(before + 1, state.marks(oid));
    }

    @Test
    public void mapFile() throws Exception {
        JsonNode map = state.maps().get(0);

        Answer answer = new Answer();
        NetworkController.downloadMap(map.path("id").asInt(), answer);
        PacketsEnumerator.MapFileResponsePacket packet = answer.packet(312, PacketsEnumerator.MapFileResponsePacket.class);
        assertEquals(0, packet.getResultCode());
        assertEquals(map.path("id").asInt(), packet.getMapId());
        assertArrayEquals(Files.readAllBytes(new File(DATA, "maps/" + map.path("file").asText()).toPath()), packet.getFileBytes());
    }

    @Test
    public void requestWithoutServerGetsConnectionDisabled() throws Exception {
        dropConnection();
        int closedPort;
        // Binds a free ephemeral port and closes it again, giving a port that most likely has no
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        NetworkController.setPort(closedPort);
        // The timeout is a static setting, so it is saved here and restored in finally.
        int timeout = NetworkController.getTimeout();
        NetworkController.setTimeout(1000);
        try {
            Answer answer = new Answer();
            // Issued with no open connection; the request must fail through onError with
            // NETWORK_ERROR_CODE_CONNECTION_DISABLED and keep its own request code 302.
            NetworkController.requestMarketList(answer);
            answer.await();
            assertTrue(answer.error);
            assertEquals(302, answer.requestCode);
            assertEquals(NetworkController.NETWORK_ERROR_CODE_CONNECTION_DISABLED, answer.resultCode);

            // disconnected while the request still waits for the connection
            Answer dropped = new Answer();
            NetworkController.requestMarketList(dropped);
            NetworkController.disconnect();
            dropped.await();
            assertTrue(dropped.error);
            assertEquals(NetworkController.NETWORK_ERROR_CODE_CONNECTION_DISABLED, dropped.resultCode);
        } finally {
            NetworkController.setTimeout(timeout);
        }
    }
}
