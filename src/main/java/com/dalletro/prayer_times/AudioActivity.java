/*
 * Loads a track list as a JSON array through the app-wide Volley queue and copies each entry into
 * the two parallel lists `titles` and `urls`, which the RecyclerView adapter reads by position.
 * Tapping a row streams the matching URL through the one `MediaPlayer` field. `play` always
 * releases the previous player first, and `onDestroy` releases the last one. `alertText` shows the
 * wait message during loading, hides after a full parse, and shows an error text if the request or
 * the parsing fails.
 */
package com.dalletro.prayer_times;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.dalletro.prayer_times.application.MainApplication;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.LocaleHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quran audio: the tracks listed by AppConfig.QURAN_JSON_URL; a tap streams one, the stop button stops it.
 */
public class AudioActivity extends AppCompatActivity {

    /**
     * Parallel to `urls`: both lists get one entry per parsed track in the same loop pass, so an
     * adapter position indexes the title and its stream URL alike.
     */
    private List<String> titles = new ArrayList<>();
    private List<String> urls = new ArrayList<>();
    private TextView alertText;
    private AudioAdapter adapter;
    /**
     * Null when nothing has been started or after `stop`. Because `play` calls `stop` first, at
     * most one player exists at a time.
     */
    private MediaPlayer player;

    public class AudioAdapter extends RecyclerView.Adapter {

        public class AudioViewHolder extends RecyclerView.ViewHolder {

            private TextView titleText;

            public AudioViewHolder(@NonNull View itemView) {
                super(itemView);
                this.titleText = itemView.findViewById(R.id.tvTitle);
                this.titleText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // `getAdapterPosition` returns `NO_POSITION` while the row is being
                        // removed or rebound, and the guard keeps `urls.get(-1)` from throwing.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) play(urls.get(position));
                    }
                });
            }
        }

        @NonNull
        @Override
        public AudioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with `attachToRoot` false because the RecyclerView attaches row views
            // itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audio, parent, false);
            return new AudioViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((AudioViewHolder) holder).titleText.setText(titles.get(position));
        }

        @Override
        public int getItemCount() {
            // The count comes from `titles` alone, which is safe only because `urls` is always
            // filled in step with it.
            return titles.size();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context passed up is the one `LocaleHelper.applyLocale` returns. This has to happen
        // here, before `onCreate`, so every resource this screen loads resolves through it.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Throws if the theme gives no action bar, and the unchecked call on the next line relies
        // on that check.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        alertText = findViewById(R.id.tvAlert);
        RecyclerView recyclerView = findViewById(R.id.rvAudio);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AudioAdapter();
        recyclerView.setAdapter(adapter);

        // Runs after the adapter is set, because the response handler calls
        // `adapter.notifyDataSetChanged`.
        loadTracks();
    }

    private void loadTracks() {
        alertText.setText(R.string.please_wait);
        alertText.setVisibility(View.VISIBLE);
        JsonArrayRequest request = new JsonArrayRequest(AppConfig.QURAN_JSON_URL, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    for (int i = 0; i < response.length(); i++) {
                        // Each URL is the concatenation host + id + "." + extension, for example
                        // host "h/", id "7" and extension "mp3" give "h/7.mp3". A missing key
                        // throws `JSONException` and ends the loop, but tracks already added stay
                        // in both lists.
                        JSONObject track = response.getJSONObject(i);
                        String title = track.getString("title");
                        // The key is spelled "extention", as in the images document.
                        String url = track.getString("host") + track.getString("id") + "." + track.getString("extention");
                        titles.add(title);
                        urls.add(url);
                    }
                    alertText.setVisibility(View.GONE);
                } catch (JSONException e) {
                    alertText.setText(R.string.error_load_db);
                }
                // Also reached after a parse failure, so a partly filled list is still shown under
                // the error text.
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error both lists stay empty and the alert stays visible,
                // now with the error text.
                alertText.setText(R.string.error_load_db);
            }
        });

        // Volley delivers both listeners on the main thread, so they can touch views and the
        // adapter directly.
        MainApplication.getInstance().addToRequestQueue(request);
    }

    private void play(String url) {
        // Releases any track still playing so two streams never overlap.
        stop();
        player = new MediaPlayer();
        // `prepareAsync` returns at once without blocking, and playback begins only here, once the
        // stream is prepared.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException e) {
            // When `setDataSource` fails, a toast is shown and the unprepared player stays in the
            // field until the next `stop` releases it.
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    private void stop() {
        // Released and nulled, so the next tap builds a fresh player.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player so audio does not outlive the screen.
        stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always opens `MainActivity` and finishes this screen rather than returning through
        // the back stack.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
