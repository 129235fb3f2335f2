/*
 * Serves HTTP Live Streaming playlists and transport-stream segments for live conversions. It
 * matches each request URI against two fixed patterns and looks up the playback state by the id
 * captured from the URI. An index request without a q parameter gets a master playlist with one
 * variant per permitted quality, each pointing back at the same index URI with q set. With q it
 * gets that quality's segment playlist, whose entries point at segment URIs. A segment request
 * blocks until that segment's bytes are ready and then streams them. The service sits in a static
 * field and must be set before the first matched request, since each one calls it.
 */
package com.galnelor.air.video.v0240.playback.live;

import com.galnelor.air.video.common.ff.live2.QualitySettings;
import com.galnelor.air.video.common.live3.LivePlaybackState;
import com.galnelor.air.video.common.live3.Segment;
import com.galnelor.air.video.common.util.Streamer;
import com.galnelor.air.video.v0240.conversion.ConversionRequest;
import com.galnelor.common.util.NetworkUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LivePlaybackFilter implements Filter {

    /**
     * Shared by all filter instances; assigned only through setLivePlaybackService.
     */
    private static LivePlaybackService livePlaybackService;

    public static final String PREFIX = "/live-playback-2.4.0/";
    public static final String INDEX_PREFIX_RELATIVE = "index_";
    public static final String INDEX_PREFIX = PREFIX + INDEX_PREFIX_RELATIVE;
    /**
     * Captures the playback id, e.g. "/live-playback-2.4.0/index_abc.m3u8" yields "abc"; the id
     * cannot contain a dot.
     */
    public static final String INDEX_REGEXP = INDEX_PREFIX + "([^\\.]+)\\.m3u8";
    public static final String SEGMENT_PREFIX_RELATIVE = "segment_";
    public static final String SEGMENT_PREFIX = PREFIX + SEGMENT_PREFIX_RELATIVE;
    /**
     * Captures playback id, quality name and part number, e.g.
     * "/live-playback-2.4.0/segment_abc_64a_part12.ts" yields "abc", "64a" and "12". Both text
     * groups are greedy, so an id containing underscores splits at the last underscore before the
     * quality.
     */
    public static final String SEGMENT_REGEXP = SEGMENT_PREFIX + "([^\\.]+)_([^\\.]+)_part(\\d+)\\.ts";

    public void destroy() {
    }

    static void setLivePlaybackService(LivePlaybackService livePlaybackService) {
        LivePlaybackFilter.livePlaybackService = livePlaybackService;
    }

    /**
     * The result picks the quality list offered and whether the Apple TV single-variant rule
     * applies.
     */
    private boolean isLocal(final ServletRequest request) {
        String address = request.getRemoteAddr();
        return NetworkUtil.isLocalNetworkAddress(address);
    }

    /**
     * Walks the local or remote quality list in its own order and emits a variant entry for each
     * quality whose name is in the conversion's allowed bitrates, so playlist order follows the
     * settings list, not the allowed set.
     */
    private void writeAlternateStreamsIndex(final LivePlaybackState state, ServletRequest request, ServletResponse response) throws IOException {
        ConversionRequest conversionRequest = (ConversionRequest) state.getInitRequest();
        PrintWriter writer = response.getWriter();
        writer.println("#EXTM3U");

        boolean local = isLocal(request);
        List<QualitySettings> settings = local ? QualitySettings.getSettings() : QualitySettings.getRemoteSettings();
        Set<String> bitrates = conversionRequest.getAllowedBitrates(!local);
        for (QualitySettings s : settings) {
            // Unless the metadata value under suppressBitrateFix is "true", quality "64a" is
            // dropped whenever more than one bitrate is allowed: allowed {64a and one other} lists
            // only the other, while allowed {64a} alone still lists 64a.
            String fix = state.getInitRequest().getMetaData() != null ? (String) state.getInitRequest().getMetaData().get("suppressBitrateFix") : null;
            if (!"true".equals(fix) && s.getName().equals("64a") && bitrates.size() > 1) {
                continue;
            }
            if (bitrates.contains(s.getName())) {
                // Relative URI, so the player resolves it against the master playlist's own
                // location under PREFIX.
                String name = INDEX_PREFIX_RELATIVE + state.getConversionId() + ".m3u8?q=" + s.getName();
                response.getWriter().println("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=" + s.getBandwidth());
                response.getWriter().println(name);
                // Local Apple TV clients get only the first matching variant.
                if (local && isAppleTV(request)) {
                    break;
                }
            }
        }
    }

    private static boolean writeIndexToStdOut() {
        return false;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest r = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String uri = r.getRequestURI();

        // The prefix check only routes; the full pattern then extracts the playback id.
        if (uri.startsWith(INDEX_PREFIX)) {
            Pattern pattern = Pattern.compile(INDEX_REGEXP);
            Matcher matcher = pattern.matcher(uri);
            if (matcher.matches()) {
                String playbackId = matcher.group(1);
                String q = request.getParameter("q");

                LivePlaybackState state = livePlaybackService.getPlayback(playbackId);
                response.setContentType("application/vnd.apple.mpegurl");
                // q selects one quality's media playlist, and its absence selects the master
                // playlist; an unknown playback id answers 500 in both cases.
                if (q != null) {
                    if (state != null) {
                        httpResponse.addHeader("Content-Disposition", "inline; filename=" + INDEX_PREFIX_RELATIVE + playbackId + ".m3u8;");
                        // Entries become e.g. "segment_abc_64a_part" plus the index plus ".ts",
                        // the form SEGMENT_REGEXP parses back.
                        String prefix = SEGMENT_PREFIX_RELATIVE + playbackId + "_" + q + "_part";
                        state.writeIndex(response.getWriter(), prefix, ".ts");

                        if (writeIndexToStdOut()) {
                            PrintWriter pw = new PrintWriter(System.out);
                            state.writeIndex(pw, prefix, ".ts");
                            pw.flush();
                        }
                    } else {
                        httpResponse.sendError(500);
                    }
                } else if (state != null) {
                    writeAlternateStreamsIndex(state, request, response);
                } else {
                    httpResponse.sendError(500);
                }
            }
        } else if (uri.startsWith(SEGMENT_PREFIX)) {
            Pattern pattern = Pattern.compile(SEGMENT_REGEXP);
            Matcher matcher = pattern.matcher(uri);
            if (matcher.matches()) {
                String playbackId = matcher.group(1);
                String q = matcher.group(2);
                // The group holds only digits, so the part number is non-negative; a digit run too
                // long for an int makes Integer.valueOf throw here, before the try block.
                Integer index = Integer.valueOf(matcher.group(3));

                LivePlaybackState state = livePlaybackService.getPlayback(playbackId);
                if (state != null) {
                    try {
                        // The same flag goes to both the segment lookup and the blocking fetch, so
                        // Apple TV clients can be served differently.
                        boolean isAppleTV = isAppleTV(r);
                        Segment segment = state.getSegment(q, index, isAppleTV);
                        if (segment != null) {
                            // Blocks until the segment is produced; an empty result is reported to
                            // the state but still streamed.
                            byte[] data = segment.getDataBlocking(isAppleTV);
                            if (data.length == 0) {
                                state.hadZeroLengthSegment();
                            }
                            ByteArrayInputStream stream = new ByteArrayInputStream(data);
                            // The download name leaves out the quality, e.g.
                            // "segment_abc_part12.ts".
                            Streamer streamer = new Streamer(stream, segment.getData().length, SEGMENT_PREFIX_RELATIVE + playbackId + "_part" + index + ".ts", "video/MP2T", r, httpResponse);
                            streamer.stream();
                            response.flushBuffer();
                        }
                    } catch (Exception e) {
                        // Exceptions are swallowed and the response is left as it stands; a stack
                        // trace is printed only when neither the message nor the exception class
                        // name contains "eof".
                        String message = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
                        if (!message.contains("eof") && !e.getClass().getName().toLowerCase().contains("eof")) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    httpResponse.sendError(500);
                }
            }
        }
    }

    /**
     * Case-insensitive substring test on the User-Agent header; a missing header counts as not
     * Apple TV.
     */
    private boolean isAppleTV(ServletRequest request) {
        HttpServletRequest r = (HttpServletRequest) request;
        String agent = r.getHeader("User-Agent");
        return agent != null && agent.toLowerCase().contains("apple tv");
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }
}
