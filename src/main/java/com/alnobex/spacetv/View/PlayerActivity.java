/*
 * Plays a channel stream full-screen with ExoPlayer, either from one Config.channelUrl or from up
 * to five servers listed in Config.matchLinks. In multi-server mode, multiLinks copies each
 * server's url, name and user agent into parallel fields and wires one button per server. Every
 * load goes through the shared static Config.channelUrl and Config.channelUa, which
 * initializePlayer reads, so callers must set both before calling it. The lifecycle callbacks
 * build the player on start or resume and release it on pause or stop, depending on API level.
 * When playback fails, the player listener moves serverIndex on to the next server, and after the
 * last one to a fallback video, reporting each failure through sendDebugMessage.
 */
package com.alnobex.spacetv.View;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;
import com.alnobex.spacetv.R;
import com.alnobex.spacetv.Util.Config;

/**
 * The activity declares Player.Listener, but the callbacks that drive failover and the progress
 * bar live in the anonymous listener that initializePlayer attaches to each new player.
 */
public class PlayerActivity extends AppCompatActivity implements Player.Listener {

    /** The video that plays once every server has failed. */
    private static final String FALLBACK_URL = "https://media-host.example/video/fallback.mp4";

    /**
     * Bound in onCreate. The resize-mode button and the lifecycle callbacks use it.
     */
    private PlayerView playerView;
    /**
     * The urlN, uaN, titleN and txtServN fields run in parallel: slot N holds server N, read from
     * matchLinks index N-1. They are filled only in multi-server mode.
     */
    private String url1, url2, url3, url4, url5;
    private String ua1, ua2, ua3, ua4, ua5;
    private String title1, title2, title3, title4, title5;
    private TextView txtServ1, txtServ2, txtServ3, txtServ4, txtServ5;
    /**
     * Null until initializePlayer builds it, and set back to null by releasePlayer, so a null
     * value means the next initializePlayer builds a new player and attaches a listener.
     */
    private SimpleExoPlayer player;
    private ProgressBar progressBar;
    private View mDecorView;
    /**
     * Zero-based index of the server now playing. The click handlers set it and onPlayerError
     * advances it, so failover always continues from the last chosen server.
     */
    private int serverIndex = 0;
    /**
     * Created lazily by the first sendDebugMessage call and stopped in onDestroy.
     */
    private RequestQueue requestQueue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while playing. onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // From API 28, short-edges mode lets the video draw into the display cutout area along the
        // short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode
                    = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        setContentView(R.layout.activity_player);
        //Decor view of the window
        mDecorView = getWindow().getDecorView();
        // With IMMERSIVE_STICKY, a swipe can bring the bars back. A visibility of 0 means they are
        // fully shown, so this callback hides them again.
        mDecorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            // Note that system bars will only be "visible" if none of the
            // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
            if (visibility == 0) {
                hideSystemUi();
            }
        });


        progressBar = findViewById(R.id.progressBar);
        playerView = findViewById(R.id.exoPlayerView);
        // Keeps the last frame on screen when the player is reset, so switching servers does not
        // blank the view.
        playerView.setKeepContentOnPlayerReset(true);
        // These lookups make sure all five text fields are non-null before any clearAnimation
        // call, including those made from multiLinks.
        txtServ1 = findViewById(R.id.serv1txt);
        txtServ2 = findViewById(R.id.serv2txt);
        txtServ3 = findViewById(R.id.serv3txt);
        txtServ4 = findViewById(R.id.serv4txt);
        txtServ5 = findViewById(R.id.serv5txt);


        findViewById(R.id.ratioBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAspectRatio();
            }
        });
        findViewById(R.id.exo_replay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seeks back 10000 ms. From 25 s it lands on 15 s, and near the start on 0.
                player.seekTo(Math.max(0, player.getCurrentPosition() - 10000));
            }
        });
        findViewById(R.id.exo_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seeks forward 10000 ms. From 25 s it lands on 35 s, with no upper clamp applied
                // here.
                player.seekTo(player.getCurrentPosition() + 10000);
            }
        });

        // Config.multiUrl picks the mode: the server buttons in the multi-server layout, or a
        // plain title bar showing Config.channelTitle.
        if (Config.multiUrl) {
            multiLinks();

        } else {
            findViewById(R.id.multiLinks).setVisibility(View.GONE);
            findViewById(R.id.channelTitle).setVisibility(View.VISIBLE);
            TextView chnTxt = findViewById(R.id.chnTxt);
            chnTxt.setText(Config.channelTitle);

        }
    }

    /**
     * Sends msgToSend as a GET to the Telegram Bot API's sendMessage method. Both the response and
     * any error are ignored, so a failed report is silent. It is called from JSON parse failures
     * in multiLinks and from onPlayerError.
     */
    private void sendDebugMessage(String msgToSend) {
        String telegramDomain = "https://api.telegram.org/bot";
        String botToken = "YOUR_BOT_TOKEN";
        String chatId = "YOUR_CHAT_ID";

// Create the request queue on the first message; onDestroy stops it
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);

