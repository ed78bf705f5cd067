/*
 * Static entry point that sends client requests to the server over one shared ClientConnector.
 * Each request method calls connect() if no connection is up, builds a Packet and passes it to
 * waitForConnectAndSend with a numeric request code. That method either sends at once or starts a
 * background thread that polls every 100 ms until the connector has a worker and is connected, or
 * until timeout ms pass. sendPacket then registers the handler with the ClientWorker under the
 * request code before sending, so the reply can be routed back. Every failure is reported through
 * the handler's onError rather than thrown. The connector, address, port and timeout are shared
 * static state.
 */
package com.ralnorex.bazar.client.networking;

import com.ralnorex.bazar.client.model.DatabaseClasses;

/*
 * Asynchronous controller for connection to server
 *
 */

public class NetworkController {

    /**
     * Error codes are passed as the second argument of onError: 500 when there is no live
     * connection, 501 when the connector has no worker yet, and 502 when the send itself throws.
     */
    public static final int NETWORK_ERROR_CODE_CONNECTION_DISABLED = 500;
    public static final int NETWORK_ERROR_CODE_CANNOT_GET_WORKER = 501;
    public static final int NETWORK_ERROR_CODE_SEND_FAILED = 502;

    private static String ipAddress = "203.0.113.89";
    private static int port = 55777;
    /**
     * This value is in milliseconds and is read on every pass of the waiting loop. With 5000, a
     * waiting thread sleeps at most 50 times at 100 ms before it tries to send anyway.
     */
    public static int timeout = 5000;

    /**
     * The connector is created lazily by connect() and reset to null by disconnect(). Null means
     * no connection attempt is live.
     */
    private static ClientConnector clientConnector = null;

    /**
     * An existing connector is reused, so the current ipAddress and port are read only when the
     * first connect() after a disconnect builds a new one.
     */
    public static void connect() {
        if (clientConnector == null) clientConnector = new ClientConnector(ipAddress, port);
        clientConnector.connect();
    }

