/*
 * Checks, against a local HTTP server, that the player's data-source chain adds the factory's
 * query parameter and session header to requests, runs request and response modifiers, and follows
 * a 307 then a 308 redirect to the manifest. Each server handler records its exchange by path, and
 * the modifiers record what they see in list fields. The tests then assert on those records and on
 * the bytes read. JUnit makes a new instance for each test, so the records start empty every time.
 */
package com.branovex.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;

import com.branovex.android.PlayerUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data-source chain the player builds for a manifest (ModifyingDataSourceFactory over
 * PlayerDataSourceFactory: ConnectivityAwareDataSource around CustomHttpDataSource) against a
 * local server: the factory's query parameter is appended, a request modifier's header is sent,
 * the response modifier sees the response headers, and a 307 then a 308 redirect are followed,
 * the query parameter being appended again to the redirect target.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerDataSourceFactoryTest {
    private static final String MANIFEST = "<MPD type=\"static\"/>";

    private HttpServer server;
    /**
     * Keyed by request path, so a second request to the same path replaces the first. Handlers run
     * on the server's dispatcher thread, not the test thread.
     */
    private final Map<String, HttpExchange> requests = new ConcurrentHashMap<>();
    private final List<Map<String, List<String>>> seenResponses = new ArrayList<>();
    private final List<Integer> seenResponseTypes = new ArrayList<>();
    /**
     * Tags each request with its data type, so a source of type 2 sends "type2".
     */
    private final RequestModifier addHeader = request -> {
        request.headers.put("X-Request-Kind", "type" + request.dataType);
        return request;
    };
    /**
     * Records the headers and data type of every response it is handed, and returns the response
     * unchanged.
     */
    private final ResponseModifier recordResponses = response -> {
        seenResponses.add(response.headers);
        seenResponseTypes.add(response.dataType);
        return response;
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which the tests read back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The Location targets are bare paths with no query, so the token seen at the final hop
        // must come from the client adding it again.
        server.createContext("/start.mpd", ex -> redirect(ex, 307, "/moved/start.mpd"));
        server.createContext("/moved/start.mpd", ex -> redirect(ex, 308, "/cdn/manifest.mpd"));
        server.createContext("/cdn/manifest.mpd", ex -> {
            requests.put(ex.getRequestURI().getPath(), ex);
            byte[] body = MANIFEST.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("X-Cdn-Node", "edge-7");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    private void redirect(HttpExchange ex, int code, String location) throws IOException {
        requests.put(ex.getRequestURI().getPath(), ex);
        ex.getResponseHeaders().add("Location", location);
        // A length of -1 tells HttpExchange there is no response body.
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void manifestLoadAppliesParamsAndModifiersAndFollowsRedirects() throws IOException {
        PlayerDataSourceFactory provider = new PlayerDataSourceFactory(RuntimeEnvironment.getApplication());
        provider.setQueryParam("token", "abc");
        provider.setRequestProperty("X-Session", "s1");
        // createDataSource() with no argument yields type 0, as the "type0" assertion shows.
        HeaderDataSourceFactory factory = new ModifyingDataSourceFactory(provider, 0,
                Collections.singletonList(addHeader), Collections.singletonList(recordResponses),
                PlayerUtils.dataSourceHelper);

        DataSource dataSource = factory.createDataSource();
        String port = Integer.toString(server.getAddress().getPort());
        // Opening follows both redirects before any bytes are read.
        dataSource.open(new DataSpec(Uri.parse("http://127.0.0.1:" + port + "/start.mpd")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        int read;
        // Reads in 64-byte chunks until the source signals end of input, then joins the chunks for
        // comparison.
        while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            out.write(buffer, 0, read);
        }
        dataSource.close();

        assertEquals(MANIFEST, out.toString("UTF-8"));
        assertEquals("token=abc", requests.get("/start.mpd").getRequestURI().getQuery());
        HttpExchange target = requests.get("/cdn/manifest.mpd");
        assertNotNull(target);
        assertEquals("token=abc", target.getRequestURI().getQuery());
        assertEquals("type0", target.getRequestHeaders().getFirst("X-Request-Kind"));
        assertEquals("s1", target.getRequestHeaders().getFirst("X-Session"));
        // Exactly one entry across three hops shows that the response modifier saw only one of the
        // three responses.
        assertEquals(1, seenResponses.size());
        assertEquals(Collections.singletonList("edge-7"), header(seenResponses.get(0), "X-Cdn-Node"));
    }

    @Test
    public void aSourceKeepsTheTypeAskedForAndResponseModifiersRunWithoutRequestModifiers() throws IOException {
        PlayerDataSourceFactory provider = new PlayerDataSourceFactory(RuntimeEnvironment.getApplication());
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cdn/manifest.mpd";

        // The type asked for, 2, reaches the request modifier in place of the default 0.
        DataSource typed = new ModifyingDataSourceFactory(provider, 0, Collections.singletonList(addHeader),
                Collections.emptyList(), PlayerUtils.dataSourceHelper).createDataSource(2);
        typed.open(new DataSpec(Uri.parse(url)));
        typed.close();
        assertEquals("type2", requests.get("/cdn/manifest.mpd").getRequestHeaders().getFirst("X-Request-Kind"));

        DataSource responsesOnly = new ModifyingDataSourceFactory(provider, 0, Collections.emptyList(),
                Collections.singletonList(recordResponses), PlayerUtils.dataSourceHelper).createDataSource();
        responsesOnly.open(new DataSpec(Uri.parse(url)));
        responsesOnly.close();
        // The first source here had no response modifiers, so this single entry comes from the
        // second open alone.
        assertEquals(1, seenResponses.size());
        assertEquals(Collections.singletonList("edge-7"), header(seenResponses.get(0), "X-Cdn-Node"));
        // With no type asked for, the response is reported with type 0.
        assertEquals(Collections.singletonList(0), seenResponseTypes);
    }

    /**
     * Matches the header name case-insensitively, since the key's case in the map may differ. It
     * returns null when the header is absent, which makes the assertEquals fail.
     */
    private static List<String> header(Map<String, List<String>> headers, String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }
}
