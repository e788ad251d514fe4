/*
 * Shows help entries grouped by category: a JSON array of items is fetched for the app's language,
 * and if that fails, the network library's cached copy of the same response is used instead. The
 * result goes into two static lists, helpItems and categories, that outlive any one instance of
 * this screen. Both load paths put a synthetic category at index 0 before calling
 * filterByCategory(0), which copies the matching items into filteredHelpItems for the item
 * adapter. Online parsing runs in the response listener on the main thread. Cache parsing runs in
 * LocalDbTask on a background thread and is published to the shared lists only in showResult. Both
 * paths append, so they rely on the lists being cleared first, which onCreate and the JSON failure
 * branch do.
 */
package com.dalletro.prayer_times;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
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
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalletro.prayer_times.adapters.MyGridLayoutManager;
import com.dalletro.prayer_times.application.MainApplication;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.models.HelpCategory;
import com.dalletro.prayer_times.models.HelpItem;
import com.dalletro.prayer_times.utils.LocaleHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the about and policy buttons itself; the toolbar and list rows use their own
 * listeners.
 */
public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

    static {
        // Runs once when the class is loaded, before any instance exists, so vector drawable
        // resources work through AppCompat on every instance of this screen.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Every valid item from the last load, in response order; static, so later instances of this
     * screen see the same list.
     */
    public static List<HelpItem> helpItems = new ArrayList<>();
    
    /**
     * Distinct category names in first-seen order, with the synthetic category at index 0 after a
     * load; an index in this list is the position passed to filterByCategory.
     */
    public static List<HelpCategory> categories = new ArrayList<>();
    
    /**
     * Items of the selected category; the item adapter reads only this list, and filterByCategory
     * rebuilds it in place so the adapter's view of it never goes stale.
     */
    private static List<HelpItem> filteredHelpItems = new ArrayList<>();
    
    private RelativeLayout alertContainer;
    
    private TextView alertText;
    
    private ImageView alertImage;
    
    private ImageButton aboutButton;
    
    private ImageButton policyButton;
    
    private HelpAdapter helpAdapter;
    
    private CategoryAdapter categoryAdapter;
    
    // The language the shared lists were fetched in.
    private static String helpLanguage;
    
    /**
     * Kept so onDestroy can cancel a request still in flight.
     */
    private JsonArrayRequest helpRequest;
    
    /**
     * Kept so onDestroy can cancel a cache read still running.
     */
    private LocalDbTask localDbTask;
    
    /**
     * Rebuilds filteredHelpItems for the category at position, marks only that category as
     * selected, then asks both adapters to redraw. Position 0 is the synthetic category and
     * selects by index, not by name. Any other position selects items whose category string equals
     * that category's name exactly, so with categories [synthetic, "Times", "Qibla"] position 2
     * picks only items in "Qibla". A non-zero position must be a valid index into categories.
     */
    private void filterByCategory(int position) {
        filteredHelpItems.clear();
        hideAlert();
        
        for(int i = 0; i < categories.size(); i++) {
            if (i == position) {
                categories.get(i).setSelected(true);
            } else {
                categories.get(i).setSelected(false);
            }
        }
        
        if (position == 0) {
            // the first category lists only the leading items up to the configured limit
            for(int k = 0; k < helpItems.size(); k++) {
                // k starts at 0 and the test is <=, so the first limit + 1 items are taken: with a
                // limit of 3, indices 0 to 3 give four items, or every item when there are fewer.
                if (k <= AppConfig.NEW_HELP_ITEMS_LIMIT) {
                    filteredHelpItems.add(helpItems.get(k));
                }
            }
        } else {
            HelpCategory category = categories.get(position);
            
            for(int j = 0; j < helpItems.size(); j++) {
                if (helpItems.get(j).getCategory().equals(category.getName())) {
                    filteredHelpItems.add(helpItems.get(j));
                }
            }
        }
        
        // Redrawing the category rows applies the selection colours set in the loop above.
        if (categoryAdapter != null && categories.size() > 0) {
            categoryAdapter.notifyDataSetChanged();
        }
        
        if (helpAdapter != null) {
            helpAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Used for both waiting and error states; the latest call's text and icon replace whatever was
     * shown.
     */
    private void showAlert(String text, Drawable icon) {
        alertText.setText(text);
        alertContainer.setVisibility(RelativeLayout.VISIBLE);
        alertImage.setImageDrawable(icon);
    }
    
    /**
     * Resets the text and icon to defaults and uses GONE rather than INVISIBLE, so the empty alert
     * takes no layout space.
     */
    private void hideAlert() {
        alertText.setText("");
        alertImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.alert_default));
        alertContainer.setVisibility(RelativeLayout.GONE);
    }
    
    /**
     * Queues one GET for the help JSON in the current language and fills the shared lists from the
     * response. A network error, or a JSONException while parsing, falls through to loadLocalDb,
     * which reads the cached copy of the same URL.
     */
    private void loadHelpFromServer() {
        showAlert(getString(R.string.please_wait ), ContextCompat.getDrawable(this, R.drawable.alert_wait));
        
        // Only the language code "ar", in any case, selects the Arabic URL; every other language
        // gets the English one.
        String jsonUrl = LocaleHelper.getLanguage(this).equalsIgnoreCase("ar") ? AppConfig.HELP_AR_JSON_URL : AppConfig.HELP_EN_JSON_URL;
        // Recorded before the response arrives; onCreate refetches whenever the current language
        // differs from this value.
        helpLanguage = LocaleHelper.getLanguage(this);
        
        helpRequest = new JsonArrayRequest(jsonUrl, new Response.Listener<JSONArray>() {
            
            @Override
            public void onResponse(JSONArray response) {
                try {
                    for (int i = 0; i < response.length(); i++) {
                        // Each element must be a JSON object; optString returns an empty string
                        // for a missing key, so absent fields become "" and are dropped by the
                        // check below.
                        JSONObject obj = (JSONObject) response.get(i);
                        
                        HelpItem item = new HelpItem();
                        item.setTitle(obj.optString("title"));
                        item.setContent(obj.optString("content"));
                        item.setCategory(obj.optString("category"));
                        
                        // An item is kept only if title, content and category are all non-empty;
                        // for example {"title":"A","content":"B"} is dropped for its missing
                        // category.
                        if (item.getContent() != null && item.getTitle() != null
                                && item.getCategory() != null &&
                                !item.getContent().equals("") && !item.getTitle().equals("")
                                && !item.getCategory().equals("")) {
    
                            helpItems.add(item);
                            
                            boolean hasCategory = false;
                            
                            // The linear scan keeps category names unique and in first-seen order:
                            // items in categories X, Y, X give [X, Y].
                            for(int t = 0; t < categories.size(); t++) {
                                if (categories.get(t).getName().equals(item.getCategory())) {
                                    hasCategory = true;
                                    break;
                                }
                            }
                            
                            if (!hasCategory) {
                                HelpCategory category = new HelpCategory();
                                category.setName(item.getCategory());
                                categories.add(category);
                            }
                        }
                    }
                    
                    // Inserted after parsing so that it sits at index 0 and shifts every real
                    // category up by one, even when no item was kept.
                    HelpCategory c = new HelpCategory();
                    c.setName(getString(R.string.new_category));
                    categories.add(0, c);
    
                    filterByCategory(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Items already appended by the loop are discarded, so the cache load starts
                    // from empty lists and nothing is duplicated.
                    helpItems.clear();
                    categories.clear();
                    loadLocalDb();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, such as a timeout or an error status, falls back to the
                // cached response.
                loadLocalDb();
            }
        });
        
        // Goes through the application's shared request queue, whose cache LocalDbTask reads
        // later.
        MainApplication.getInstance().addToRequestQueue(helpRequest);
    }
    
    /**
     * Starts the main screen and finishes this one, so this screen is not left on the back stack.
     */
    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
    
    private void loadLocalDb() {
        localDbTask = new LocalDbTask();
        // The String[] is passed as the raw task's Object... argument itself, not wrapped, so the
        // cast to String[] in doInBackground succeeds; loadFromCache never reads the value.
        localDbTask.execute(new String[]{""});
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // Uses the context from LocaleHelper.applyLocale as the base, which every later getString
        // and resource lookup in this screen goes through.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }
    
    @Override
    public void onBackPressed() {
        // Back never pops to an earlier screen; it always goes to a fresh main screen.
        goToMain();
    }
    
    @Override
    public void onClick(View v) {
        Intent i;
        
        // Compared by identity with the two button fields; any other view is ignored. Either
        // target replaces this screen, since finish follows startActivity.
        if (v == aboutButton) {
            i = new Intent(HelpActivity.this, AboutActivity.class);
        } else if (v == policyButton) {
            i = new Intent(HelpActivity.this, PolicyActivity.class);
        } else {
            return;
        }
        
        startActivity(i);
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and adapters are set up before any load starts, because both load paths call
        // showAlert and filterByCategory, which use these fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    
        alertContainer = findViewById(R.id.containerAlert);
        alertText = findViewById(R.id.tvAlert);
        alertImage = findViewById(R.id.ivAlert);
    
        aboutButton = findViewById(R.id.ibAbout);
        policyButton = findViewById(R.id.ibPolicy);
        
        aboutButton.setOnClickListener(this);
        policyButton.setOnClickListener(this);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // requireNonNull throws at once if the toolbar did not become the action bar; the next
        // line relies on that check.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow behaves exactly like the back button.
                onBackPressed();
            }
        });
        
        // prepare helps list view
        filteredHelpItems.clear();
        RecyclerView helpRecyclerView = findViewById(R.id.rvHelp);
        helpAdapter = new HelpAdapter();
        helpRecyclerView.setAdapter(helpAdapter);
        // The third argument is the list size at this moment, which is 0 since the list was just
        // cleared.
        helpRecyclerView.setLayoutManager(new MyGridLayoutManager(this, 1, filteredHelpItems.size()));
        
        // prepare categories list view
        RecyclerView categoriesRecyclerView = findViewById(R.id.rvCategories);
        categoryAdapter = new CategoryAdapter();
        categoriesRecyclerView.setAdapter(categoryAdapter);
        // Here the size may be non-zero, because categories from an earlier instance are still in
        // the static list.
        categoriesRecyclerView.setLayoutManager(new MyGridLayoutManager(this, 1, categories.size()));
    
        // helpItems and categories are static, so they survive when the activity is recreated.
        // They are fetched again only while helpItems is empty or the app language has changed
        // since; otherwise the cached lists are shown directly.
        if (helpItems.size() <= 0 || !LocaleHelper.getLanguage(this).equals(helpLanguage)) {
            helpItems.clear();
            categories.clear();
            loadHelpFromServer();
        } else {
            filterByCategory(0);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending request or cache task would fill the lists for this screen after it is gone,
        // and again for the screen that replaces it.
        if (helpRequest != null) helpRequest.cancel();
        // cancel(false) lets doInBackground finish but skips onPostExecute, so showResult does not
        // publish into the shared lists.
        if (localDbTask != null) localDbTask.cancel(false);
    }
    
    /**
     * Raw AsyncTask that reads the cached help response off the main thread. onPreExecute shows a
     * waiting alert, doInBackground parses into the task's own lists, and onPostExecute publishes
     * them through showResult. An AsyncTask instance runs only once, so loadLocalDb builds a new
     * one each time.
     */
    private class LocalDbTask extends AsyncTask{
        
        private Cache cache;
        private Cache.Entry cacheEntry;
        /**
         * Set when decoding or parsing throws; showResult then ignores any partly filled lists.
         */
        private boolean failed = false;
        // Filled on the background thread and added to the shared lists in showResult, on the
        // main thread where the adapters read them.
        private List<HelpItem> items = new ArrayList<>();
        private List<HelpCategory> itemCategories = new ArrayList<>();
        
        /**
         * Looks up the cache entry for the same language-specific URL the online request used,
         * decodes it as UTF-8 and applies the same item and category rules as the online parser.
         * Returns null in every case; the outcome is carried by cacheEntry, failed and the two
         * lists.
         */
        protected String loadFromCache(String... params) {
            cache = MainApplication.getInstance().getRequestQueue().getCache();
            // Volley stores a GET response under its URL, so this finds the body of an earlier
            // response for this language if one was cached.
            cacheEntry = cache.get((LocaleHelper.getLanguage(HelpActivity.this).equalsIgnoreCase("ar") ? AppConfig.HELP_AR_JSON_URL : AppConfig.HELP_EN_JSON_URL));
    
            if (cacheEntry != null) {
                try {
                    String data = new String(cacheEntry.data, "UTF-8");
                    
                    JSONArray response = new JSONArray(data);
                    
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject obj = (JSONObject) response.get(i);
        
                        HelpItem item = new HelpItem();
                        item.setTitle(obj.optString("title"));
                        item.setContent(obj.optString("content"));
                        item.setCategory(obj.optString("category"));
        
                        if (item.getContent() != null && item.getTitle() != null
                                && item.getCategory() != null &&
                                !item.getContent().equals("") && !item.getTitle().equals("")
                                && !item.getCategory().equals("")) {
            
                            items.add(item);
            
                            boolean hasCategory = false;
            
                            for(int t = 0; t < itemCategories.size(); t++) {
                                if (itemCategories.get(t).getName().equals(item.getCategory())) {
                                    hasCategory = true;
                                    break;
                                }
                            }
            
                            if (!hasCategory) {
                                HelpCategory category = new HelpCategory();
                                category.setName(item.getCategory());
                                itemCategories.add(category);
                            }
                        }
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    // A partial result may remain in items, but it is never published because
                    // showResult checks this flag first.
                    failed = true;
                }
            }
            
            return null;
        }
        
        /**
         * Runs on the main thread through onPostExecute and is the only place the task touches the
         * shared lists. There are four outcomes: a parse failure, an entry with at least one valid
         * item (published with the synthetic category and a toast), an entry with none, and no
         * entry at all.
         */
        protected void showResult(String result) {
            if (failed) {
                showAlert(getString(R.string.error_in_use_old_db), ContextCompat.getDrawable(HelpActivity.this, R.drawable.alert_error));
            } else {
                if (cacheEntry != null) {
                    // Appended rather than assigned, relying on the lists having been cleared
                    // before the online attempt.
                    helpItems.addAll(items);
                    categories.addAll(itemCategories);
                    if (helpItems.size() > 0) {
                        HelpCategory c = new HelpCategory();
                        c.setName(getString(R.string.new_category));
                        categories.add(0, c);
                        
                        filterByCategory(0);
                        
                        Toast.makeText(HelpActivity.this, getString(R.string.use_old_db), Toast.LENGTH_SHORT).show();
                    } else {
                        showAlert(getString(R.string.error_db_empty), ContextCompat.getDrawable(HelpActivity.this, R.drawable.alert_error));
                    }
                } else {
                    showAlert(getString(R.string.error_after_get_old_db), ContextCompat.getDrawable(HelpActivity.this, R.drawable.alert_error));
                }
            }
        }
        
        protected void handleProgress(Integer... progress) {

        }
    
        @Override
        protected Object doInBackground(Object[] params) {
            return loadFromCache((String[]) params);
        }
    
        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }
    
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground and replaces the wait message shown by
            // loadHelpFromServer.
            showAlert(getString(R.string.please_wait_to_download_local_db), ContextCompat.getDrawable(HelpActivity.this, R.drawable.alert_wait));
        }
    
        @Override
        protected void onProgressUpdate(Object[] values) {
            handleProgress((Integer[]) values);
        }
    }
    
    /**
     * Displays filteredHelpItems one row per item. It keeps no list of its own, so its content
     * changes only through filterByCategory's in-place rebuild and notifyDataSetChanged.
     */
    public class HelpAdapter extends RecyclerView.Adapter {
        HelpAdapter() {}

        public class HelpViewHolder extends RecyclerView.ViewHolder {
        
            private HelpItem helpItem;
        
            private TextView titleView;
        
            private TextView contentView;
        
            public HelpViewHolder(View itemView) {
                super(itemView);
            
                contentView = itemView.findViewById(R.id.tvContent);
                titleView = itemView.findViewById(R.id.tvTitle);
            }
        
            private void bind(int position) {
                helpItem = filteredHelpItems.get(position);
            
                // Rows are recycled, so both branches set visibility; otherwise a row reused from
                // an item with a title would keep showing it.
                if (helpItem.getTitle() != null && !helpItem.getTitle().equals("")) {
                    titleView.setText(helpItem.getTitle());
                    titleView.setVisibility(RelativeLayout.VISIBLE);
                } else {
                    titleView.setVisibility(RelativeLayout.GONE);
                }
            
                if (helpItem.getContent() != null && !helpItem.getContent().equals("")) {
                    contentView.setText(helpItem.getContent());
                    contentView.setVisibility(RelativeLayout.VISIBLE);
                } else {
                    contentView.setVisibility(RelativeLayout.GONE);
                }
            }
        }
    
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHelpHolder(parent, viewType);
        }
    
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindHelpHolder((HelpViewHolder) holder, position);
        }
    
        @NonNull
        public HelpViewHolder createHelpHolder(@NonNull ViewGroup viewGroup, int i) {
        
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_help, viewGroup, false);
        
            return new HelpViewHolder(v);
        }
    
        public void bindHelpHolder(@NonNull HelpViewHolder viewHolder, int i) {
            // Guards against binding while the filtered list is empty.
            if (filteredHelpItems.size() > 0) {
                viewHolder.bind(i);
            }
        }
    
        @Override
        public int getItemCount() {
            return filteredHelpItems.size();
        }
    }
    
    /**
     * Displays categories, including the synthetic one at index 0, and turns a tap on a row into
     * filterByCategory with that row's position.
     */
    public class CategoryAdapter extends RecyclerView.Adapter {
        CategoryAdapter() {}

        public class CategoryViewHolder extends RecyclerView.ViewHolder {
        
            private HelpCategory category;
        
            private TextView titleView;
        
            public CategoryViewHolder(View itemView) {
                super(itemView);
            
                titleView = itemView.findViewById(R.id.tvTitle);
            
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns NO_POSITION (-1) while the layout is
                        // pending; the tap is then ignored.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            filterByCategory(position);
                        }
                    }
                });
            }
        
            private void bind(int position) {
                category = categories.get(position);
            
                if (category.getName() != null && !category.getName().equals("")) {
                    titleView.setText(category.getName());
                    titleView.setVisibility(RelativeLayout.VISIBLE);
                } else {
                    titleView.setVisibility(RelativeLayout.GONE);
                }
            
                // Both branches set text and background colours, because a recycled row may carry
                // the other state.
                if (category.isSelected()) {
                    titleView.setTextColor(ContextCompat.getColor(HelpActivity.this, R.color.help_category_row_selected_color));
                    titleView.setBackgroundColor(ContextCompat.getColor(HelpActivity.this, R.color.help_category_row_selected_bg));
                } else {
                    titleView.setTextColor(ContextCompat.getColor(HelpActivity.this, R.color.help_category_row_color));
                    titleView.setBackgroundColor(ContextCompat.getColor(HelpActivity.this, R.color.help_category_row_bg));
                }
            }
        }
    
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createCategoryHolder(parent, viewType);
        }
    
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindCategoryHolder((CategoryViewHolder) holder, position);
        }
    
        @NonNull
        public CategoryViewHolder createCategoryHolder(@NonNull ViewGroup viewGroup, int i) {
        
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_category_help, viewGroup, false);
        
            return new CategoryViewHolder(v);
        }
    
        public void bindCategoryHolder(@NonNull CategoryViewHolder viewHolder, int i) {
            // Guards against binding while the category list is empty.
            if (categories.size() > 0) {
                viewHolder.bind(i);
            }
        }
    
        @Override
        public int getItemCount() {
            return categories.size();
        }
    }
}