    /**
     * Exceptions from the connector are printed, not propagated. The field is cleared either way,
     * so the next connect() starts from a fresh connector.
     */
    public static void disconnect() {
        try {
            if (clientConnector != null) clientConnector.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        clientConnector = null;
    }

    public static boolean isConnected() {
        return (clientConnector == null) ? false : clientConnector.isConnected();
    }

    /**
     * Returns true only when the packet reached the connector without an exception. The waiter is
     * registered before the send so that a reply arriving immediately already finds its handler.
     */
    private static boolean sendPacket(Packet packet, int requestCode, IRequestResultHandler requestResultHandler) {
        boolean sentResult = false;

        if (!isConnected()) {
            requestResultHandler.onError(requestCode, NETWORK_ERROR_CODE_CONNECTION_DISABLED);
        } else if (clientConnector.getClientWorker() == null) {
            requestResultHandler.onError(requestCode, NETWORK_ERROR_CODE_CANNOT_GET_WORKER);
        } else {
            clientConnector.getClientWorker().addRequestResultWaiter(requestCode, requestResultHandler);
            try {
                clientConnector.send(packet);
                sentResult = true;
            } catch (Exception e) {
                e.printStackTrace();
                requestResultHandler.onError(requestCode, NETWORK_ERROR_CODE_SEND_FAILED);
            }
        }

        return sentResult;
    }

    /**
     * When the worker is ready, the packet is sent on the caller's thread. Otherwise the handler
     * may be called from the background thread. After the wait ends, sendPacket runs regardless,
     * so a timeout surfaces as error 500 or 501.
     */
    public static void waitForConnectAndSend(final Packet packet, final int requestCode, final IRequestResultHandler requestResultHandler) {
        if (clientConnector.getClientWorker() == null || !isConnected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int spent = 0;
                    ClientConnector connector;
                    // A disconnect while waiting ends the wait; sendPacket then reports it.
                    while (spent < timeout && (connector = clientConnector) != null &&
                           (connector.getClientWorker() == null || !connector.isConnected())){
                        // An interrupt is ignored and still counts as 100 ms. The wait is
                        // therefore bounded by the number of sleeps, not by the wall clock.
                        try { Thread.sleep(100);} catch (Exception e) {}
                        spent += 100;
                    }
                    sendPacket(packet, requestCode, requestResultHandler);
                }
            }).start();
        } else
            sendPacket(packet, requestCode, requestResultHandler);
    }

    /**
     * Like every request method below, this connects first if needed so that the wait has a
     * connection to wait for. The request code given to waitForConnectAndSend is the key under
     * which the handler waits for its reply.
     */
    public static void login(String login, String password, int clientId, IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        Packet packet = new PacketsEnumerator.LoginUserPacket(clientId, login, password);
        waitForConnectAndSend(packet, 301, requestResultHandler);
    }

    public static void loginExternal(long userId, String login, String email, String firstName, String lastName, String defaultPhone, String photoUrl, int clientId, IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        Packet packet = new PacketsEnumerator.ExternalLoginUserPacket(clientId, userId, login, email, firstName, lastName, defaultPhone, photoUrl);
        waitForConnectAndSend(packet, 311, requestResultHandler);
    }

    public static void resetPassword(String email, IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        Packet packet = new PacketsEnumerator.ResetPasswordPacket(email);
        waitForConnectAndSend(packet, 310, requestResultHandler);
    }

    /**
     * register and updateUser use the same request code 300. They differ only in the boolean
     * passed to CreateUserPacket: false here, true in updateUser.
     */
    public static void register(DatabaseClasses.User userData, IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        Packet packet = new PacketsEnumerator.CreateUserPacket(userData, false);
        waitForConnectAndSend(packet, 300, requestResultHandler);
    }

    public static void updateUser(DatabaseClasses.User userData, IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        // A null avatar becomes an empty array before the packet is built. This changes the
        // caller's User object.
        if (userData.getAvatarImageBytes() == null) userData.setAvatarImageBytes(new byte[0]);
        Packet packet = new PacketsEnumerator.CreateUserPacket(userData, true);
        waitForConnectAndSend(packet, 300, requestResultHandler);
    }

    public static void requestMarketList(IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        // RequestPacket carries only a code, here the same 302 that is used to match the reply.
        Packet packet = new PacketsEnumerator.RequestPacket(302);
        waitForConnectAndSend(packet, 302, requestResultHandler);
    }

    public static void requestContainerList(String filterText, int filterMarketId, long filterCountryId, int filterPriceCategoryId, long filterStartId, byte filterCount, IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        Packet packet = new PacketsEnumerator.ContainerListRequestPacket(filterText, filterMarketId, filterCountryId, filterPriceCategoryId, filterStartId, filterCount);
        waitForConnectAndSend(packet, 303, requestResultHandler);
    }

    public static void requestOnlyUserRateContainerList(long filterStartId, byte filterCount, IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        // The fixed filter text and -1 for market, country and price category replace the caller's
        // filters. The request shares code 303 with requestContainerList.
        Packet packet = new PacketsEnumerator.ContainerListRequestPacket("get.only_user_rated", -1, -1, -1, filterStartId, filterCount);
        waitForConnectAndSend(packet, 303, requestResultHandler);
    }

    public static void requestContainerImageIds(long[] containerIds, IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        Packet packet = new PacketsEnumerator.ContainerImageIdRequestPacket(containerIds);
        waitForConnectAndSend(packet, 314, requestResultHandler);
    }

    public static void requestContainerImageList(long[] imageIds, boolean isOnlyThumbs, boolean isIdByContainer, IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        Packet packet = new PacketsEnumerator.ContainerImageRequestPacket(imageIds, isOnlyThumbs, isIdByContainer);
        waitForConnectAndSend(packet, 304, requestResultHandler);
    }

    public static void requestContainerComments(long containerId, long filterStartId, byte filterCount, IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        Packet packet = new PacketsEnumerator.CommentListRequestPacket(containerId, filterStartId, filterCount);
        waitForConnectAndSend(packet, 306, requestResultHandler);
    }

    public static void requestContainerDetails(long containerId, IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        // 0: look up details by container id
        Packet packet = new PacketsEnumerator.ContainerDetailsRequestPacket(containerId, (byte) 0);
        waitForConnectAndSend(packet, 305, requestResultHandler);
    }

    public static void requestContainerDetailsByPositionId(long positionId, IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        // 1: look up details by position id
        Packet packet = new PacketsEnumerator.ContainerDetailsRequestPacket(positionId, (byte) 1);
        waitForConnectAndSend(packet, 305, requestResultHandler);
    }

    public static void requestCountryList(IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        Packet packet = new PacketsEnumerator.RequestPacket(308);
        waitForConnectAndSend(packet, 308, requestResultHandler);
    }

    public static void sendComment(long containerId, float rate, boolean isHide, String message, IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        // The rate is clamped to the range 0 to 100: 120 becomes 100 and -5 becomes 0. NaN fails
        // both comparisons and is sent unchanged.
        if (rate > 100F) rate = 100F;
        else if (rate < 0F) rate = 0F;
        Packet packet = new PacketsEnumerator.CommentRatePacket(containerId, rate, isHide, message);
        waitForConnectAndSend(packet, 307, requestResultHandler);
    }

    public static void sendMark(long containerId, IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        Packet packet = new PacketsEnumerator.MarkPacket(containerId);
        waitForConnectAndSend(packet, 309, requestResultHandler);
    }

    public static void downloadMap(int mapId, IRequestResultHandler requestResultHandler) {
        if (!isConnected()) connect();

        Packet packet = new PacketsEnumerator.MapFileRequestPacket(mapId);
        waitForConnectAndSend(packet, 312, requestResultHandler);
    }

    public static String getIpAddress() {
        return ipAddress;
    }

    /**
     * The new address takes effect only when connect() next creates a connector, which means after
     * disconnect() has cleared the current one.
     */
    public static void setIpAddress(String ipAddress) {
        NetworkController.ipAddress = ipAddress;
    }

    public static int getPort() {
        return port;
    }

    public static void setPort(int port) {
        NetworkController.port = port;
    }

    public static int getTimeout() {
        return timeout;
    }

    /**
     * Threads already waiting see the new value, because the loop rereads it on each pass.
     */
    public static void setTimeout(int timeout) {
        NetworkController.timeout = timeout;
    }
}
