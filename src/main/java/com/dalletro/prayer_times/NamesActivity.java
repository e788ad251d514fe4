/*
 * Shows a scrollable list of names loaded from the app database and can play a bundled audio
 * recitation that highlights each name as it is heard. onCreate loads the names and a list of
 * timing spans from the database, and offers playback only when both lists have the same length,
 * because the two are matched by index. startPlayback creates a MediaPlayer and starts a
 * half-second tick through updateProgress that updates the remaining time and moves the highlight.
 * stopPlayback or the completion listener resets the player UI and clears every selection. Tapping
 * a row's image opens a full-screen dialog with that name's details.
 */
package com.dalletro.prayer_times;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletro.prayer_times.adapters.MyGridLayoutManager;
import com.dalletro.prayer_times.database.AppDatabaseHelper;
import com.dalletro.prayer_times.models.AllahName;
import com.dalletro.prayer_times.models.ChahadaText;
import com.dalletro.prayer_times.utils.AppPreferences;
import com.dalletro.prayer_times.utils.ImageLoader;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.dalletro.prayer_times.utils.TimeUtils;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class NamesActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private TextView noteView;
    private ImageButton playButton;
    private SeekBar seekBar;
    /**
     * Parallel to timingSpans: index i of one list describes the same name as index i of the
     * other. The selected flag on each item drives the row highlight.
     */
    private List<AllahName> namesList;
    private TextView durationText, progressText;
    /**
     * Each span's start and stop are compared with MediaPlayer positions, so they are in
     * milliseconds of the recitation.
     */
    private List<ChahadaText> timingSpans;
    private RelativeLayout playerContainer;
    /**
     * Null until the first playback and again after stopPlayback. After a natural end it still
     * holds the finished player.
     */
    private MediaPlayer player;
    private Handler handler;
    /**
     * Holds the most recently posted tick so stopPlayback can remove it from the handler.
     */
    private Runnable progressRunnable;
    private RecyclerView recyclerView;
    private NamesAdapter namesAdapter;
    private MyGridLayoutManager layoutManager;
    /**
     * Formats minutes, seconds and row numbers with at least two digits, in Arabic or English
     * digits depending on the user's preference.
     */
    private NumberFormat timeFormat;

    /**
     * Wraps the context with the locale helper
     *
     * @param base Context
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyLocale(base));
    }

    /**
     * Update the names list depending on the audio progression
     */
    private void updateProgress() {
        // Does nothing once playback has stopped or ended, which is what ends the chain of ticks.
        if (player != null && player.isPlaying()) {
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each tick first reschedules the next one, so ticks continue every 500 ms
                    // while the player plays. The return statements below only skip the rest of
                    // this tick.
                    updateProgress();
                    // Within the last half second before the end nothing is updated, so the
                    // display keeps the values from the previous tick.
                    if (player.getCurrentPosition() + 500 < player.getDuration()) {
                        // Shows the time remaining rather than elapsed. For example, a 300000 ms
                        // track at position 120000 ms formats 180000 ms, with each part padded to
                        // two digits.
                        progressText.setText(String.format("%s:%s",
                                timeFormat.format(TimeUtils.getMinutes(player.getDuration() - player.getCurrentPosition())),
                                timeFormat.format(TimeUtils.getSeconds(player.getDuration() - player.getCurrentPosition()))));
                        // Finds the span that contains the current position. The bounds are
                        // strict, so a position exactly on a start or stop matches no span.
                        for (int i = 0; i < timingSpans.size(); i++) {
                            if (player.getCurrentPosition() > timingSpans.get(i).getStart() && player.getCurrentPosition() < timingSpans.get(i).getStop()) {
                                // The name for this span is already highlighted, so no row needs
                                // rebinding.
                                if (namesList.get(i).isSelected()) {
                                    return;
                                }
                                // Clears only the first selected row found, which is enough
                                // because this path leaves at most one row selected.
                                for (int j = 0; j < namesList.size(); j++) {
                                    if (namesList.get(j).isSelected()) {
                                        namesList.get(j).setSelected(false);
                                        namesAdapter.notifyItemChanged(j);
                                        break;
                                    }
                                }
                                // Scrolls before selecting so the newly highlighted row is brought
                                // into view.
                                recyclerView.scrollToPosition(i);

                                namesList.get(i).setSelected(true);
                                namesAdapter.notifyItemChanged(i);
                                return;
                            }
                        }
                    }
                }
            };
            // The seek bar's max is the duration in milliseconds, so the position maps directly
            // onto it.
            seekBar.setProgress(player.getCurrentPosition());
            handler.postDelayed(progressRunnable, 500);
        }
    }

    @Override
    protected void onDestroy() {
        // Playback and ticks end with the screen however it closes.
        stopPlayback();
        super.onDestroy();
    }

    /**
     * Stop the playback and go back to the main activity
     */
    @Override
    public void onBackPressed() {
        stopPlayback();
        // Returns to the main screen explicitly instead of relying on the back stack, then
        // finishes this activity.
        startActivity(new Intent(NamesActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Handle clicks from the user
     *
     * @param view The clicked view
     */
    @Override
    public void onClick(View view) {
        // The activity is registered as click listener only for the play button, and only when the
        // timings match the names.
        if (view == playButton) {
            if (player != null && player.isPlaying()) {
                stopPlayback();
            } else {
                startPlayback();
            }
        }
    }

    /**
     * Create the activity
     *
     * @param savedInstanceState App's state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_names);

        handler = new Handler();
        // Chooses the digit locale once per creation, so a preference change takes effect the next
        // time the activity is created.
        timeFormat = NumberFormat.getInstance(new AppPreferences(this).isArabicNumerals() ? new Locale("ar"): Locale.ENGLISH);
        timeFormat.setMinimumIntegerDigits(2);

        noteView = findViewById(R.id.tvNote);

        playButton = findViewById(R.id.ibPlay);
        seekBar = findViewById(R.id.sbTime);
        seekBar.setOnSeekBarChangeListener(this);
        durationText = findViewById(R.id.tvDuration);
        progressText = findViewById(R.id.tvProgress);
        playerContainer = findViewById(R.id.containerPlayer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Throws if the toolbar did not become the action bar, rather than quietly leaving out the
        // up arrow.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow goes through onBackPressed, so it stops playback and returns to the main
        // screen the same way as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        AppDatabaseHelper databaseHelper = new AppDatabaseHelper(this);
        namesList = databaseHelper.getAllahNames();

        recyclerView = findViewById(R.id.rvNames);
        recyclerView.setHasFixedSize(true);
        // With no item animator, notifyItemChanged rebinds rows in place without a change
        // animation each time the highlight moves.
        recyclerView.setItemAnimator(null);
        namesAdapter = new NamesAdapter();
        recyclerView.setAdapter(namesAdapter);

        layoutManager = new MyGridLayoutManager(NamesActivity.this, 1, namesList.size());
        recyclerView.setLayoutManager(layoutManager);

        timingSpans = databaseHelper.getLyrics("NAMES_OF_GOD");
        // updateProgress indexes both lists with the same position, so playback is offered only
        // when every name has exactly one timing span. For example, 99 names and 98 spans hide the
        // play button.
        if (timingSpans.size() == namesList.size()) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(this);
        } else {
            playButton.setVisibility(View.GONE);
        }
    }

    /**
     * Not used
     *
     * @param seekBar The concerned seekbar
     * @param i The seekbar's progression
     * @param b Indicate if the touch started from the user or not
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    }

    /**
     * Not used
     *
     * @param seekBar The concerned seekbar
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Seek the audio to the position chosen by the user
     *
     * @param seekBar The concerned seekbar
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeking applies only while the player is playing. Seek bar progress is in milliseconds,
        // which matches seekTo.
        if (player.isPlaying())
            player.seekTo(this.seekBar.getProgress());
    }

    /**
     * Start playing the audio
     */
    private void startPlayback() {
        // Hides the note and turns vertical scrolling off on the layout manager while playback
        // runs. stopPlayback and the completion listener set both back.
        noteView.setVisibility(View.GONE);
        layoutManager.setVerticalScroll(false);
        // A player that played to its end is still held here and is released first.
        if (player != null) player.release();
        player = new MediaPlayer();
        try {
            // The recording is looked up by resource name and read as a slice of the package file,
            // so the descriptor's start offset and length must be passed along with it.
            AssetFileDescriptor file = getResources().openRawResourceFd(getResources().getIdentifier("raw/names_of_allah", null, getPackageName()));
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // Prepares synchronously, so the duration is known on the next lines. The descriptor
            // is closed only after the player has read its data source.
            player.prepare();
            file.close();
            playerContainer.setVisibility(View.VISIBLE);
            // Sets the seek bar's range to the track length in milliseconds, the same unit used by
            // setProgress and seekTo elsewhere.
            seekBar.setMax(player.getDuration());
            playButton.setImageResource(R.drawable.ic_stop_white_24dp);

            player.start();

            durationText.setText(String.format("%s:%s",
                    timeFormat.format(TimeUtils.getMinutes(player.getDuration())),
                    timeFormat.format(TimeUtils.getSeconds(player.getDuration()))));
            // The remaining time starts at the full duration because nothing has been played yet.
            progressText.setText(String.format("%s:%s",
                    timeFormat.format(TimeUtils.getMinutes(player.getDuration())),
                    timeFormat.format(TimeUtils.getSeconds(player.getDuration()))));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(NamesActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Listeners are attached and updateProgress runs even if preparation failed. In that case
        // the player is not playing, so no tick is posted.
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                seekBar.setSecondaryProgress(percent);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Natural end of the track: resets the same UI as stopPlayback but does not
                // release the player; the next startPlayback or stopPlayback does.
                playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                seekBar.setProgress(0);
                playerContainer.setVisibility(View.GONE);
                durationText.setText("");
                progressText.setText("");
                layoutManager.setVerticalScroll(true);
                for (int i = 0; i < namesList.size(); i++) {
                    namesList.get(i).setSelected(false);
                }
                if (namesAdapter != null) {
                    namesAdapter.notifyDataSetChanged();
                }
                noteView.setVisibility(View.VISIBLE);
            }
        });

        // Starts the first tick; from then on each tick schedules the next.
        updateProgress();
    }

    /**
     * Stop the current playback
     */
    private void stopPlayback() {
        // Also runs when no player exists, as from onDestroy before any playback. The UI reset and
        // the clearing of selections below still happen.
        noteView.setVisibility(View.VISIBLE);
        layoutManager.setVerticalScroll(true);

        if (player != null) {
            // stop is called only on a playing player. A player that ended naturally is released
            // directly.
            if (player.isPlaying()) {
                player.stop();
            }
            seekBar.setProgress(0);
            playerContainer.setVisibility(View.GONE);
            player.release();
            // Cleared so onClick sees no player and the next tap starts a fresh one.
            player = null;
            durationText.setText("");
            progressText.setText("");
        }
        playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        // Removes the pending tick so no highlight update lands after the selections below are
        // cleared.
        handler.removeCallbacks(progressRunnable);
        for (int i = 0; i < namesList.size(); i++) {
            namesList.get(i).setSelected(false);
        }
        if (namesAdapter != null) {
            // Rebinds every row, since the position of the previously selected row is not tracked.
            namesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Show a full screen dialog with the details of the selected name
     *
     * @param name The selected name
     */
    private void showPreview(AllahName name) {
        if (name != null) {
            // A new dialog is built on each call. It uses a full-screen theme with a transparent
            // window background, so the preview layout supplies all visible content.
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so touches outside do not close it; the key listener below handles
            // the back key instead.
            dialog.setCancelable(false);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.preview_name);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

            ImageView imagePreview = dialog.findViewById(R.id.ivImage);
            TextView namePreview = dialog.findViewById(R.id.tvName);
            TextView tafssir = dialog.findViewById(R.id.tvTafssir);
            TextView tafssirAlt = dialog.findViewById(R.id.tvTafssirAlt);
            TextView transliterationPreview = dialog.findViewById(R.id.tvNameAlt);

            // Each field is hidden when null or empty. Names and transliterations are shown
            // followed by a colon.
            if (name.getImage() != null && !name.getImage().equals("")) {
                imagePreview.setVisibility(View.VISIBLE);
                // Images are read from the app's assets images folder, with a placeholder shown
                // until loading completes.
                ImageLoader.with(NamesActivity.this).load("file:///android_asset/images/" + name.getImage()).placeholder(R.drawable.no_image_available_thumb).into(imagePreview);
            } else {
                imagePreview.setVisibility(View.GONE);
            }
            if (name.getName() != null && !name.getName().equals("")) {
                namePreview.setText(String.format("%s:", name.getName()));
            } else {
                namePreview.setVisibility(View.GONE);
            }
            if (name.getTafsir() != null && !name.getTafsir().equals("")) {
                tafssir.setText(name.getTafsir());
            } else {
                tafssir.setVisibility(View.GONE);
            }
            if (name.getTransliteration() != null && !name.getTransliteration().equals("")) {
                transliterationPreview.setText(String.format("%s:", name.getTransliteration()));
            } else {
                transliterationPreview.setVisibility(View.GONE);
            }
            if (name.getDescription() != null && !name.getDescription().equals("")) {
                tafssirAlt.setText(name.getDescription());
            } else {
                tafssirAlt.setVisibility(View.GONE);
            }

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    // Consumes the back key by dismissing the dialog, so the key does not reach
                    // the activity's own back handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            // The preview is skipped while the activity is finishing.
            if (!isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Untyped adapter: onCreateViewHolder and onBindViewHolder delegate to createHolder and
     * bindHolder, casting the holder to NameRowHolder.
     */
    public class NamesAdapter extends RecyclerView.Adapter {
        public class NameRowHolder extends RecyclerView.ViewHolder {
            private View itemView;
            /**
             * Refreshed on every bind and on every image click, so it refers to the name currently
             * shown in this row.
             */
            private AllahName item;
            private TextView nameView, altView, dialingView;
            private ImageView imageView;

            public NameRowHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                nameView = itemView.findViewById(R.id.tvName);
                altView = itemView.findViewById(R.id.tvAlt);
                dialingView = itemView.findViewById(R.id.tvDialing);
                imageView = itemView.findViewById(R.id.ivImage);
                // Only the image opens the preview, not the whole row.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        // NO_POSITION appears when the row is no longer tied to an adapter
                        // position, such as during removal, and the click is ignored then.
                        if (position != RecyclerView.NO_POSITION) {
                            item = namesList.get(position);
                            showPreview(item);
                        }
                    }
                });
            }

            /**
             * Sets every view on each call, for both the visible and the gone state, because
             * holders are recycled and would otherwise keep values from a previous row.
             */
            private void bindRow(int position) {
                item = namesList.get(position);

                // Highlight colors follow the selected flag, which updateProgress sets and which
                // stopPlayback or completion clears.
                if (item.isSelected()) {
                    dialingView.setTextColor(ContextCompat.getColor(NamesActivity.this, R.color.names_row_dialing_selected_color));
                    itemView.setBackgroundColor(ContextCompat.getColor(NamesActivity.this, R.color.names_row_actif_bg));
                } else {
                    dialingView.setTextColor(ContextCompat.getColor(NamesActivity.this, R.color.names_row_dialing_color));
                    itemView.setBackgroundColor(ContextCompat.getColor(NamesActivity.this, R.color.names_row_bg));
                }
                // Shows the one-based row number, for example position 0 as "01". With the Arabic
                // preference the digits come out in Arabic form.
                dialingView.setText(timeFormat.format(position + 1));

                if (item.getName() != null && !item.getName().equals("")) {
                    nameView.setText(item.getName());
                    nameView.setVisibility(View.VISIBLE);
                } else {
                    nameView.setVisibility(View.GONE);
                }

                // Any nonzero alert value colors the name with the alert color.
                if (item.getAlert() != 0) {
                    nameView.setTextColor(ContextCompat.getColor(NamesActivity.this, R.color.names_row_alert_color));
                } else {
                    nameView.setTextColor(ContextCompat.getColor(NamesActivity.this, R.color.names_row_title_color));
                }

                if (item.getTransliteration() != null && !item.getTransliteration().equals("")) {
                    // Hyphens become spaces for display, so "Ar-Rahman" appears as "Ar Rahman".
                    // The preview dialog keeps the hyphens.
                    altView.setText(item.getTransliteration().replace("-", " "));
                    altView.setVisibility(View.VISIBLE);
                } else {
                    altView.setVisibility(View.GONE);
                }

                if (item.getImage() != null && !item.getImage().equals("")) {
                    imageView.setVisibility(View.VISIBLE);
                    // Loads the asset image with all disk caching enabled and an empty thumbnail
                    // request list, showing the placeholder until the image arrives.
                    ImageLoader.with(NamesActivity.this).load("file:///android_asset/images/" + item.getImage()).placeholder(R.drawable.no_image_available_thumb).diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(new RequestBuilder[0]).into(imageView);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }

        NamesAdapter() {
        }

        @NonNull
        public NameRowHolder createHolder(@NonNull ViewGroup parent, int i) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_name, parent, false);
            return new NameRowHolder(v);
        }

        /**
         * An empty list has no rows to bind, so the guard leaves the holder untouched.
         */
        public void bindHolder(@NonNull NameRowHolder holder, int position) {
            if (namesList.size() > 0) {
                holder.bindRow(position);
            }
        }

        @Override
        public int getItemCount() {
            // The row count follows the list loaded in onCreate. That list is never replaced
            // afterward; only the items' flags change.
            return namesList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindHolder((NameRowHolder)holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