// Create a new string request for sending the message
        String url = telegramDomain + botToken + "/sendMessage?chat_id=" + chatId + "&text=" + Uri.encode(msgToSend);
        // Uri.encode percent-encodes the text, so spaces, ampersands and JSON braces in the
        // message cannot break the query string.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

// Add the request to the request queue
        requestQueue.add(stringRequest);

    }


    /**
     * Shows the server bar, fills the per-server fields from Config.matchLinks, and attaches a
     * click handler to every server button. It does not start playback itself. Only counts from 1
     * to 5 match a case, so any other count shows no server button.
     */
    private void multiLinks() {

        findViewById(R.id.multiLinks).setVisibility(View.VISIBLE);
        findViewById(R.id.channelTitle).setVisibility(View.GONE);
        // Cases fall through so that every server up to the count gets shown
        switch (Config.matchLinks.length()) {
            // Because the cases fall through from higher to lower, clearAnimation runs in
            // descending order. With 3 links it runs for 3, then 2, then 1, so server 1 ends up
            // animated, which matches the initial serverIndex of 0.
            case 5:
                findViewById(R.id.serv5).setVisibility(View.VISIBLE);
                txtServ5 = findViewById(R.id.serv5txt);
                try {
                    // optString returns an empty string when the key is absent, while getString
                    // throws. A missing url therefore fails later at playback, and a missing name
                    // or ua ends this block early.
                    url5 = Config.matchLinks.getJSONObject(4).optString("server_url");
                    title5 = Config.matchLinks.getJSONObject(4).getString("server_name");
                    ua5 = Config.matchLinks.getJSONObject(4).getString("server_ua");
                    txtServ5.setText(title5);
                } catch (Exception j) {

                    // On a JSON failure the title or ua stays null, or keeps an earlier value; a
                    // missing url reads as empty and fails to play. That server is still shown.
                    sendDebugMessage("serveur 5 => channel :" + title5 + " jsonError " + j.toString()+"channel "+ Config.matchLinks);
                    Log.e("jsonError", j.toString());

                }
                clearAnimation(5);

            case 4:
                findViewById(R.id.serv4).setVisibility(View.VISIBLE);
                txtServ4 = findViewById(R.id.serv4txt);
                try {
                    url4 = Config.matchLinks.getJSONObject(3).optString("server_url");
                    title4 = Config.matchLinks.getJSONObject(3).getString("server_name");
                    ua4 = Config.matchLinks.getJSONObject(3).getString("server_ua");
                    txtServ4.setText(title4);
                } catch (Exception j) {
                    sendDebugMessage("serveur 4 => channel :" + title4 + " jsonError " + j.toString()+ "channel "+ Config.matchLinks);
                    Log.e("jsonError", j.toString());

                }
                clearAnimation(4);
            case 3:
                findViewById(R.id.serv3).setVisibility(View.VISIBLE);
                txtServ3 = findViewById(R.id.serv3txt);
                try {
                    url3 = Config.matchLinks.getJSONObject(2).optString("server_url");
                    title3 = Config.matchLinks.getJSONObject(2).getString("server_name");
                    ua3 = Config.matchLinks.getJSONObject(2).getString("server_ua");
                    txtServ3.setText(title3);
                } catch (Exception j) {
                    sendDebugMessage("serveur 3 => channel :" + title3 + " jsonError " + j.toString()+ "channel "+ Config.matchLinks);
                    Log.e("jsonError", j.toString());

                }
                clearAnimation(3);
            case 2:
                findViewById(R.id.serv2).setVisibility(View.VISIBLE);
                txtServ2 = findViewById(R.id.serv2txt);

                try {
                    url2 = Config.matchLinks.getJSONObject(1).optString("server_url");
                    title2 = Config.matchLinks.getJSONObject(1).getString("server_name");
                    ua2 = Config.matchLinks.getJSONObject(1).getString("server_ua");
                    txtServ2.setText(title2);
                } catch (Exception j) {
                    sendDebugMessage("serveur 2 => channel :" + title2 + " jsonError " + j.toString()+ "channel "+ Config.matchLinks);
                    Log.e("jsonError", j.toString());

                }
                clearAnimation(2);
            case 1:
                findViewById(R.id.serv1).setVisibility(View.VISIBLE);
                txtServ1 = findViewById(R.id.serv1txt);
                try {

                    url1 = Config.matchLinks.getJSONObject(0).optString("server_url");
                    title1 = Config.matchLinks.getJSONObject(0).getString("server_name");
                    ua1 = Config.matchLinks.getJSONObject(0).getString("server_ua");
                    txtServ1.setText(title1);
                } catch (Exception j) {
                    Log.e("jsonError", j.toString());
                    sendDebugMessage("serveur 1 => channel :" + title1 + " jsonError " + j.toString()+ "channel "+ Config.matchLinks);
                }
                clearAnimation(1);
                break;
        }

        findViewById(R.id.serv1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each handler sets the shared index and the Config url and ua before calling
                // initializePlayer, because initializePlayer reads only Config. With an existing
                // player it simply loads the new source.
                serverIndex = 0;
                Config.channelUa = ua1;
                Config.channelUrl = url1;
                initializePlayer();
                clearAnimation(1);
            }
        });
        findViewById(R.id.serv2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serverIndex = 1;
                Config.channelUa = ua2;
                Config.channelUrl = url2;
                initializePlayer();
                clearAnimation(2);
            }
        });
        findViewById(R.id.serv3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serverIndex = 2;
                Config.channelUrl = url3;
                Config.channelUa = ua3;
                initializePlayer();
                clearAnimation(3);
            }
        });
        findViewById(R.id.serv4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serverIndex = 3;
                Config.channelUrl = url4;
                Config.channelUa = ua4;
                initializePlayer();
                clearAnimation(4);
            }
        });
        findViewById(R.id.serv5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serverIndex = 4;
                Config.channelUrl = url5;
                Config.channelUa = ua5;
                initializePlayer();
                clearAnimation(5);
            }
        });

    }

    /**
     * Clears the highlight animation on all five server labels and starts it on server number
     * actv, counting from 1. A value of 0, or anything outside 1 to 5, leaves every label
     * unhighlighted.
     */
    private void clearAnimation(int actv) {
        txtServ1.clearAnimation();
        txtServ2.clearAnimation();
        txtServ3.clearAnimation();
        txtServ4.clearAnimation();
        txtServ5.clearAnimation();

        // The animation is reloaded on every call, so each highlighted label gets a fresh
        // instance.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.btn_animation);
        switch (actv) {
            case 1:
                txtServ1.startAnimation(animation);
                break;

            case 2:
                txtServ2.startAnimation(animation);
                break;

            case 3:
                txtServ3.startAnimation(animation);
                break;

            case 4:
                txtServ4.startAnimation(animation);
                break;

            case 5:
                txtServ5.startAnimation(animation);
                break;

        }
    }

    /**
     * Reapplies immersive mode whenever the window regains focus, since the system can restore the
     * bars while focus is away.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }

    // This snippet hides the system bars.
    private void hideSystemUi() {

        mDecorView.setSystemUiVisibility(
                // Lay the content out behind the system bars so it does not resize
                // when they show and hide, then hide the navigation and status bars
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Each press steps the resize mode through the cycle FIT, FILL, ZOOM, FIXED_HEIGHT,
     * FIXED_WIDTH and back to FIT. A mode outside these five is left unchanged.
     */
    private void changeAspectRatio() {
        switch (playerView.getResizeMode()) {
            case AspectRatioFrameLayout.RESIZE_MODE_FIT:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                break;

            case AspectRatioFrameLayout.RESIZE_MODE_ZOOM:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                break;


            case AspectRatioFrameLayout.RESIZE_MODE_FILL:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                break;


            case AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                break;


            case AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);


                break;
        }

    }


    /**
     * Releasing frees the decoders and network resources. Nulling the field makes the next
     * initializePlayer build a new player rather than reuse the released one.
     */
    protected void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Builds a player only when none exists and then loads Config.channelUrl with
     * Config.channelUa. The listener is added once, to each new player.
     */
    private void initializePlayer() {
        // newPlayer records whether this call built the player, so the listener below is attached
        // once per player. Without this guard, each server switch made through this method would
        // add a duplicate listener and fire failover several times.
        boolean newPlayer = player == null;
        if (newPlayer) {
            player = new SimpleExoPlayer.Builder(this).build();
            playerView.setPlayer(player);
        }

        // Arguments: user agent Config.channelUa, no transfer listener, 8000 ms connect and read
        // timeouts, and redirects allowed between http and https.
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(
                Config.channelUa, null,
                8000, 8000, true);

        DefaultDataSourceFactory factory = new DefaultDataSourceFactory(this, null, dataSourceFactory);
        // Config.channelUrl must be non-null here, because endsWith is called on it directly.
        String url = Config.channelUrl;
        MediaSource mediaSource;

        // The marker is stripped before the type check. For example, "…/live.m3u8_Other" becomes
        // "…/live.m3u8" and is then played as HLS. Note that replace removes every occurrence of
        // the marker, not only the trailing one.
        if (url.endsWith("_Other")) {
            url = url.replace("_Other", "");
        }
        // Only the exact suffixes "m3u8" and "M3U8" select HLS. Anything else, including mixed
        // case such as "M3u8", goes to the progressive source.
        if (url.endsWith("m3u8") || url.endsWith("M3U8"))
            mediaSource = new HlsMediaSource.Factory(factory)
                    .setAllowChunklessPreparation(false)
                    .setExtractorFactory(new DefaultHlsExtractorFactory())
                    .createMediaSource(Uri.parse(url));
        else
            mediaSource = new ProgressiveMediaSource
                    .Factory(factory)
                    .createMediaSource(MediaItem.fromUri(Uri.parse(url)));
        // The looping wrapper restarts the source when it ends. prepare replaces whatever the
        // player was playing, which is how a server switch takes effect on an existing player.
        LoopingMediaSource loopingSource = new LoopingMediaSource(mediaSource);
        player.prepare(loopingSource);

        player.setPlayWhenReady(true);
        if (newPlayer) player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The spinner shows only while buffering. It is hidden with INVISIBLE when ready
                // and with GONE when idle or ended.
                switch (playbackState) {
                    case Player.STATE_IDLE:
                    case Player.STATE_ENDED: {
                        progressBar.setVisibility(View.GONE);
                        break;
                    }
                    case Player.STATE_BUFFERING: {
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    }
                    case Player.STATE_READY: {
                        progressBar.setVisibility(View.INVISIBLE);
                        break;
                    }
                    default:
                        break;
                }

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

                sendDebugMessage( "channel "+ Config.matchLinks);
                Log.e("onPlayerError", error.toString());
                // The fallback video failed as well: it is not loaded again.
                if (FALLBACK_URL.equals(Config.channelUrl)) return;

                // Move on to the next server, or play the fallback video once all have failed
                if (Config.multiUrl && Config.matchLinks.length() > 1) {
                    // Failover walk: with 3 links and serverIndex 0 failing, the index becomes 1
                    // and url2 loads. If server 2 then fails, the index becomes 2 and url3 loads.
                    // When index 2 fails, 2 < 2 is false and the fallback video plays.
                    if (serverIndex < Config.matchLinks.length() - 1) {
                        serverIndex++;

                        switch (serverIndex) {
                            case 1 -> {
                                Config.channelUrl = url2;
                                Config.channelUa = ua2;
                                initializePlayer();
                                clearAnimation(2);
                            }
                            case 2 -> {
                                Config.channelUrl = url3;
                                Config.channelUa = ua3;
                                initializePlayer();
                                clearAnimation(3);
                            }
                            case 3 -> {
                                Config.channelUrl = url4;
                                Config.channelUa = ua4;
                                initializePlayer();
                                clearAnimation(4);
                            }
                            case 4 -> {
                                Config.channelUrl = url5;
                                Config.channelUa = ua5;
                                initializePlayer();
                                clearAnimation(5);
                            }
                        }
                    } else {
                        // Passing 0 removes every server highlight, because the fallback video
                        // belongs to no server.
                        clearAnimation(0);
                        Toast.makeText(PlayerActivity.this, "Under Contraction", Toast.LENGTH_SHORT).show();
                        // Setting the url to the fallback is what lets the guard above stop a
                        // retry loop if the fallback video fails too. Config.channelUa is left as
                        // it was.
                        Config.channelUrl = FALLBACK_URL;
                        initializePlayer();
                    }
                } else {
                    // Single-url mode, or a list with only one server, has no next server to try,
                    // so it goes straight to the fallback video.
                    clearAnimation(0);
                    Toast.makeText(PlayerActivity.this, "Under Contraction", Toast.LENGTH_SHORT).show();
                    Config.channelUrl = FALLBACK_URL;
                    initializePlayer();

                }
            }
        });
    }

    /**
     * Wraps Config.channelUrl in a MediaItem. No method of this class calls it.
     */
    private MediaItem buildMediaItem() {


        return new MediaItem.Builder().setUri(Config.channelUrl).build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player is built in onStart and released in onStop, so video stays
        // active in multi-window mode while the activity is visible but not focused.
        if (Util.SDK_INT > 23) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On API 23 and below the player is built here, paired with the release in onPause. The
        // null check also rebuilds a player after onStart on newer APIs when none exists.
        if ((Util.SDK_INT <= 23 || player == null)) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirror of onResume: API 23 and below release on pause. Newer APIs wait for onStop.
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {

            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stopping the queue halts its dispatcher threads, so any debug message still queued is
        // not sent.
        if (requestQueue != null) requestQueue.stop();
    }
}
