/*
 * Plays the raw chahada recording and shows a list of language versions read from the app
 * database, while a note under the player follows the audio with timed text segments. The play
 * button toggles between startPlayback and stopPlayback. Starting also begins a chain of Handler
 * callbacks that, every 500 ms, pick the segment covering the current position. Stopping, back
 * navigation and onDestroy each release the player and cancel the pending callback. The list and
 * the segments are read once in onCreate and held in fields that the adapter and the callbacks
 * read.
 */
package com.dalletro.prayer_times;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletro.prayer_times.adapters.MyGridLayoutManager;
import com.dalletro.prayer_times.database.AppDatabaseHelper;
import com.dalletro.prayer_times.models.Chahada;
import com.dalletro.prayer_times.models.ChahadaText;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.LocaleHelper;

import java.util.List;
import java.util.Objects;

public class ChahadaActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton playButton;
    private TextView noteView;
    /**
     * Rows for the list, read once in onCreate; the adapter reads this field directly, so its size
     * is the item count.
     */
    private List<Chahada> languages;
    /**
     * Timed segments whose start and stop bounds are compared with MediaPlayer.getCurrentPosition.
     */
    private List<ChahadaText> chahadaTexts;
    private Handler handler;
    /**
     * Holds the most recently posted highlight callback, which is the one stopPlayback removes.
     */
    private Runnable highlightRunnable;
    private MediaPlayer mediaPlayer;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // Every 500 ms while playing, shows the text part matching the playback position
    private void highlightCurrentText() {
        // The check runs at scheduling time, so once playback stops, completes or never began, no
        // further callback is posted and the chain ends.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            highlightRunnable = new Runnable() {
                @Override
                public void run() {
                    // Calling itself first posts the next callback and replaces highlightRunnable
                    // before this update runs.
                    highlightCurrentText();
                    // Within the last 500 ms of the track the default note comes back; for
                    // example, with duration 10000 and position 9600, 9600 + 500 is not below
                    // 10000.
                    if (mediaPlayer.getCurrentPosition() + 500 < mediaPlayer.getDuration()) {
                        for (int i = 0; i < chahadaTexts.size(); i++) {
                            // Bounds are exclusive and the first matching segment wins: at
                            // position 1200 a segment from 1000 to 2500 is shown, while a position
                            // exactly on a bound matches nothing and leaves the previous text.
                            if (mediaPlayer.getCurrentPosition() > chahadaTexts.get(i).getStart() &&
                                    mediaPlayer.getCurrentPosition() < chahadaTexts.get(i).getStop()) {

                                String currentPart = chahadaTexts.get(i).getContent();
                                // MARKUP_TAGS and HTML_TAGS are paired by index, so each stored
                                // tag is swapped for its HTML form before Html.fromHtml styles the
                                // text.
                                for (int j = 0; j < AppConfig.MARKUP_TAGS.length; j++) {
                                    currentPart = currentPart.replace(AppConfig.MARKUP_TAGS[j], AppConfig.HTML_TAGS[j]);
                                }
                                noteView.setText(Html.fromHtml(currentPart));
                                break;
                            }
                        }
                    } else
                        noteView.setText(R.string.chahada_note);
                }
            };
            handler.postDelayed(highlightRunnable, 500);
        }
    }

    /**
     * Loads and starts the raw chahada recording, switches the button to a stop icon only when
     * start succeeds, and begins the highlight chain.
     */
    private void startPlayback() {
        // A player that played to its end is still held here and is released first.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = getResources().openRawResourceFd(getResources().getIdentifier("raw/chahada", null, getPackageName()));
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
            afd.close();
            mediaPlayer.start();
            playButton.setImageResource(R.drawable.ic_stop_white_24dp);
        } catch (IllegalStateException e) {
            // State errors are only logged and other failures are shown as a toast; the listener
            // and the highlight call below still run on the new player.
            e.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(ChahadaActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // On natural completion the icon and note reset, but the player is kept until the next
        // start or stop releases it.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                noteView.setText(R.string.chahada_note);
            }
        });
        highlightCurrentText();
    }

    /**
     * Works with no player held: it still resets the note and icon and removes any pending
     * highlight callback, which onDestroy and back navigation rely on.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        noteView.setText(R.string.chahada_note);
        playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        handler.removeCallbacks(highlightRunnable);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyLocale(base));
    }

    @Override
    protected void onDestroy() {
        // Playback and the highlight callback end with the screen however it closes.
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        stopPlayback();
        startActivity(new Intent(ChahadaActivity.this, MainActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == playButton) {
            // A finished or never-started player is not playing, so the tap starts a new playback.
            if (mediaPlayer != null && mediaPlayer.isPlaying())
                stopPlayback();
            else
                startPlayback();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chahada);

        // Created on the main thread here, before any tap can start playback and post to it.
        handler = new Handler();
        playButton = findViewById(R.id.ibPlay);
        playButton.setOnClickListener(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull fails at once if no action bar was set; the toolbar's navigation arrow
        // then takes the same path as back.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        noteView = findViewById(R.id.tvNote);

        AppDatabaseHelper db = new AppDatabaseHelper(this);
        languages = db.getChahadas();
        chahadaTexts = db.getLyrics("CHAHADA");
        RecyclerView list = findViewById(R.id.rvChahada);
        list.setHasFixedSize(true);
        list.setAdapter(new ChahadaActivity.LanguageAdapter());
        // MyGridLayoutManager receives a span count of 1 and the number of rows.
        list.setLayoutManager(new MyGridLayoutManager(this, 1, languages.size()));
    }

    /**
     * Binds languages to rows built from row_chahada; every holder it creates is a
     * LanguageViewHolder, which is why the cast in onBindViewHolder holds.
     */
    public class LanguageAdapter extends RecyclerView.Adapter {
        LanguageAdapter() {
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
            bindHolder((LanguageViewHolder) holder, i);
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        @NonNull
        public LanguageViewHolder createHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chahada, viewGroup, false);
            return new LanguageViewHolder(view);
        }

        public void bindHolder(@NonNull LanguageViewHolder holder, int i) {
            // Skips binding when the list is empty; getItemCount also reports 0 then.
            if (languages.size() > 0)
                holder.bind(i);
        }

        @Override
        public int getItemCount() {
            return languages.size();
        }

        public class LanguageViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView, languageView;
            private Chahada language;

            public LanguageViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tvChahada);
                languageView = itemView.findViewById(R.id.tvLangue);
            }

            /**
             * Fills the title and language views from the row at index and keeps that row in
             * language.
             */
            private void bind(int index) {
                language = languages.get(index);
                titleView.setText(language.getChahada());
                languageView.setText(language.getLanguage());
            }
        }
    }
}
