/*
 * Shows the privacy policy as a list of title-and-content rows, fetched as a JSON array from an
 * Arabic or an English URL depending on the app language. The list lives in a static field
 * together with the language it was fetched in, so a later visit in the same language reuses it
 * without a request. When the request fails or its body can't be parsed, a background task reads
 * the cached entry for the same URL and shows that copy with a notice. Back leads to the help
 * screen, and destroy cancels any pending request or task.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.dalletro.prayer_times.adapters.MyGridLayoutManager;
import com.dalletro.prayer_times.application.MainApplication;
import com.dalletro.prayer_times.models.Policy;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.LocaleHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyActivity extends AppCompatActivity {

    /**
     * Static, so it outlives each activity instance. Every path that fills it appends, and
     * onCreate clears it before a new fetch.
     */
    public static List<Policy> policies = new ArrayList<>();
    // The language the list was fetched in.
    private static String policiesLanguage;
    private RelativeLayout alertContainer;
    private TextView alertText;
    private ImageView alertImage;
    private PolicyAdapter adapter;
    /**
     * Held so that onDestroy can cancel it.
     */
    private JsonArrayRequest policyRequest;
    private LoadPoliciesTask policyTask;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Reads the static policies list by position, so each change to it must be followed by
     * notifyDataSetChanged.
     */
    public class PolicyAdapter extends RecyclerView.Adapter {

        public class PolicyViewHolder extends RecyclerView.ViewHolder {

            private TextView titleText;
            private TextView contentText;
            private Policy policy;

            public PolicyViewHolder(@NonNull View itemView) {
                super(itemView);
                this.contentText = itemView.findViewById(R.id.tvContent);
                this.titleText = itemView.findViewById(R.id.tvTitle);
            }

            /**
             * Hides the title or content view when that text is empty. Both load paths already
             * drop entries with an empty field.
             */
            private void bind(int listIndex) {
                this.policy = policies.get(listIndex);
                if(this.policy.getTitle() != null && !this.policy.getTitle().equals("")) {
                    this.titleText.setText(this.policy.getTitle());
                    this.titleText.setVisibility(View.VISIBLE);
                } else {
                    this.titleText.setVisibility(View.GONE);
                }
                if(this.policy.getContent() != null && !this.policy.getContent().equals("")) {
                    this.contentText.setText(this.policy.getContent());
                    this.contentText.setVisibility(View.VISIBLE);
                } else {
                    this.contentText.setVisibility(View.GONE);
                }
            }
        }

        PolicyAdapter() {
        }

        @NonNull
        @Override
        public PolicyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            boolean shouldAttachToParentImmediately = false;
            View view = inflater.inflate(R.layout.row_policy, parent, shouldAttachToParentImmediately);
            return new PolicyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            PolicyViewHolder policyViewHolder = (PolicyViewHolder) holder;
            if (policies.size() > 0) policyViewHolder.bind(position);
        }

        @Override
        public int getItemCount() {
            return policies.size();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Passes the base context through LocaleHelper.applyLocale before any resource is read, so
        // the strings come from the returned context.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);

        this.alertContainer = findViewById(R.id.containerAlert);
        this.alertText = findViewById(R.id.tvAlert);
        this.alertImage = findViewById(R.id.ivAlert);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        RecyclerView recyclerView = findViewById(R.id.rvPolicy);
        this.adapter = new PolicyAdapter();
        recyclerView.setAdapter(this.adapter);
        // The size argument is the length of the list at creation: zero when a fetch follows, and
        // the earlier count when the static list is reused.
        GridLayoutManager layoutManager = new MyGridLayoutManager(this, 1, policies.size());
        recyclerView.setLayoutManager(layoutManager);
        // The network is used only when nothing is loaded yet or the app language has changed;
        // later visits show the static list as it is.
        if(policies.size() <= 0 || !LocaleHelper.getLanguage(this).equals(policiesLanguage)) {
            policies.clear();
            fetchPolicies();
        }
    }

    private void hideAlert() {
        this.alertText.setText("");
        this.alertImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.alert_default));
        this.alertContainer.setVisibility(View.GONE);
    }

    private void showAlert(String message, Drawable image) {
        alertText.setText(message);
        this.alertContainer.setVisibility(View.VISIBLE);
        alertImage.setImageDrawable(image);
    }

    /**
     * Called after the list has been filled from the network or the cache; it hides the waiting
     * message and redraws the rows.
     */
    private void refreshAdapter() {
        this.hideAlert();
        if (this.adapter != null) adapter.notifyDataSetChanged();
    }

    private void fetchPolicies() {
        this.showAlert(getString(R.string.please_wait), ContextCompat.getDrawable(this, R.drawable.alert_wait));
        // Any language other than ar uses the English URL.
        String url = LocaleHelper.getLanguage(this).equalsIgnoreCase("ar") ? AppConfig.PRIVACY_POLICY_AR_URL :  AppConfig.PRIVACY_POLICY_EN_URL;
        // Recorded when the request starts, not when it succeeds. A failed fetch therefore still
        // matches this language later, and onCreate then refetches only if the list is empty.
        policiesLanguage = LocaleHelper.getLanguage(this);
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    for (int index = 0; index < response.length(); index++) {
                        // optString returns an empty string for a missing key instead of throwing,
                        // so a missing field is caught by the empty check below.
                        JSONObject policyJson = (JSONObject) response.get(index);
                        Policy policy = new Policy();
                        policy.setTitle(policyJson.optString("title"));
                        policy.setContent(policyJson.optString("content"));
                        // Entries with a missing or empty title or content are dropped instead of
                        // shown as half-empty rows.
                        if(policy.getContent() == null || policy.getTitle() == null || policy.getContent().equals("") || policy.getTitle().equals("")) continue;
                        policies.add(policy);
                    }
                    // The rows are redrawn once, after the whole array has been read.
                    refreshAdapter();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response goes to the cached copy, just as a network error does,
                    // without the entries read before the error.
                    policies.clear();
                    loadLocalPolicies();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadLocalPolicies();
            }
        });

        policyRequest = request;
        MainApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Finishes this screen after starting the help screen, so back does not return here.
     */
    private void openHelpActivity() {
        startActivity(new Intent(this, HelpActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending request or cache task would fill the list again for the screen that replaces
        // this one.
        if (policyRequest != null) policyRequest.cancel();
        // With false, a cache read already running is allowed to finish, but onPostExecute is not
        // called afterwards, so showResult never updates a destroyed screen.
        if (policyTask != null) policyTask.cancel(false);
    }

    @Override
    public void onBackPressed() {
        openHelpActivity();
    }

    private void loadLocalPolicies() {
        policyTask = new LoadPoliciesTask();
        policyTask.execute("");
    }

    // Falls back to the copy of the policies kept in the request queue's cache
    private class LoadPoliciesTask extends AsyncTask<String, Integer, String> {
        /**
         * Set only by a decoding or parse error. A missing cache entry leaves it false and is
         * recognized instead by cacheEntry being null.
         */
        private boolean failed = false;
        private Cache cache;
        private Cache.Entry cacheEntry;
        private List<Policy> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            showAlert(getString(R.string.please_wait_to_download_local_db), ContextCompat.getDrawable(PolicyActivity.this, R.drawable.alert_wait));
        }

        /**
         * Runs on the background thread; it only fills its own list and sets failed, and the
         * shared list and all UI work wait for showResult on the main thread.
         */
        protected String loadFromCache(String... data) {
            this.cache = MainApplication.getInstance().getRequestQueue().getCache();
            // Looks the entry up under the same URL the network request used, which is the key
            // Volley stores a GET response under. The language is read again at this point.
            this.cacheEntry = LocaleHelper.getLanguage(PolicyActivity.this).equalsIgnoreCase("ar") ? this.cache.get(AppConfig.PRIVACY_POLICY_AR_URL) : this.cache.get(AppConfig.PRIVACY_POLICY_EN_URL);
            if (this.cacheEntry != null) {
                try {
                    // The cached bytes are decoded as UTF-8 and filtered the same way as the
                    // network response.
                    String cacheString = new String(this.cacheEntry.data, "UTF-8");
                    JSONArray resultJson = new JSONArray(cacheString);
                    for (int index = 0; index < resultJson.length(); index++) {
                        JSONObject policyJson = (JSONObject) resultJson.get(index);
                        Policy policy = new Policy();
                        policy.setTitle(policyJson.optString("title"));
                        policy.setContent(policyJson.optString("content"));
                        if(policy.getContent() == null || policy.getTitle() == null || policy.getContent().equals("") || policy.getTitle().equals("")) continue;
                        loaded.add(policy);
                    }
                } catch (UnsupportedEncodingException | JSONException ex) {
                    // A parse error marks the load as failed, and nothing read is shown.
                    failed = true;
                }
            }
            return null;
        }

        protected void updateProgress(Integer... progress) {
        }

        /**
         * A parse failure shows an error and adds nothing. A found entry appends its entries and
         * shows them with a toast, or shows the empty message if none passed the filter. No entry
         * at all shows the missing-copy error.
         */
        protected void showResult(String result) {
            if (failed) {
                showAlert(getString(R.string.error_in_use_old_db), ContextCompat.getDrawable(PolicyActivity.this, R.drawable.alert_error));
            } else if (this.cacheEntry != null) {
                // Appended on the main thread. By this point the network path has either added
                // nothing or cleared its partial entries.
                policies.addAll(loaded);
                if (policies.size() > 0) {
                    refreshAdapter();
                    Toast.makeText(PolicyActivity.this, getString(R.string.use_old_db), Toast.LENGTH_SHORT).show();
                } else {
                    showAlert(getString(R.string.error_db_empty), ContextCompat.getDrawable(PolicyActivity.this, R.drawable.alert_default));
                }
            } else {
                showAlert(getString(R.string.error_after_get_old_db), ContextCompat.getDrawable(PolicyActivity.this, R.drawable.alert_error));
            }
        }

        /**
         * The three AsyncTask hooks delegate to the named methods, so loadFromCache runs off the
         * main thread and showResult runs on it.
         */
        @Override
        protected String doInBackground(String... data) {
            return this.loadFromCache(data);
        }

        @Override
        protected void onProgressUpdate(Integer... progress){
            this.updateProgress(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            this.showResult(result);
        }
    }
}
