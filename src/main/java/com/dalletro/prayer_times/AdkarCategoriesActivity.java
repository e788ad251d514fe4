/*
 * Shows the adkar categories in a grid and opens AdkarActivity for a tapped category. The favorite
 * button opens AdkarActivity with id 0, which lists favorites. onCreate loads the categories once
 * from AppDatabaseHelper into the list the adapter reads by position, then may load one banner ad
 * into the adView container. The ad views are kept in fields so that the lifecycle callbacks can
 * pause, resume and destroy them. Back and the toolbar's up arrow both return to MainActivity.
 */
package com.dalletro.prayer_times;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalletro.prayer_times.adapters.MyGridLayoutManager;
import com.dalletro.prayer_times.database.AppDatabaseHelper;
import com.dalletro.prayer_times.models.AdkarCategory;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.AppPreferences;
import com.dalletro.prayer_times.utils.ImageLoader;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The activity is itself the click listener, but it acts only on favoriteButton.
 */
public class AdkarCategoriesActivity extends AppCompatActivity implements View.OnClickListener {
    
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    
    /**
     * This stays null unless loadAdMob runs, and the lifecycle methods check for null before using
     * it.
     */
    private com.google.android.gms.ads.AdView adMobView;
    /**
     * This stays null unless loadFacebookAd runs; onDestroy checks it before destroying.
     */
    private AdView facebookAdView;
    private ImageButton favoriteButton;
    /**
     * The stored flag records which network loaded last: an AdMob load sets it to true and a
     * Facebook load sets it to false.
     */
    private AppPreferences preferences;
    private List<AdkarCategory> categories = new ArrayList<>();
    
    /**
     * The AdMob view is added to the container before the request is made. The container itself
     * becomes visible only once an ad has loaded.
     */
    private void loadAdMob() {
        // Load AdMob
        final RelativeLayout adContainer = findViewById(R.id.adView);
        this.adMobView = new com.google.android.gms.ads.AdView(this);
        this.adMobView.setAdUnitId("");
        this.adMobView.setAdSize(com.google.android.gms.ads.AdSize.g);
        adContainer.addView(this.adMobView);
        AdRequest.Builder builder;
        // When the user is in the EEA or their location is unknown, and consent is
        // NON_PERSONALIZED, the request carries the npa extra for the AdMob adapter, asking for
        // non-personalized ads. Otherwise a plain request is built.
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown() &&
                ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            
            builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            builder = new AdRequest.Builder();
        }
        
