/*
 * Checks PlayerActivity's behaviour under Robolectric by feeding it channels through
 * PlayerLaunch.setConfig and moving its clock with PlayerLaunch.run. Each test gets a fresh
 * loopback HTTP server that serves a generated WAV for any .wav path, a one-segment HLS playlist
 * at /p.m3u8 and a 404 for everything else. The server logs every request with its User-Agent, so
 * tests can check which server and user agent the activity used. A second url points at a port
 * with no listener, to make a server fail. The activity opened by open is closed either by the
 * test itself or by stop, never twice, since close clears the controller.
 */
package com.alnobex.spacetv.View;

import static com.alnobex.spacetv.View.PlayerLaunch.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alnobex.spacetv.R;
import com.alnobex.spacetv.Util.Config;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PlayerActivity's jobs, run as PlayerLaunch runs it, against streams served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * The url the tests expect the activity to play once no server works; PlayerLaunch's proxy
     * makes every request to it fail.
     */
    private static final String FALLBACK = "https://media-host.example/video/fallback.mp4";
    private HttpServer server;
    /**
     * Root url of the loopback server, ending in a slash, so paths are appended directly.
     */
    private String base;
    /**
     * A url on a local port that was bound and released again, so nothing listens there and
     * connecting fails.
     */
    private String closed;
    /** Each request as "path user-agent". */
    private final List<String> requests = new ArrayList<>();
    /**
     * The activity's lifecycle driver; null while no activity is open.
     */
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    @Before
    public void serve() throws Exception {
        // Sixty seconds of audio, which is 480,000 data bytes after the 44-byte header.
        byte[] wav = wav(60);
        // A finished HLS playlist with one ten-second segment, s.ts; the server has no such file,
        // so only the request for it shows that the player read the playlist.
        byte[] playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\ns.ts\n#EXT-X-ENDLIST\n".getBytes();
        // Port 0 lets the system choose a free port; base reads it back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The handler runs on the server's threads while tests read the list on the main
            // thread, hence the lock on both sides.
            synchronized (requests) {
                requests.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            }
            // Every .wav path, /slow.wav included, gets the WAV; only /p.m3u8 exactly gets the
            // playlist; anything else gets a 404 with no body.
            byte[] body = path.endsWith(".wav") ? wav : path.equals("/p.m3u8") ? playlist : null;
            // Paths under /slow answer only after a second of real time, which keeps the player
            // buffering long enough for the spinner test to see it.
            if (path.startsWith("/slow")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // If interrupted while waiting, the handler leaves without sending any
                    // response.
                    return;
                }
            }
            // Length -1 tells HttpServer there is no body; a 200 gives the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            } catch (java.io.IOException ignored) {
                // The player closed the connection.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The socket closes when the try ends, leaving its port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/gone.wav";
        }
    }

    @After
    public void stop() {
        // Closes any activity a test left open before the server stops.
        close();
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Takes the open activity through pause, stop and destroy. */
    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            // Cleared so that a second close, from stop after a test's own close, does nothing.
            controller = null;
        }
    }

    /**
     * A WAV file, 8 kHz mono A-law. Robolectric has no decoder for it, so the player is ready
     * without rendering and its position follows the clock. Robolectric's audio track takes PCM
     * at once, which leaves the player buffering at the end of what it loaded.
     */
    private static byte[] wav(int seconds) {
        // One byte per sample at 8000 samples a second, so 60 seconds gives 480,000 bytes.
        int size = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte RIFF header: chunk size 36 plus the data, a 16-byte fmt chunk with
        // format 6, one channel, 8000 Hz, 8000 bytes a second, block align 1 and 8 bits a sample,
        // then the data chunk's length.
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 6).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size);
        // The data bytes are left zero; only their count matters.
        return b.array();
    }

    private void open(JSONObject channel) throws Exception {
        // Config is set before start because the activity is built from it.
        PlayerLaunch.setConfig(channel);
        controller = PlayerLaunch.start();
        activity = controller.get();
    }

    private static JSONObject single(String url) throws Exception {
        // A single-url channel, so multiUrl stays false; every request for it should carry
        // ua-test.
        return new JSONObject().put("channelTitle", "News").put("channelUrl", url).put("channelUa", "ua-test");
    }

    /** A channel with one server per url, named S1, S2, ... with user agents ua1, ua2, ... */
    private static JSONObject servers(String... urls) throws Exception {
        JSONArray links = new JSONArray();
        for (int i = 0; i < urls.length; i++) {
            links.put(new JSONObject().put("server_url", urls[i]).put("server_name", "S" + (i + 1))
                    .put("server_ua", "ua" + (i + 1)));
        }
        // channelUrl and channelUa start as the first server's values.
        return new JSONObject().put("multiUrl", true).put("matchLinks", links)
                .put("channelUrl", urls[0]).put("channelUa", "ua1");
    }

    private Player player() {
        return PlayerLaunch.player(activity);
    }

    private String playing() {
        // The uri of the item the player holds now, which changes as the activity moves between
        // servers and the fallback.
        return player().getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private boolean ready() {
        return player().getPlaybackState() == Player.STATE_READY;
    }

    private boolean requested(String request) {
        synchronized (requests) {
            return requests.contains(request);
        }
    }

    /** The visible servers' names, with * after the highlighted one. */
    private String shownServers() {
        // Cuts the screen line at the first " |", keeping only the title or servers part.
        return PlayerLaunch.screen(activity).replaceAll(" \\|.*", "");
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Volley's live network threads, four for each request queue that runs. */
    private static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals("com.android.volley.NetworkDispatcher")).count();
    }

    @Test
    public void singleLinkShowsTitleAndPlaysLooping() throws Exception {
        open(single(base + "a.wav"));
        assertEquals(View.GONE, visibility(R.id.multiLinks));
        assertEquals(View.VISIBLE, visibility(R.id.channelTitle));
        assertEquals("News", ((TextView) activity.findViewById(R.id.chnTxt)).getText().toString());
        // Ready within ten seconds of the app's clock, after which the spinner is hidden but keeps
        // its space.
        assertTrue(run(10000, this::ready));
        assertEquals(View.INVISIBLE, visibility(R.id.progressBar));
        // The channel's url was fetched with the channel's user agent.
        assertTrue(requested("/a.wav ua-test"));
        // Looping: the window after the stream's only one is itself again.
        assertEquals(0, player().getCurrentTimeline().getNextWindowIndex(0, Player.REPEAT_MODE_OFF, false));
    }

    @Test
    public void m3u8UrlsPlayAsHls() throws Exception {
        // Both urls must end with the player fetching the playlist's segment; requests is cleared
        // so each pass checks only its own url.
        for (String url : new String[] {"p.m3u8", "p.m3u8_Other"}) {
            requests.clear();
            open(single(base + url));
            assertTrue(url, run(10000, () -> requested("/s.ts ua-test")));
            close();
        }
    }

    @Test
    public void serverListShowsEachServerWithTheFirstHighlighted() throws Exception {
        open(servers(base + "a.wav", base + "b.wav", base + "c.wav"));
        // Three servers fill the first three slots; the fourth slot stays hidden and the title row
        // is not shown.
        assertEquals("servers: S1* S2 S3", shownServers());
        assertEquals(View.GONE, visibility(R.id.serv4));
        assertEquals(View.GONE, visibility(R.id.channelTitle));
        close();

        JSONObject channel = servers(base + "a.wav", base + "b.wav", base + "c.wav");
        channel.getJSONArray("matchLinks").getJSONObject(1).remove("server_ua");
        channel.getJSONArray("matchLinks").getJSONObject(2).remove("server_url");
        open(channel);
        // The server without a user agent shows without its name; the one without a url shows.
        assertEquals("servers: S1*  S3", shownServers());
        // The two damaged servers together produce exactly one log entry under the jsonError tag.
        assertEquals(1, ShadowLog.getLogsForTag("jsonError").size());
        // A server without a url fails like one that can't be reached.
        activity.findViewById(R.id.serv3).performClick();
        // Waits up to 30 s of clock for the failure to end on the fallback.
        assertTrue(run(30000, () -> FALLBACK.equals(playing())));
    }

    @Test
    public void tapPlaysThatServerAndFailoverGoesOnFromIt() throws Exception {
        open(servers(base + "a.wav", base + "missing", base + "c.wav"));
        // Tapping the second server makes it the channel: Config takes its url and user agent, and
        // the highlight moves to it.
        activity.findViewById(R.id.serv2).performClick();
        assertEquals(base + "missing", Config.channelUrl);
        assertEquals("ua2", Config.channelUa);
        assertEquals("servers: S1 S2* S3", shownServers());
        // /missing answers 404, so after one request with ua2 the activity must move on to S3, not
        // back to S1.
        assertTrue(run(3000, () -> requested("/missing ua2")));
        assertTrue(run(20000, () -> requested("/c.wav ua3") && ready()));
        assertEquals("servers: S1 S2 S3*", shownServers());
    }

    @Test
    public void failoverTriesEachServerOnceInOrder() throws Exception {
        // S1 refuses connections and S2 answers 404, so only S3 can play.
        open(servers(closed, base + "missing", base + "c.wav"));
        List<String> walk = new ArrayList<>();
        assertTrue(run(30000, () -> {
            // Records Config.channelUrl each time it differs from the last recorded url, giving
            // the order in which servers were tried.
            if (!Config.channelUrl.equals(walk.isEmpty() ? null : walk.get(walk.size() - 1))) {
                walk.add(Config.channelUrl);
            }
            return ready();
        }));
        // One more second, so a switch after S3 got ready would still be recorded.
        run(1000, () -> false);
        assertEquals(Arrays.asList(closed, base + "missing", base + "c.wav"), walk);
        assertEquals(base + "c.wav", playing());
        assertEquals("servers: S1 S2 S3*", shownServers());
    }

    @Test
    public void noServerLeftPlaysTheFallback() throws Exception {
        // Two servers that both fail, then a single failing url: each must end on the fallback.
        for (JSONObject channel : new JSONObject[] {servers(closed, closed), single(closed)}) {
            // Network threads already alive, so only this activity's queue is counted.
            long threads = networkThreads();
            open(channel);
            assertTrue(run(30000, () -> FALLBACK.equals(playing())));
            // The toast appears when the fallback is played.
            assertEquals("Under Contraction", ShadowToast.getTextOfLatestToast());
            // With the fallback playing, no server is highlighted.
            assertFalse(shownServers().contains("*"));
            // The fallback can't be reached either: it fails once and is not reloaded.
            assertTrue(run(30000, () -> player().getPlayerError() != null || ShadowToast.shownToastCount() > 1));
            assertEquals(1, ShadowToast.shownToastCount());
            // Every error report goes through one request queue, which stops with the activity.
            assertTrue(networkThreads() - threads <= 4);
            close();
            // After destroy the queue's threads end, bringing the count back to the baseline.
            assertTrue(run(2000, () -> networkThreads() <= threads));
            // Reset so the next pass counts its toasts from zero.
            ShadowToast.reset();
        }
    }

    @Test
    public void ratioButtonCyclesResizeModes() throws Exception {
        open(single(base + "a.wav"));
        PlayerView view = activity.findViewById(R.id.exoPlayerView);
        List<Integer> modes = new ArrayList<>();
        // Five taps, recording the resize mode after each one.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.ratioBtn).performClick();
            modes.add(view.getResizeMode());
        }
        assertEquals(Arrays.asList(AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
                AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
                AspectRatioFrameLayout.RESIZE_MODE_FIT), modes);
    }

    @Test
    public void seekButtonsMoveTenSeconds() throws Exception {
        open(single(base + "a.wav"));
        assertTrue(run(10000, this::ready));
        // Start from 20 s so both directions have room; positions may differ by 500 ms because the
        // clock keeps running.
        player().seekTo(20000);
        activity.findViewById(R.id.exo_forward).performClick();
        assertEquals(30000, player().getCurrentPosition(), 500);
        activity.findViewById(R.id.exo_replay).performClick();
        activity.findViewById(R.id.exo_replay).performClick();
        // 30 s minus two ten-second steps gives 10 s.
        assertEquals(10000, player().getCurrentPosition(), 500);
        // Near the start the replay button goes back to the start, not before it.
        player().seekTo(4000);
        activity.findViewById(R.id.exo_replay).performClick();
        // From 4 s, ten back would be -6 s; the result is held at exactly 0.
        assertEquals(0, player().getCurrentPosition());
    }

    @Test
    public void spinnerFollowsThePlayerState() throws Exception {
        open(single(base + "slow.wav"));
        // slow.wav answers after a real second, so right after start the player is still buffering
        // and the spinner is visible.
        assertEquals(Player.STATE_BUFFERING, player().getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        assertTrue(run(10000, this::ready));
        assertEquals(View.INVISIBLE, visibility(R.id.progressBar));
        // Stopping puts the player in idle, which removes the spinner entirely, GONE rather than
        // INVISIBLE.
        player().stop();
        // A short run lets the state change reach the views.
        run(100, () -> false);
        assertEquals(View.GONE, visibility(R.id.progressBar));
    }

    @Test
    public void windowKeepsTheScreenOnAndHidesTheBars() throws Exception {
        open(single(base + "a.wav"));
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                attributes.layoutInDisplayCutoutMode);
        // The immersive flags the activity is expected to keep on the decor view.
        int hidden = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        View decor = activity.getWindow().getDecorView();
        assertEquals(hidden, decor.getSystemUiVisibility());
        // Clears the flags as when the system bars come back; the activity must set them again on
        // the change event.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(hidden, decor.getSystemUiVisibility());
        close();
        // Destroying the activity clears the keep-screen-on flag.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void playerIsReleasedOnStopAndRebuiltOnStart() throws Exception {
        open(single(base + "a.wav"));
        assertTrue(run(10000, this::ready));
        Player first = player();
        // Stopping the activity must leave the old player idle.
        controller.pause().stop();
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        // Calling releasePlayer after stop must not keep start from building a new player.
        activity.releasePlayer();
        controller.start().resume();
        // Start builds a new player instance, which reaches ready again.
        assertNotSame(first, player());
        assertNotNull(player());
        assertTrue(run(10000, this::ready));
    }
}
