/*
 * Starts the real HTTP server from Main.createServer on a 12-second test video that ffmpeg writes
 * into a shared temporary folder, then drives it two ways. Service calls go as serialized POST
 * bodies to /service, and replies are read back with SerializationReader; playlists and segments
 * are fetched by GET. One case bypasses HTTP and feeds LivePlaybackFilter proxy request and
 * response objects so the remote address and user agent can be chosen. start must finish before
 * any test, since base and the video are set up there.
 */
package com.galnelor.air.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnelor.air.connect.serialization.ClassRegistry;
import com.galnelor.air.connect.serialization.PropertyUtil;
import com.galnelor.air.connect.serialization.SerializationReader;
import com.galnelor.air.connect.serialization.SerializationWriter;
import com.galnelor.air.video.v0240.conversion.ConversionRequest;
import com.galnelor.air.video.v0240.playback.live.LivePlaybackFilter;
import com.galnelor.air.video.v0240.snapshot.VideoFrameProperties;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs over HTTP, through the wiring of Main, on a short video that ffmpeg makes.
 */
public class ServerTest {

    /**
     * Static, so the one folder lives across all tests and holds the video the server serves.
     */
    @TempDir
    static Path folder;
    static Server server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // Needs ffmpeg on the path; the lavfi sources produce 12 seconds of 320x240 test pattern
        // at 25 frames per second plus a sine tone, encoded as yuv420p MP4.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=12",
                "-f", "lavfi", "-i", "sine=duration=12", "-pix_fmt", "yuv420p", folder.resolve("video.mp4").toString()).inheritIO().start();
        // A nonzero exit means there is no video, and every later test would fail for that reason.
        assertEquals(0, ffmpeg.waitFor());
        // Port 0 lets the system choose a free port, and the connector's local port is read back
        // below to build base.
        server = Main.createServer(folder.toFile(), 0);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Without a body the connection stays a GET; with one, setDoOutput makes it a POST and the
     * body is written before the caller reads the response.
     */
    private static HttpURLConnection open(String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        return connection;
    }

    /**
     * The body is four serialized values in a fixed order: client version, service name, method
     * name, then the parameters as one array.
     */
    private static HttpURLConnection post(int version, String service, String method, Object... parameters) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        SerializationWriter writer = new SerializationWriter(body);
        writer.writeValue(version);
        writer.writeValue(service);
        writer.writeValue(method);
        writer.writeValue(parameters);
        return open("/service", body.toByteArray());
    }

    /**
     * Uses client version 240 and requires status 200 before decoding the single serialized reply
     * value.
     */
    private static Object call(String service, String method, Object... parameters) throws Exception {
        HttpURLConnection connection = post(240, service, method, parameters);
        assertEquals(200, connection.getResponseCode());
        return new SerializationReader(connection.getInputStream(), new ClassRegistry()).readValue();
    }

    private static String get(String path) throws Exception {
        return new String(open(path, null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void refusesTooOldClient() throws Exception {
        // Version 200 is refused: the server answers 500 and names ClientTooOldException in the
        // error body.
        HttpURLConnection connection = post(200, "snapshotService", "getSnapshot", "video.mp4", 1.0, null);
        assertEquals(500, connection.getResponseCode());
        assertTrue(new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("ClientTooOldException"));
    }

    @Test
    void snapshot() throws Exception {
        VideoFrameProperties properties = new VideoFrameProperties();
        PropertyUtil.setProperty(properties, "width", 160);
        PropertyUtil.setProperty(properties, "height", 90);
        // Asks for the frame at 2.5 seconds as JPEG bytes, scaled to the 160 by 90 size set in the
        // properties.
        byte[] jpeg = (byte[]) call("snapshotService", "getSnapshot", "video.mp4", 2.5, properties);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(160, image.getWidth());
        assertEquals(90, image.getHeight());
        // A missing file and a time past the 12-second end both yield null rather than an error.
        assertNull(call("snapshotService", "getSnapshot", "missing.mp4", 2.5, properties));
        assertNull(call("snapshotService", "getSnapshot", "video.mp4", 100.0, properties));
    }

    /**
     * The local and remote sets differ only by 720, so the playlists below show which set the
     * server applied.
     */
    private static String initPlayback(Map<String, Object> metaData) throws Exception {
        ConversionRequest request = new ConversionRequest();
        PropertyUtil.setProperty(request, "itemId", "video.mp4");
        PropertyUtil.setProperty(request, "allowedBitratesLocal", new HashSet<String>(Arrays.asList("64a", "360", "720")));
        PropertyUtil.setProperty(request, "allowedBitratesRemote", new HashSet<String>(Arrays.asList("64a", "360")));
        PropertyUtil.setProperty(request, "metaData", metaData);
        return (String) call("livePlaybackService", "initLivePlayback", request);
    }

    @Test
    void livePlayback() throws Exception {
        String id = initPlayback(null);
        String master = get(LivePlaybackFilter.INDEX_PREFIX + id + ".m3u8");
        // Over HTTP from the loopback address, the master playlist lists 360 but leaves out 64a.
        assertTrue(master.contains("index_" + id + ".m3u8?q=360"));
        assertFalse(master.contains("q=64a"));
        // With suppressBitrateFix set, 64a stays in and 720 is still absent.
        String suppressed = get(LivePlaybackFilter.INDEX_PREFIX + initPlayback(Collections.<String, Object>singletonMap("suppressBitrateFix", "true")) + ".m3u8");
        assertTrue(suppressed.contains("q=64a"));
        assertFalse(suppressed.contains("q=720"));

        // Each non-comment line is a segment URI that must match SEGMENT_REGEXP once PREFIX is
        // prepended, and the 12-second video is expected to give exactly two.
        String[] variant = get(LivePlaybackFilter.INDEX_PREFIX + id + ".m3u8?q=360").trim().split("\n");
        assertEquals("#EXT-X-ENDLIST", variant[variant.length - 1]);
        int segments = 0;
        for (String line : variant) {
            if (!line.startsWith("#")) {
                assertTrue((LivePlaybackFilter.PREFIX + line).matches(LivePlaybackFilter.SEGMENT_REGEXP));
                segments++;
            }
        }
        assertEquals(2, segments);

        // 0x47 is the MPEG-TS sync byte, and the declared content length must equal the number of
        // bytes read.
        HttpURLConnection segment = open(LivePlaybackFilter.SEGMENT_PREFIX + id + "_360_part1.ts", null);
        byte[] data = segment.getInputStream().readAllBytes();
        assertEquals(0x47, data[0]);
        assertEquals(data.length, segment.getContentLengthLong());
        // An unknown playback id gives 500 for both the playlist and the segment.
        assertEquals(500, open(LivePlaybackFilter.INDEX_PREFIX + "unknown.m3u8?q=360", null).getResponseCode());
        assertEquals(500, open(LivePlaybackFilter.SEGMENT_PREFIX + "unknown_360_part0.ts", null).getResponseCode());

        // From a private address a desktop agent sees 360 and 720, an Apple TV agent sees only
        // 360, and an unknown id gets no variants.
        assertEquals(Arrays.asList("q=360", "q=720"), localVariants(id, "Mozilla/5.0"));
        assertEquals(Collections.<String>emptyList(), localVariants("unknown", "Mozilla/5.0"));
        assertEquals(Arrays.asList("q=360"), localVariants(id, "AppleCoreMedia/1.0.0 (Apple TV; U; CPU OS 9_0 like Mac OS X; en_us)"));
    }

    /**
     * Asks the filter for the master playlist as a client on a private network would.
     */
    private static List<String> localVariants(String id, String agent) throws Exception {
        StringWriter body = new StringWriter();
        // One handler answers both proxies by method name alone and ignores the arguments, so
        // getHeader returns the agent for any header and methods not listed return null.
        final Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("getRequestURI", LivePlaybackFilter.INDEX_PREFIX + id + ".m3u8");
        // A 192.168 address, which NetworkUtil counts as a local network address.
        answers.put("getRemoteAddr", "192.168.1.20");
        answers.put("getHeader", agent);
        answers.put("getWriter", new PrintWriter(body, true));
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return answers.get(method.getName());
            }
        };
        ClassLoader loader = ServerTest.class.getClassLoader();
        // The chain is null, so on this path the filter must write the master playlist itself
        // without passing the request on.
        new LivePlaybackFilter().doFilter(
                (HttpServletRequest) Proxy.newProxyInstance(loader, new Class<?>[] { HttpServletRequest.class }, handler),
                (HttpServletResponse) Proxy.newProxyInstance(loader, new Class<?>[] { HttpServletResponse.class }, handler), null);
        List<String> variants = new ArrayList<String>();
        // Keeps only the variant lines, which start with index_, reduced to their q= query.
        for (String line : body.toString().split("\n")) {
            if (line.startsWith("index_")) {
                variants.add(line.substring(line.indexOf("q=")));
            }
        }
        return variants;
    }

}
