/*
 * Lists adkar entries, either for one category whose id arrives in the intent or, when that id is
 * 0 or absent, the user's favorites. onCreate reads the list once from AppDatabaseHelper into
 * adkarList, and the adapter and every view holder index into it by position. Rows turn the
 * content's custom markup tags into HTML before they display or share it. The favorite button
 * writes to the database and then flips the in-memory flag and the row's colors. Both back and the
 * toolbar's up arrow return to the categories screen.
 */
package com.dalletro.prayer_times;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalletro.prayer_times.adapters.MyGridLayoutManager;
import com.dalletro.prayer_times.database.AppDatabaseHelper;
import com.dalletro.prayer_times.models.Adkar;
import com.dalletro.prayer_times.models.AdkarCategory;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.ImageLoader;
import com.dalletro.prayer_times.utils.LocaleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AdkarActivity extends AppCompatActivity {
    
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    
    private TextView alertText;
    private ImageView alertImage;
    private RelativeLayout alertContainer;
    private AppDatabaseHelper database;
    /**
     * The list starts empty, so the adapter reports zero rows if no database result is assigned,
     * for example when the category lookup returns null.
     */
    private List<Adkar> adkarList = new ArrayList<>();
    
    /**
     * Resets the alert text and image to their defaults and removes the container from layout
     * entirely.
     */
    private void hideAlert() {
        this.alertText.setText("");
        this.alertImage.setImageDrawable(
                ContextCompat.getDrawable(AdkarActivity.this, R.drawable.alert_default));
        this.alertContainer.setVisibility(View.GONE);
    }
    
    private void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is titled with the share string, so the user picks a target on every share.
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
    }
    
    /**
     * The container is made visible before the image is set, so the alert appears with whatever
     * drawable the caller passes.
     */
    private void showAlert(String text, Drawable image) {
        this.alertText.setText(text);
        this.alertContainer.setVisibility(View.VISIBLE);
        this.alertImage.setImageDrawable(image);
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }
    
    @Override
    public void onBackPressed() {
        // Starts the categories screen explicitly and finishes, so back always leads to the
        // category list however this screen was opened.
        Intent intent = new Intent(this, AdkarCategoriesActivity.class);
        startActivity(intent);
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adkar);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow goes through onBackPressed so that both paths behave the same.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        this.alertContainer = findViewById(R.id.containerAlert);
        this.alertText = findViewById(R.id.tvAlert);
        this.alertImage = findViewById(R.id.ivAlert);
        
        ImageView categoryImage = findViewById(R.id.ivAdkar);
        TextView categoryTitle = findViewById(R.id.tvTitle);
        
        this.database = new AppDatabaseHelper(this);
        
        // getIntExtra defaults to 0, so a missing extra and the explicit 0 sent by the categories
        // screen's favorite button both take the favorites branch. A category with id 0 could
        // therefore never be opened here.
        if (getIntent().getIntExtra("TAG_EXTRA_CATEGORY_ID", 0) != 0) {
            this.alertText.setVisibility(View.GONE);
            
            AdkarCategory category =
                    this.database.getCategoryAdkar(getIntent().getIntExtra("TAG_EXTRA_CATEGORY_ID", 0));
            
            // If no category is found, the title stays unset and adkarList stays empty, so no rows
            // are shown.
            if (category != null) {
                categoryTitle.setText(category.getTitle());
                
                if (category.getImage() != null && !category.getImage().equals("")) {
                    categoryImage.setVisibility(View.VISIBLE);
                    // Image names are paths relative to the app's assets/images folder.
                    ImageLoader.with(this)
                            .load("file:///android_asset/images/" + category.getImage())
                            .into(categoryImage);
                } else {
                    categoryImage.setVisibility(View.GONE);
                }
                
                this.adkarList = this.database.getAdkarByCategory(category.getId());
            }
        } else {
            categoryTitle.setText(R.string.favorite);
            
            this.adkarList = this.database.getFavoriteAdkar();
            
            // The empty-list alert is decided only in the favorites branch.
            if (this.adkarList.size() > 0) {
                hideAlert();
            } else {
                showAlert(getString(R.string.list_is_empty),
                        ContextCompat.getDrawable(this, R.drawable.alert_default));
            }
        }
        
        RecyclerView rvAdkar = findViewById(R.id.rvPosts);
        rvAdkar.setAdapter(new AdkarAdapter());
        // The list is read only once. Unmarking a favorite while viewing favorites changes the
        // row's look but leaves the row in place until the screen is opened again.
        rvAdkar.setLayoutManager(new MyGridLayoutManager(this, 1, this.adkarList.size()));
    }
    
    /**
     * The adapter is declared raw. onCreateViewHolder and onBindViewHolder delegate to the typed
     * createHolder and bindHolder, and the cast in onBindViewHolder holds because createHolder is
     * the only source of holders.
     */
    public class AdkarAdapter extends RecyclerView.Adapter {
        AdkarAdapter() {
        }
        
        @NonNull
        public AdkarAdapter.AdkarViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_adkar, parent, false);
            return new AdkarViewHolder(v);
        }
        
        public void bindHolder(@NonNull AdkarViewHolder holder, int position) {
            // Because getItemCount returns the same size, positions passed here are already below
            // it; the check only guards the empty case.
            if (AdkarActivity.this.adkarList.size() > 0) {
                holder.bind(position);
            }
        }
        
        @Override
        public int getItemCount() {
            return AdkarActivity.this.adkarList.size();
        }
        
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindHolder((AdkarViewHolder) holder, position);
        }
        
        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
        
        /**
         * Listeners are attached once, when the holder is built, and read the adapter position at
         * click time. This keeps them pointing at the right item after the row is recycled. The
         * adkar field is reassigned on every bind and click.
         */
        public class AdkarViewHolder extends RecyclerView.ViewHolder {
            private ImageButton shareButton;
            private ImageButton favoriteButton;
            private TextView titleView;
            private TextView noteView;
            private TextView contentView;
            private Adkar adkar;
            private View rowContainer;
            
            public AdkarViewHolder(View itemView) {
                super(itemView);
                
                this.rowContainer = itemView;
                this.titleView = itemView.findViewById(R.id.tvTitle);
                this.contentView = itemView.findViewById(R.id.tvContent);
                this.noteView = itemView.findViewById(R.id.tvNote);
                this.shareButton = itemView.findViewById(R.id.ibShare);
                this.favoriteButton = itemView.findViewById(R.id.ibFavorite);
                
                this.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        // NO_POSITION occurs while the row is being removed or a layout is
                        // pending; clicks in that state are ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            AdkarViewHolder.this.adkar = AdkarActivity.this.adkarList.get(position);
                            // Content may be null, as bind allows; it is then shared as empty.
                            String content = AdkarViewHolder.this.adkar.getContent() != null
                                    ? AdkarViewHolder.this.adkar.getContent() : "";
                            
                            // MARKUP_TAGS and HTML_TAGS are read pairwise, so HTML_TAGS must be
                            // at least as long as MARKUP_TAGS.
                            for (int i = 0; i < AppConfig.MARKUP_TAGS.length; i++) {
                                content = content.replace(AppConfig.MARKUP_TAGS[i], AppConfig.HTML_TAGS[i]);
                            }
                            // A non-empty title is prefixed as "title:\n " before the text. For
                            // example, title "Morning" with content "<b>x</b>" shares "Morning:\n
                            // x", because Html.fromHtml drops the tags and String.valueOf keeps
                            // only the plain text.
                            if (AdkarViewHolder.this.adkar.getTitle() != null &&
                                    !AdkarViewHolder.this.adkar.getTitle().equals("")) {
                                shareText(AdkarViewHolder.this.adkar.getTitle()
                                        + ":\n " + String.valueOf(Html.fromHtml(content)));
                            } else {
                                shareText(String.valueOf(Html.fromHtml(content)));
                            }
                        }
                    }
                });
                
                this.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            AdkarViewHolder.this.adkar = AdkarActivity.this.adkarList.get(position);
                            // The database call receives the item while its favorite flag still
                            // holds the old value; the local toggle follows it.
                            AdkarActivity.this.database.updateAdkarFavorite(AdkarViewHolder.this.adkar);
                            // Only the value 1 counts as favorite. A favorite goes to 0 with the
                            // border icon and the normal background; any other value goes to 1
                            // with the red icon and the favorite background.
                            if (AdkarViewHolder.this.adkar.getFavorite() == 1) {
                                AdkarViewHolder.this.adkar.setFavorite(0);
                                AdkarViewHolder.this.favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                                AdkarViewHolder.this.rowContainer
                                        .setBackgroundColor(ContextCompat
                                                .getColor(AdkarActivity.this, R.color.adkar_row_bg));
                            } else {
                                AdkarViewHolder.this.adkar.setFavorite(1);
                                AdkarViewHolder.this.rowContainer.setBackgroundColor(ContextCompat
                                        .getColor(AdkarActivity.this, R.color.adkar_row_favorite_bg));
                                AdkarViewHolder.this.favoriteButton.setImageResource(R.drawable.ic_favorite_red_24dp);
                            }
                        }
                    }
                });
            }
            
            /**
             * Every view's visibility and content is set in both branches, so a recycled row keeps
             * nothing from the item it showed before.
             */
            private void bind(int position) {
                this.adkar = AdkarActivity.this.adkarList.get(position);
                
                if (this.adkar.getTitle() != null &&
                        !this.adkar.getTitle().equals("")) {
                    this.titleView.setText(this.adkar.getTitle());
                    this.titleView.setVisibility(View.VISIBLE);
                } else {
                    this.titleView.setVisibility(View.GONE);
                }
                
                if (this.adkar.getNote() != null &&
                        !this.adkar.getNote().equals("")) {
                    this.noteView.setText(this.adkar.getNote());
                    this.noteView.setVisibility(View.VISIBLE);
                } else {
                    this.noteView.setVisibility(View.GONE);
                }
                
                // Empty content clears the text view, so a recycled row shows no text from an
                // earlier item.
                if (this.adkar.getContent() != null &&
                        !this.adkar.getContent().equals("")) {
                    String content = this.adkar.getContent();
                    
                    // Pairs are applied in array order, so text produced by an earlier replacement
                    // can still be matched by a later markup tag.
                    for (int i = 0; i < AppConfig.MARKUP_TAGS.length; i++) {
                        content = content.replace(AppConfig.MARKUP_TAGS[i], AppConfig.HTML_TAGS[i]);
                    }
                    
                    this.contentView.setText(Html.fromHtml(content));
                } else {
                    this.contentView.setText("");
                }
                
                // These icons and colors must match the ones the favorite click handler sets, or a
                // row would change appearance when it is rebound.
                if (this.adkar.getFavorite() == 1) {
                    this.favoriteButton.setImageResource(R.drawable.ic_favorite_red_24dp);
                    this.rowContainer.setBackgroundColor(ContextCompat
                            .getColor(AdkarActivity.this, R.color.adkar_row_favorite_bg));
                } else {
                    this.favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                    this.rowContainer.setBackgroundColor(ContextCompat
                            .getColor(AdkarActivity.this, R.color.adkar_row_bg));
                }
            }
        }
    }
}
