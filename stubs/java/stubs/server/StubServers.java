// Starts the stand-in servers on 127.0.0.1: HttpStandIn (Bazar.KG HTTP API, image store, Google Directions, Twitter)
// and BinaryStandIn (the Bazar.KG binary protocol server), both over one BazarState.
package stubs.server;

import org.jboss.netty.channel.ChannelException;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

public class StubServers {

    private static BazarState started;
    private static HttpServer http;

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
        int httpPort = Integer.getInteger("bazar.http.port", 5000);
        int binaryPort = Integer.getInteger("bazar.binary.port", 55777);
        BazarState state = BazarState.load(dataDir);
        HttpStandIn.start(state, httpPort);
        BinaryStandIn.start(state, binaryPort);
        String http = "http://127.0.0.1:" + httpPort;
        System.out.println("Catalogue: " + dataDir.getAbsolutePath() + "/catalogue.json ("
                + state.organizations().size() + " organizations)");
        System.out.println(http + "/api/  stands in for the Bazar.KG HTTP API (bazar.host=" + http + ")");
        System.out.println(http + "/uploads/thumb/, " + http + "/uploads/compressed/  stand in for the image store");
        System.out.println(http + "/maps/api/directions/json  stands in for Google Directions, straight line only"
                + " (bazar.directions.url=" + http + "/maps/api/directions/json)");
        System.out.println(http + "/oauth/, " + http + "/1.1/  stand in for Twitter (twitter4j.oauth.requestTokenURL="
                + http + "/oauth/request_token, twitter4j.oauth.authorizationURL=" + http + "/oauth/authorize,"
                + " twitter4j.oauth.accessTokenURL=" + http + "/oauth/access_token, twitter4j.restBaseURL=" + http + "/1.1/)");
        System.out.println("127.0.0.1:" + binaryPort + "  stands in for the Bazar.KG binary protocol server");
    }

    /** Starts both stand-ins once per JVM, and the HTTP one again after stopHttp; a port already held by a running instance is left to it. */
    public static synchronized BazarState startOnce(File dataDir, int httpPort, int binaryPort) throws IOException {
        if (started == null) {
            started = BazarState.load(dataDir);
            try {
                BinaryStandIn.start(started, binaryPort);
            } catch (ChannelException e) {
                System.err.println("Port " + binaryPort + " is taken; the binary stand-in already running there is used");
            }
        }
        if (http == null) {
            try {
                http = HttpStandIn.start(started, httpPort);
            } catch (BindException e) {
                System.err.println("Port " + httpPort + " is taken; the HTTP stand-in already running there is used");
            }
        }
        return started;
    }

    /** Stops the HTTP stand-in, so that a test sees the app without its server. */
    public static synchronized void stopHttp() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }
}
