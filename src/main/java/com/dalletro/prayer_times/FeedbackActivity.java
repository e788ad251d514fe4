/*
 * Builds a `mailto:` send intent with the app name as subject and the typed text as body, and
 * starts it only when some app can handle it; otherwise a toast explains. Back always opens
 * `MainActivity` and finishes this screen.
 */
package com.dalletro.prayer_times;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalletro.prayer_times.utils.LocaleHelper;

import java.util.Objects;

/**
 * Feedback: the message written here is handed to a mail app, with the app name as subject.
 */
public class FeedbackActivity extends AppCompatActivity {

    private EditText messageText;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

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

        messageText = findViewById(R.id.etMessage);
        Button sendButton = findViewById(R.id.btnSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedback();
            }
        });
    }

    private void sendFeedback() {
        // `ACTION_SENDTO` with a bare "mailto:" URI matches only apps that handle the mailto
        // scheme, and no recipient is filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, messageText.getText().toString());
        // A null result means no app handles the intent, where `startActivity` would throw
        // `ActivityNotFoundException`.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.feedback_no_mail_app), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces this screen with `MainActivity` instead of popping the back stack.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
