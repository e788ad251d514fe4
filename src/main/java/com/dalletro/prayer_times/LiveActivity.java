/*
 * Shows a live stream screen. It fetches a JSON description with Volley, reads its alt, title and
 * youtube fields, and when a YouTube id is present it starts the embedded player, then cues and
 * plays that video. onCreate binds the title view and the player before calling loadLiveStream,
 * because the asynchronous callbacks write to both. Any failure (network, missing JSON key or
 * player initialization) is reported as text in the title view.
 */
package com.dalletro.prayer_times;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalletro.prayer_times.application.MainApplication;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.models.LiveStream;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveActivity extends YouTubeBaseActivity {

    private YouTubePlayerView player;
    private TextView titleView;

    static {
        // Lets AppCompat inflate vector drawables referenced from resources; it is set once for
        // the class before any instance builds its views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Builds a GET request for the live stream JSON and hands it to the application's shared
     * request queue. The two listeners run later, so the views must already be bound.
     */
    private void loadLiveStream(){
        // GET request for the live stream description
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, AppConfig.LIVE_JSON_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A missing alt, title or youtube key makes getString throw, which lands
                        // in the catch below and shows the load error instead.
                        try {
                            final LiveStream liveStream = new LiveStream();
                            liveStream.setAlt(response.getString("alt"));
                            liveStream.setTitle(response.getString("title"));
                            liveStream.setYoutubeId(response.getString("youtube"));

                            // Clears the title on success; in this class the title view only ever
                            // carries status or error text.
                            titleView.setText("");
                            // An empty or absent id leaves the player uninitialized, so the screen
                            // shows only the cleared title.
                            if (liveStream.getYoutubeId() != null && !liveStream.getYoutubeId().equals(""))
                                player.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
                                    @Override
                                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                                        // When the player restored its own state, cueing is
                                        // skipped so the video is not cued and started again.
                                        if (!wasRestored) {
                                            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                                            youTubePlayer.cueVideo(liveStream.getYoutubeId());
                                            youTubePlayer.play();
                                        }
                                    }

                                    @Override
                                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                                        // Puts the initialization result's text in the title view
                                        // so the failure reason is visible.
                                        titleView.setText(youTubeInitializationResult.toString());
                                    }
                                });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            titleView.setText(getString(R.string.error_load_db));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures show the same message as a malformed response.
                titleView.setText(getString(R.string.error_load_db));
            }
        });

        // Adding request to request queue
        MainApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's locale so resources load in the chosen language.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back always opens MainActivity and closes this screen, instead of returning through the
        // back stack.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        titleView = findViewById(R.id.tvTitle);
        player = findViewById(R.id.frameYoutube);

        // Called after both views are bound because the response callbacks use titleView and
        // player.
        loadLiveStream();
    }
}
