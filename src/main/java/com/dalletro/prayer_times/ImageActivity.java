/*
 * Shows a list of images described by a remote JSON array and lets the user share any of them
 * through the system chooser. Parsed items go into a static list that later instances of this
 * screen reuse, so the request runs only while that list is empty and the URL is set. Each row
 * loads its picture from host + id + "." + extension. Sharing downloads the same URL as a Bitmap,
 * writes it into the app's external cache directory and sends a file Uri to the chooser. The
 * screen needs the write-storage permission and goes back to the main screen whenever it is
 * missing, checked on creation and on each resume.
 */
package com.dalletro.prayer_times;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalletro.prayer_times.adapters.MyGridLayoutManager;
import com.dalletro.prayer_times.application.MainApplication;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.models.ImageItem;
import com.dalletro.prayer_times.utils.ImageLoader;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageActivity extends AppCompatActivity {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Appended by the response listener and never cleared in this class; static, so it outlives
     * this screen.
     */
    private static List<ImageItem> images = new ArrayList<>();
    
    private RelativeLayout alertContainer;
    
    private TextView alertText;
    
    private ImageView alertImage;
    
    private ImageAdapter imageAdapter;
    
    /**
     * Kept so onDestroy can cancel a request still in flight.
     */
    private JsonArrayRequest imagesRequest;
    
    /**
     * Writes the bitmap to <external cache>/<id>.<extension>, refuses a name that resolves outside
     * that directory, and opens the chooser with the file's Uri. Every failure, including an I/O
     * error while writing, ends in the same error toast with no share.
     */
    private void saveAndShare(Bitmap bitmap, ImageItem image) {
        // an empty vm policy lets a file:// uri be shared with other apps
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        File cacheDir = this.getExternalCacheDir();
        File file = new File(cacheDir + File.separator + image.getId() + "." + image.getExtension());

        try {
            if (!isInsideDir(cacheDir, file)) {
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }

            // The stream is closed even if compress throws.
            try (OutputStream out = new FileOutputStream(file)) {
                // Only the extension "jpg", in any case, gives JPEG; any other value, such as
                // "png" or "jpeg", is written as PNG. Quality 100 matters only for JPEG, since PNG
                // is lossless.
                bitmap.compress(image.getExtension().equalsIgnoreCase("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            }

            Uri uri = Uri.fromFile(file);

            if (uri != null) {
                // ACTION_SEND with EXTRA_STREAM hands the file Uri to whichever app the user picks
                // in the chooser.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, getString(R.string.share_images_chooser_title)));
            } else {
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and requires the file path
     * to start with the directory path plus a separator. For a cache directory /c, the name
     * "../x.png" resolves to /x.png and fails. A sibling file /c2/x.png also fails, because the
     * prefix is "/c/", not "/c".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String basePath = new File(String.valueOf(dir)).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
    
    private void showAlert(String text, Drawable icon) {
        alertText.setText(text);
        alertContainer.setVisibility(RelativeLayout.VISIBLE);
        alertImage.setImageDrawable(icon);
    }
    
    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
    
    /**
     * True only while WRITE_EXTERNAL_STORAGE is granted; this class checks the permission but
     * never requests it.
     */
    private boolean hasStoragePermission() {
        final int writePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return writePermission == PackageManager.PERMISSION_GRANTED;
    }
    
    private void hideAlert() {
        alertText.setText("");
        alertImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.alert_default));
        alertContainer.setVisibility(RelativeLayout.GONE);
    }
    
    /**
     * Fetches the image list and appends each complete item to the static list. There is no cached
     * fallback here, so a network or parse error leaves an error alert and an empty list, and the
     * next onCreate tries again.
     */
    private void loadImagesFromServer() {
        showAlert(getString(R.string.please_wait ), ContextCompat.getDrawable(this, R.drawable.alert_wait));
        
        imagesRequest = new JsonArrayRequest(AppConfig.IMAGES_JSON_URL, new Response.Listener<JSONArray>() {
            
            @Override
            public void onResponse(JSONArray response) {
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject obj = (JSONObject) response.get(i);
                        
                        ImageItem item = new ImageItem();
                        item.setTitle(obj.optString("title"));
                        item.setHost(obj.optString("host"));
                        // The key "extention" is read as spelled; JSON using another spelling
                        // yields an empty extension, and every item is dropped.
                        item.setExtension(obj.optString("extention"));
                        item.setId(obj.optString("id"));

                        // Items are kept only if title, extension, id and host are all present
                        // and non-empty, because the image URL is built as host + id + "." +
                        // extension.
                        if (!item.getTitle().equals("") && !item.getExtension().equals("") && !item.getId().equals("") && !item.getHost().equals("")) {
                            images.add(item);
                        }
                    }
                    
                    // The wait alert is removed before the adapter redraws with the new rows.
                    hideAlert();
                    
                    if (imageAdapter != null) {
                        imageAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlert(getString(R.string.error_load_db), ContextCompat.getDrawable(ImageActivity.this, R.drawable.alert_error));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showAlert(getString(R.string.error_load_db), ContextCompat.getDrawable(ImageActivity.this, R.drawable.alert_error));
            }
        });
        
        MainApplication.getInstance().addToRequestQueue(imagesRequest);
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }
    
    @Override
    public void onBackPressed() {
        goToMain();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending request would fill the list again for the screen that replaces this one.
        if (imagesRequest != null) imagesRequest.cancel();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
    
        // goToMain calls finish, which does not end this method; the view setup and load below
        // still run in this call.
        if (!hasStoragePermission()) {
            goToMain();
        }
    
        alertContainer = findViewById(R.id.containerAlert);
        alertText = findViewById(R.id.tvAlert);
        alertImage = findViewById(R.id.ivAlert);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        // prepare images list view
        RecyclerView imagesRecyclerView = findViewById(R.id.rvImages);
        imageAdapter = new ImageAdapter();
        imagesRecyclerView.setAdapter(imageAdapter);
        // The third argument is the list size at this moment, which is non-zero when an earlier
        // instance already loaded images.
        imagesRecyclerView.setLayoutManager(new MyGridLayoutManager(this, 1, images.size()));
    
        // Loads only when a URL is configured and the static list is empty, so reopening the
        // screen reuses the earlier items without a new request.
        if (!AppConfig.IMAGES_JSON_URL.equals("") && images.size() <= 0) {
            loadImagesFromServer();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Checked again each time the screen returns to the foreground, so a permission removed
        // while away sends the user back to the main screen.
        if (!hasStoragePermission()) {
            goToMain();
        }
    }
    
    /**
     * Displays the static images list one row per item, each with a share button.
     */
    public class ImageAdapter extends RecyclerView.Adapter {
        ImageAdapter() {}

        public class ImageViewHolder extends RecyclerView.ViewHolder {
        
            private ImageItem image;
        
            private ImageView imageView;
        
            private ImageButton shareButton;
        
            public ImageViewHolder(View itemView) {
                super(itemView);
            
                imageView = itemView.findViewById(R.id.ivImage);
                shareButton = itemView.findViewById(R.id.ibShare);
                
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        
                        if (position != RecyclerView.NO_POSITION) {
                            // The tapped item is kept apart from the holder's, which a later bind
                            // may replace before the download finishes.
                            final ImageItem tapped = images.get(position);
                            image = tapped;

                            // The same URL that bind shows is requested again as a Bitmap.
                            // onResourceReady runs once it is decoded and passes the tapped item,
                            // whose id and extension name the file. With host "h/", id "12" and
                            // extension "png", the URL is h/12.png.
                            ImageLoader.with(ImageActivity.this).asBitmap().load(image.getHost() + image.getId() + "." + image.getExtension()).into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    saveAndShare(resource, tapped);
                                }
                            });
                        }
                    }
                });
            }
        
            private void bind(int position) {
                image = images.get(position);
                
                // Rows are recycled; each bind loads the URL for the row's new position into the
                // same ImageView.
                ImageLoader.with(ImageActivity.this).load(image.getHost() + image.getId() + "." + image.getExtension()).into(imageView);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createImageHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindImageHolder((ImageViewHolder) holder, position);
        }

        @NonNull
        public ImageAdapter.ImageViewHolder createImageHolder(@NonNull ViewGroup viewGroup, int i) {

            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_image, viewGroup, false);

            return new ImageAdapter.ImageViewHolder(v);
        }

        public void bindImageHolder(@NonNull ImageAdapter.ImageViewHolder viewHolder, int i) {
            // Guards against binding while the image list is empty.
            if (images.size() > 0) {
                viewHolder.bind(i);
            }
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }
}
