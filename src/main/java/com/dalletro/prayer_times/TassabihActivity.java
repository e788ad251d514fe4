/*
 * Counter screen for a list of dhikr items: each row shows how many repetitions remain and counts
 * down by one per tap. onCreate loads the items once from AppDatabaseHelper into tasbihs, and the
 * inner adapter and its row holders read and change those same objects in place, writing each
 * change back to the database. The reset button opens a confirmation dialog that restores every
 * count to its total. The vibration button flips a stored flag that the row tap handler checks
 * before vibrating. numberFormat, preferences and vibrator are set up in onCreate and shared with
 * the inner classes.
 */
package com.dalletro.prayer_times;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletro.prayer_times.adapters.MyGridLayoutManager;
import com.dalletro.prayer_times.database.AppDatabaseHelper;
import com.dalletro.prayer_times.models.Tasbih;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.dalletro.prayer_times.utils.AppPreferences;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class TassabihActivity extends AppCompatActivity implements View.OnClickListener {

    static {
        // Runs once at class load so that vector drawables referenced from resources work through
        // AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private ImageButton vibrateButton, resetButton;
    private AppPreferences preferences;
    private NumberFormat numberFormat;
    /**
     * Can be null when the device provides no vibrator service; the row handler checks this before
     * each vibration.
     */
    private Vibrator vibrator;
    private AppDatabaseHelper tasbihRepository;
    /**
     * Loaded once in onCreate; row holders mutate these objects directly, so the list, the
     * database and the on-screen rows must stay in step.
     */
    private List<Tasbih> tasbihs;
    private TasbihAdapter adapter;

    /**
     * The attachBaseContext method is called by the system.
     * Wraps the base context with the language from {@link LocaleHelper}.
     *
     * @param base Context
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyLocale(base));
    }

    /**
     * This method is called by the system when the user pushes the back button.
     * return to main activity when called.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }

    /**
     * This method is called by the system when the user pushes a button.
     * This method allows you to take action for each button you push it on.
     *
     * @param view View
     */
    @Override
    public void onClick(View view) {
        if (view == resetButton) {
            // Confirmation dialog that cannot be cancelled by tapping outside or pressing back.
            // btnExit dismisses without resetting and btnConfirm performs the reset.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            // A transparent window background lets the dialog layout's own shape show instead of
            // the default frame.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_confirm);
            TextView textView = dialog.findViewById(R.id.tvConfirm);
            Button exitButton = dialog.findViewById(R.id.btnExit);
            Button confirmButton = dialog.findViewById(R.id.btnConfirm);
            ImageView logoImageView = dialog.findViewById(R.id.ivLogo);
            logoImageView.setImageResource(R.drawable.icon_tassabih);
            textView.setText(R.string.reset_tassabih);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reset every counter back to its initial count
                    for (int i = 0; i < tasbihs.size(); i++) {
                        // For example, an item with total 33 and rest -2 goes back to 33 and is
                        // saved immediately.
                        tasbihs.get(i).setRest(tasbihs.get(i).getTotal());
                        tasbihRepository.updateTassabihRest(tasbihs.get(i));
                    }
                    // Rebinds all rows so both the numbers and the background colours reflect the
                    // reset counts.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            // Skips showing the dialog when the activity is already closing, since its window
            // would no longer be valid.
            if (!isFinishing()) {
                dialog.show();
            }
        } else if (view == vibrateButton) {
            int message;
            // The black icon marks vibration on and the white icon marks it off, matching the
            // initial icon chosen in onCreate.
            if (preferences.isMisbahaVibrationEnabled()) {
                preferences.setMisbahaVibrationEnabled(false);
                vibrateButton.setImageResource(R.drawable.ic_vibration_white_24dp);
                message = R.string.message_remove_vibrate_in_misbaha;
            } else {
                preferences.setMisbahaVibrationEnabled(true);
                vibrateButton.setImageResource(R.drawable.ic_vibration_black_24dp);
                message = R.string.message_use_vibrate_in_misbaha;
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This method is called by the system when this activity is first created.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tassabih);
        // Looked up once and reused by every row tap.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        preferences = new AppPreferences(this);
        // Same formatter setup as the settings screen: a count of 7 prints as "07" and 100 prints
        // as "100", with Arabic-locale digits when that preference is on.
        numberFormat = NumberFormat.getInstance(preferences.isArabicNumerals() ? new Locale("ar") : Locale.ENGLISH);
        numberFormat.setMinimumIntegerDigits(2);
        numberFormat.setGroupingUsed(false);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // View
        vibrateButton = findViewById(R.id.ibVibrate);
        resetButton = findViewById(R.id.ibReset);
        RecyclerView recyclerView = findViewById(R.id.rvTassabih);
        //  Set listeners
        resetButton.setOnClickListener(this);
        vibrateButton.setOnClickListener(this);
        //  Default views
        vibrateButton.setImageResource(preferences.isMisbahaVibrationEnabled() ? R.drawable.ic_vibration_black_24dp : R.drawable.ic_vibration_white_24dp);
        //  tassabih data
        tasbihRepository = new AppDatabaseHelper(this);
        // Read once; later counts live in these objects and are persisted on each change.
        tasbihs = tasbihRepository.getTassabih();
        adapter = new TasbihAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new MyGridLayoutManager(this, 1, tasbihs.size()));
    }

    /**
     * Raw adapter with a single row type; row data comes from the activity's tasbihs list rather
     * than being held by the adapter itself.
     */
    public class TasbihAdapter extends RecyclerView.Adapter {

        TasbihAdapter() {
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createTasbihHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createTasbihHolder is the only place holders are made.
            bindTasbihHolder((TasbihViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // Reads the live list size, so the row count follows the list the activity loaded.
            return tasbihs.size();
        }

        public void bindTasbihHolder(@NonNull TasbihViewHolder holder, int position) {
            if (tasbihs.size() > 0) {
                holder.bindTasbih(position);
            }
        }

        @NonNull
        public TasbihViewHolder createTasbihHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, so the RecyclerView adds the row
            // itself and the row's layout params still apply.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tassabih, parent, false);
            return new TasbihViewHolder(view);
        }

        public class TasbihViewHolder extends RecyclerView.ViewHolder {
            private TextView titleText, altTitleText, integerText, noteText;
            private RelativeLayout integerContainer;
            private ImageButton integerButton;
            private Tasbih tasbih;

            public TasbihViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.tvTasbih);
                altTitleText = itemView.findViewById(R.id.tvTasbihAlt);
                noteText = itemView.findViewById(R.id.tvNote);
                integerText = itemView.findViewById(R.id.tvInteger);
                integerButton = itemView.findViewById(R.id.ibInteger);
                integerContainer = itemView.findViewById(R.id.containerInteger);
                integerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the holder's current position at tap time, because a recycled
                        // holder may now show a different row. NO_POSITION, reported while the
                        // adapter is updating, makes the tap do nothing.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            tasbih = tasbihs.get(position);
                            // The count has no lower bound. A tap at 1 gives 0, which still counts
                            // as active with a short buzz. A tap at 0 gives -1, which switches to
                            // the inactive colour.
                            tasbih.setRest(tasbih.getRest() - 1);
                            // Each tap is saved immediately, so counts survive leaving the screen.
                            tasbihRepository.updateTassabihRest(tasbih);
                            integerText.setText(numberFormat.format(tasbih.getRest()));
                            if (tasbih.getRest() >= 0) {
                                if (preferences.isMisbahaVibrationEnabled() && vibrator != null)
                                    vibrator.vibrate(50);
                                integerContainer.setBackgroundColor(ContextCompat.getColor(TassabihActivity.this, R.color.tassabih_row_integer_bg));
                            } else {
                                // Longer vibration once the counter has gone past zero
                                if (preferences.isMisbahaVibrationEnabled() && vibrator != null)
                                    vibrator.vibrate(500);
                                integerContainer.setBackgroundColor(ContextCompat.getColor(TassabihActivity.this, R.color.tassabih_row_integer_inactif_bg));
                            }
                        }
                    }
                });
            }

            /**
             * Uses the same sign rule as the tap handler, so a row looks the same whether it was
             * just tapped or redrawn later. Note and alternate text are hidden with GONE when they
             * are null or empty, so they take no space.
             */
            private void bindTasbih(int position) {
                tasbih = tasbihs.get(position);
                integerText.setText(numberFormat.format(tasbih.getRest()));
                if (tasbih.getRest() >= 0)
                    integerContainer.setBackgroundColor(ContextCompat.getColor(TassabihActivity.this, R.color.tassabih_row_integer_bg));
                else
                    integerContainer.setBackgroundColor(ContextCompat.getColor(TassabihActivity.this, R.color.tassabih_row_integer_inactif_bg));
                if (tasbih.getNote() != null && !tasbih.getNote().equals("")) {
                    noteText.setText(tasbih.getNote());
                    noteText.setVisibility(View.VISIBLE);
                } else
                    noteText.setVisibility(View.GONE);
                titleText.setText(tasbih.getName());
                if (tasbih.getContent() != null && !tasbih.getContent().equals("")) {
                    altTitleText.setText(tasbih.getContent());
                    altTitleText.setVisibility(View.VISIBLE);
                } else
                    altTitleText.setVisibility(View.GONE);
            }
        }
    }
}
