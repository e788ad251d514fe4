/*
 * Shows the Quran from the app database in one RecyclerView whose mode depends on whether `ayahs`
 * is null: null means the sura list, non-null means one sura's ayahs. Suras are queried once in
 * `onCreate`. Tapping a sura queries its ayahs, sets the subtitle, refreshes and scrolls to the
 * top, and back reverses that without querying suras again.
 */
package com.dalletro.prayer_times;

import android.content.Context;
import android.content.Intent;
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

import com.dalletro.prayer_times.database.AppDatabaseHelper;
import com.dalletro.prayer_times.models.Ayah;
import com.dalletro.prayer_times.models.Sura;
import com.dalletro.prayer_times.utils.LocaleHelper;

import java.util.List;
import java.util.Objects;

/**
 * Quran text from the bundled database: the sura list, and a tapped sura's ayahs in the same list.
 */
public class QuranActivity extends AppCompatActivity {

    /**
     * Loaded once in `onCreate` and kept while ayahs are shown, so returning to the list needs no
     * new query.
     */
    private List<Sura> suras;
    // null while the sura list is shown
    private List<Ayah> ayahs;
    /**
     * Kept so both mode switches can scroll back to the top.
     */
    private RecyclerView recyclerView;
    private QuranAdapter adapter;

    public class QuranAdapter extends RecyclerView.Adapter {

        public class QuranViewHolder extends RecyclerView.ViewHolder {

            private TextView titleText;
            private TextView contentText;

            public QuranViewHolder(@NonNull View itemView) {
                super(itemView);
                this.titleText = itemView.findViewById(R.id.tvTitle);
                this.contentText = itemView.findViewById(R.id.tvContent);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        // Taps are ignored in ayah mode, so only sura rows open a list, and a row
                        // being rebound reports `NO_POSITION`.
                        if (ayahs == null && position != RecyclerView.NO_POSITION) {
                            showAyahs(suras.get(position));
                        }
                    }
                });
            }

            private void bind(int position) {
                if (ayahs == null) {
                    Sura sura = suras.get(position);
                    this.titleText.setText(sura.getName());
                    // Fills the `quran_sura_info` format string with the sura's transliteration
                    // and ayah count.
                    this.contentText.setText(getString(R.string.quran_sura_info, sura.getTransliteration(), sura.getAyasCount()));
                } else {
                    Ayah ayah = ayahs.get(position);
                    // In ayah mode the same two views are reused: the ayah content goes in the
                    // title view and its transliteration below it.
                    this.titleText.setText(ayah.getContent());
                    this.contentText.setText(ayah.getTransliteration());
                }
            }
        }

        @NonNull
        @Override
        public QuranViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_quran, parent, false);
            return new QuranViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((QuranViewHolder) holder).bind(position);
        }

        @Override
        public int getItemCount() {
            // The current mode decides which list sets the row count, so it must always agree with
            // what `bind` reads.
            return ayahs == null ? suras.size() : ayahs.size();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quran);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        suras = new AppDatabaseHelper(this).getSuras();
        recyclerView = findViewById(R.id.rvQuran);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new QuranAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void showAyahs(Sura sura) {
        // Queries the ayahs by sura id, and setting this field is what switches the adapter into
        // ayah mode.
        ayahs = new AppDatabaseHelper(this).getAyahs(sura.getId());
        Objects.requireNonNull(getSupportActionBar()).setSubtitle(sura.getName());
        // A full refresh is needed because both the row count and every row's content change.
        adapter.notifyDataSetChanged();
        // Without this the new list would keep the old scroll offset.
        recyclerView.scrollToPosition(0);
    }

    private void showSuras() {
        // Clearing the field switches back to the sura list, which `suras` still holds.
        ayahs = null;
        Objects.requireNonNull(getSupportActionBar()).setSubtitle(null);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onBackPressed() {
        // Back from the ayahs returns to the sura list; back from the list goes home.
        if (ayahs != null) {
            showSuras();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