        AdRequest adRequest = builder.build();
        this.adMobView.loadAd(adRequest);
        // The listener is set after loadAd is called. Most callbacks only call super; onAdLoaded
        // reveals the container and records AdMob as the last network loaded.
        this.adMobView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
            
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
            
            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }
            
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adContainer.setVisibility(View.VISIBLE);
                AdkarCategoriesActivity.this.preferences.setAdMobLoaded(true);
            }
            
            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
        // End Load AdMob
    }
    
    private void loadFacebookAd() {
        // Load Facebook Ads
        final RelativeLayout adContainer = findViewById(R.id.adView);
        // The banner is BANNER_HEIGHT_50, and it is added to the same container the AdMob view
        // uses.
        this.facebookAdView = new AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        adContainer.addView(this.facebookAdView);
        // The listener is set before loadAd, so the load callback cannot be missed. Errors are
        // ignored and the container stays as it was.
        this.facebookAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked(Ad ad) {
            }
            
            @Override
            public void onAdLoaded(Ad ad) {
                adContainer.setVisibility(View.VISIBLE);
                AdkarCategoriesActivity.this.preferences.setAdMobLoaded(false);
            }
            
            @Override
            public void onError(Ad ad, AdError err) {
            }
            
            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        // Request an ad
        this.facebookAdView.loadAd();
        // End Facebook Ads
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }
    
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    
    @Override
    public void onClick(View view) {
        // The identity comparison means only the stored favorite button starts this navigation.
        if (view == this.favoriteButton) {
            Intent intent = new Intent(this, AdkarActivity.class);
            // AdkarActivity treats id 0 as a request for the favorites list.
            intent.putExtra("TAG_EXTRA_CATEGORY_ID", 0);
            startActivity(intent);
            finish();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories_adkar);
        
        this.preferences = new AppPreferences(this);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        this.favoriteButton = findViewById(R.id.ibFavorite);
        this.favoriteButton.setOnClickListener(this);
        
        AppDatabaseHelper database = new AppDatabaseHelper(this);
        
        // The categories are read once; the grid does not reload them later.
        this.categories = database.getCategoriesAdkar();
        
        RecyclerView rvCategories = findViewById(R.id.rvCategories);
        rvCategories.setAdapter(new CategoryAdapter());
        // ADKAR_GRID_COLUMNS is passed as the column count of the grid.
        rvCategories.setLayoutManager(new MyGridLayoutManager(this, AppConfig.ADKAR_GRID_COLUMNS, this.categories.size()));
        
        // Show AdMob fill Ads
        if (!"".equals("") &&
                !"YOUR_FACEBOOK_PLACEMENT_ID".equals("")) {
            // In this branch the preference flag alternates the networks across visits. After an
            // AdMob load, the next visit tries the Facebook banner; after a Facebook load, the
            // next visit tries AdMob.
            if (this.preferences.isAdMobLoaded()) {
                loadFacebookAd();
            } else {
                loadAdMob();
            }
        } else if (!"".equals("") &&
                "YOUR_FACEBOOK_PLACEMENT_ID".equals("")) {
            loadAdMob();
        } else if ("".equals("") &&
                !"YOUR_FACEBOOK_PLACEMENT_ID".equals("")) {
            loadFacebookAd();
        }
        // End Show AdMob fill Ads
    }
    
    @Override
    public void onDestroy() {
        // Destroy AdMob
        if (this.adMobView != null) {
            // The ads are released before super.onDestroy so that they do not outlive the
            // activity.
            this.adMobView.destroy();
        }
        // End Destroy AdMob
        
        // Destroy Facebook Ad
        if (this.facebookAdView != null) {
            this.facebookAdView.destroy();
        }
        // End Destroy Facebook Ad
        
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        // Pause AdMob
        if (this.adMobView != null) {
            // Only the AdMob view is paused and resumed; the Facebook banner has no pause or
            // resume calls here.
            this.adMobView.pause();
        }
        // End Pause AdMob
        
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Resume AdMob
        if (this.adMobView != null) {
            this.adMobView.resume();
        }
        // End Resume AdMob
    }
    
    /**
     * This follows the same pattern as the adkar adapter: raw callbacks delegate to the typed
     * createHolder and bindHolder, and the cast holds because createHolder is the only source of
     * holders.
     */
    public class CategoryAdapter extends RecyclerView.Adapter {
        CategoryAdapter() {
        }
        
        @NonNull
        public CategoryAdapter.CategoryViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_category_adkar, parent, false);
            return new CategoryViewHolder(v);
        }
        
        public void bindHolder(@NonNull CategoryViewHolder holder, int position) {
            if (AdkarCategoriesActivity.this.categories.size() > 0) {
                holder.bind(position);
            }
        }
        
        @Override
        public int getItemCount() {
            return AdkarCategoriesActivity.this.categories.size();
        }
        
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindHolder((CategoryViewHolder) holder, position);
        }
        
        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
        
        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private TextView titleView;
            private TextView altView;
            private AdkarCategory category;
            private View rowView;
            
            public CategoryViewHolder(View itemView) {
                super(itemView);
                
                this.rowView = itemView;
                this.imageView = itemView.findViewById(R.id.ivImage);
                this.titleView = itemView.findViewById(R.id.tvTitle);
                this.altView = itemView.findViewById(R.id.tvAlt);
                
                // The listener is attached once and reads the position at click time. It passes
                // the category id to AdkarActivity and finishes, so back from there leads here
                // through that screen's own back handling.
                this.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            CategoryViewHolder.this.category = AdkarCategoriesActivity.this.categories.get(position);
                            
                            Intent intent = new Intent(AdkarCategoriesActivity.this, AdkarActivity.class);
                            intent.putExtra("TAG_EXTRA_CATEGORY_ID", CategoryViewHolder.this.category.getId());
                            startActivity(intent);
                            finish();
                        }
                    }
                });
            }
            
            /**
             * Title and description are hidden when null or empty. Each is set on every bind so
             * that recycled rows show nothing left over from earlier items.
             */
            private void bind(int position) {
                this.category = AdkarCategoriesActivity.this.categories.get(position);
                
                if (this.category.getTitle() != null &&
                        !this.category.getTitle().equals("")) {
                    this.titleView.setText(this.category.getTitle());
                    this.titleView.setVisibility(View.VISIBLE);
                } else {
                    this.titleView.setVisibility(View.GONE);
                }
                
                if (this.category.getDescription() != null &&
                        !this.category.getDescription().equals("")) {
                    this.altView.setText(this.category.getDescription());
                    this.altView.setVisibility(View.VISIBLE);
                } else {
                    this.altView.setVisibility(View.GONE);
                }
                
                // An empty image name clears an image left by a recycled row and sets a
                // placeholder background.
                if (this.category.getImage() != null &&
                        !this.category.getImage().equals("")) {
                    ImageLoader.with(AdkarCategoriesActivity.this)
                            .load("file:///android_asset/images/" + this.category.getImage())
                            .into(imageView);
                } else {
                    ImageLoader.with(AdkarCategoriesActivity.this).clear(imageView);
                    imageView.setBackgroundResource(R.drawable.no_image_available);
                }
            }
        }
    }
}
