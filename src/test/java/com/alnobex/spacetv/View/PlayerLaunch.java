/*
 * Runs PlayerActivity under Robolectric, either by hand from Maven through launch or for
 * PlayerActivityTest through its static helpers. setConfig fills Config from a channel's JSON.
 * start then builds the activity behind a proxy selector that sends every non-local request to a
 * closed port, and run moves the main looper's clock in small steps. player and screen read back
 * the current player and a one-line text of what is shown, which launch prints whenever it changes
 * and the tests parse. setConfig must come before start, since the activity is built from Config.
 */
package com.alnobex.spacetv.View;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alnobex.spacetv.R;
import com.alnobex.spacetv.Util.Config;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start of the app here: does the part of the app's channel screen, which this project lacks,
 * and opens PlayerActivity under Robolectric, which stands in for the device.
 * mvn -B test -Dtest=PlayerLaunch -Dchannel=FILE [-Dseconds=N]
 * FILE is JSON with Config's own names. The screen is printed each time it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLaunch {

    /**
     * The five server labels in screen order; screen lists a label only when its parent row is
     * visible.
     */
    private static final int[] SERVERS = {R.id.serv1txt, R.id.serv2txt, R.id.serv3txt, R.id.serv4txt, R.id.serv5txt};
    /**
     * Indexed by ExoPlayer's state constants, 1 for idle through 4 for ended; index 0 is unused.
     */
    private static final String[] STATES = {"", "idle", "buffering", "ready", "ended"};
    /**
     * Indexed by View's visibility values, 0 visible, 4 invisible and 8 gone; the other slots are
     * unused.
     */
    private static final String[] VISIBILITY = {"visible", "", "", "", "invisible", "", "", "", "gone"};

    @Test
    public void launch() throws Exception {
        String file = System.getProperty("channel");
        if (file == null) {
            throw new IllegalArgumentException("give the channel file with -Dchannel=FILE");
        }
        // The file is read whole as UTF-8 JSON.
        setConfig(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")));
        PlayerActivity activity = start().get();
        // A one-element array so the lambda can update the last printed line.
        String[] last = {""};
        // Prints only changes and always returns false, so run goes on for the full time.
        BooleanSupplier print = () -> {
            String now = screen(activity);
            if (!now.equals(last[0])) {
                System.out.println(now);
                last[0] = now;
            }
            return false;
        };
        // Prints the state right after start, before any clock has passed.
        print.getAsBoolean();
        // Example: -Dseconds=10 gives 10,000 ms, run as 400 steps of 25 ms; without it, 5 s.
        run(1000L * Long.parseLong(System.getProperty("seconds", "5")), print);
    }

    /** Sets Config from a channel's JSON, as the channel screen does before it opens the player. */
    static void setConfig(JSONObject channel) {
        // Missing keys leave the text fields null rather than empty.
        Config.channelTitle = channel.optString("channelTitle", null);
        Config.channelUrl = channel.optString("channelUrl", null);
        Config.channelUa = channel.optString("channelUa", null);
        // A missing multiUrl reads as false.
        Config.multiUrl = channel.optBoolean("multiUrl");
        Config.matchLinks = channel.optJSONArray("matchLinks");
        // An absent or non-array matchLinks becomes an empty array, so Config.matchLinks is never
        // null after this.
        if (Config.matchLinks == null) {
            Config.matchLinks = new JSONArray();
        }
    }

    /**
     * Builds PlayerActivity through its whole start. Every request to a host that is not on this
     * machine (the error report, the fallback video) first goes to a closed local port.
     */
    static ActivityController<PlayerActivity> start() throws IOException {
        int closed;
        // Takes a free port and releases it at once, so nothing listens there afterward.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed));
        // Replaces the process-wide default proxy selector each time start runs.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                // Only localhost and 127.x hosts connect directly; any other host, or a uri
                // without one, goes through the dead proxy and fails.
                boolean local = "localhost".equals(host) || host != null && host.startsWith("127.");
                return Collections.singletonList(local ? Proxy.NO_PROXY : nowhere);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Drives create, start and resume, makes the window visible and gives it focus, as on a
        // device launch.
        return Robolectric.buildActivity(PlayerActivity.class).create().start().resume().visible()
                .windowFocusChanged(true);
    }

    /**
     * Lets the app run for about ms of its clock, or until done, asked after each step, is true.
     * Robolectric's clock stands still unless moved, so it moves in short steps, with a real pause
     * between them for the player's loading threads. The clock must not run ahead of them: ExoPlayer
     * gives up on a stream whose loading seems stuck for 4 s of it.
     */
    static boolean run(long ms, BooleanSupplier done) throws InterruptedException {
        // t counts app milliseconds in steps of 25, so an ms that is not a multiple of 25 rounds
        // up: run(30) takes two steps.
        for (long t = 0; t < ms; t += 25) {
            // Moves Robolectric's clock 25 ms and runs whatever became due on the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            // A matching real pause lets the loading threads keep up with the clock.
            Thread.sleep(25);
            // done is first asked after a step, so at least 25 ms of clock always pass.
            if (done.getAsBoolean()) {
                return true;
            }
        }
        // Time ran out and done was never true.
        return false;
    }

    /** The player that the activity's PlayerView shows. */
    static Player player(PlayerActivity activity) {
        // Can be null; screen allows for that.
        return ((PlayerView) activity.findViewById(R.id.exoPlayerView)).getPlayer();
    }

    /** What the screen shows: the title or the servers (* marks the highlight), and the player. */
    static String screen(PlayerActivity activity) {
        StringBuilder s = new StringBuilder();
        // A visible title row means the line shows the title; otherwise it lists the servers.
        if (activity.findViewById(R.id.channelTitle).getVisibility() == View.VISIBLE) {
            s.append("title: ").append(((TextView) activity.findViewById(R.id.chnTxt)).getText());
        } else {
            s.append("servers:");
            for (int id : SERVERS) {
                TextView server = activity.findViewById(id);
                if (((View) server.getParent()).getVisibility() == View.VISIBLE) {
                    // The highlighted server is the one with an animation set, giving for example
                    // "servers: S1* S2 S3".
                    s.append(' ').append(server.getText()).append(server.getAnimation() != null ? "*" : "");
                }
            }
        }
        Player player = player(activity);
        // Without a player or a current item, "-" is shown.
        MediaItem item = player == null ? null : player.getCurrentMediaItem();
        s.append(" | playing: ").append(item == null ? "-" : item.playbackProperties.uri);
        // The state constant picks its name from STATES.
        s.append(" | player: ").append(player == null ? "-" : STATES[player.getPlaybackState()]);
        s.append(" | spinner: ").append(VISIBILITY[activity.findViewById(R.id.progressBar).getVisibility()]);
        // The toast part appears only once a toast has been shown, and gives the latest one's
        // text.
        if (ShadowToast.getLatestToast() != null) {
            s.append(" | toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        return s.toString();
    }
}
