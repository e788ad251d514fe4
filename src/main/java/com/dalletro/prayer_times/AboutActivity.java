/*
 * Shows the app's version on an about screen and checks a remote JSON document for a newer
 * release. onCreate sets up a full-screen window with no title and fills the version label through
 * initVersionInfo. It then queues a GET request on the application's shared request queue. If the
 * response reports a version code above the built-in one, a custom confirm dialog offers to open
 * the store page; otherwise nothing is shown. Back navigation goes to the help screen rather than
 * to whatever screen came before.
 */
package com.dalletro.prayer_times;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalletro.prayer_times.application.MainApplication;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.LocaleHelper;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends AppCompatActivity {
    
    static {
        // This is set in a static block so that vector drawables loaded from resources work before
        // any instance inflates a layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    
    private TextView versionView;
    private int currentVersionCode;
    private int lastVersionCode;
    private String lastVersionName;
    
    /**
     * The version name and currentVersionCode are literals, not read from the installed package,
     * so they have to be kept in step by hand. lastVersionCode starts at 0, so no update is
     * assumed until the server answers.
     */
    private void initVersionInfo() {
        this.versionView.setText(String.format("Version %s", "1.1.3"));
        this.currentVersionCode = 14;
        this.lastVersionName = "1.1.3";
        this.lastVersionCode = 0;
    }
    
    private void checkForUpdate() {
        // Method 0 is a GET request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                AppConfig.INFO_JSON_URL,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // getInt and getString throw JSONException when a key is missing or
                            // has the wrong type. The catch then resets lastVersionCode to 0, even
                            // if the code was parsed and only the name failed.
                            AboutActivity.this.lastVersionCode =
                                    jsonObject.getInt("last_version_code");
                            AboutActivity.this.lastVersionName =
                                    jsonObject.getString("last_version_name");
                            
                            // Only a strictly greater code prompts. For example, a server code of
                            // 15 against the built-in 14 shows the dialog, while 14 or lower shows
                            // nothing.
                            if (AboutActivity.this.lastVersionCode > AboutActivity.this.currentVersionCode) {
                                // Custom Dialog Confirm
                                final Dialog dialog = new Dialog(AboutActivity.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(true);
                                // requireNonNull throws if the dialog has no window. The
                                // transparent background leaves only the inflated layout's own
                                // background visible.
                                Objects.requireNonNull(dialog.getWindow())
                                        .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.setContentView(R.layout.dialog_confirm);
                                
                                TextView confirmText = dialog.findViewById(R.id.tvConfirm);
                                Button exitButton = dialog.findViewById(R.id.btnExit);
                                Button confirmButton = dialog.findViewById(R.id.btnConfirm);
                                ImageView logo = dialog.findViewById(R.id.ivLogo);
                                
                                logo.setImageResource(R.drawable.icon_update);
                                // The alert_update format takes two arguments in this order: the
                                // server's version name, then the app name.
                                confirmText.setText(String.format(getString(R.string.alert_update),
                                        AboutActivity.this.lastVersionName, getString(R.string.app_name)));
                                
                                exitButton.setOnClickListener(new View.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });
                                
                                confirmButton.setOnClickListener(new View.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(View view) {
                                        String url = AppConfig.APP_STORE_URL;
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(url));
                                        // This checks that some installed activity can open the
                                        // store URL. Calling startActivity with no match would
                                        // throw ActivityNotFoundException, so an empty list shows
                                        // an error toast instead.
                                        List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, 0);
                                        
                                        if (list.size() > 0) {
                                            startActivity(i);
                                        } else {
                                            Toast.makeText(AboutActivity.this,
                                                    getResources().getString(R.string.error),
                                                    Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                        // The dialog is dismissed in both outcomes, whether the
                                        // store opened or the toast was shown.
                                        dialog.dismiss();
                                    }
                                });
                                
                                // The response arrives asynchronously, possibly after the user has
                                // left. Showing a dialog on a finishing activity can fail with a
                                // bad window token, so the dialog is skipped in that case.
                                if (!AboutActivity.this.isFinishing()) {
                                    dialog.show();
                                }
                                // End Custom Dialog Confirm
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AboutActivity.this.lastVersionCode = 0;
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network and server errors are ignored. The screen stays as it is and no
                    // prompt appears.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                });
        
        // Adding request to request queue
        MainApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }
    
    
    private void openHelpActivity() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
        // finish drops this screen from the back stack once the help screen has started.
        finish();
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // The framework receives the context returned by LocaleHelper.applyLocale, so every
        // resource this activity loads resolves through that context.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }
    
    @Override
    public void onBackPressed() {
        openHelpActivity();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_about);
        
        // versionView has to be assigned before initVersionInfo writes to it.
        this.versionView = findViewById(R.id.tvAppVersion);
        
        initVersionInfo();
        
        checkForUpdate();
    }
    
}
