/*
 * Shows a title and a message from the intent extras in the dialog theme of BaseDialogActivity and
 * closes on OK. NotificationActivityRunner builds that intent from the App, so it can be posted as
 * a Runnable by code that holds no activity.
 */
package com.cynorio.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.ui.view.ViewOnClickListener;

/**
 * Dialog-style notice with a title, a message and an OK button.
 */
public class NotificationActivity extends BaseDialogActivity
{
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_MESSAGE = "extra_message";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the request fails.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_notification);

        ((TextView) findViewById(R.id.notification_textView_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.notification_textView_message)).setText(getIntent().getStringExtra(EXTRA_MESSAGE));

        findViewById(R.id.notification_button_ok).setOnClickListener(new ViewOnClickListener()
        {
            @Override
            public void onViewClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * Opens the notice from the application context, so it runs on the UI thread and starts a new
     * task.
     */
    public static class NotificationActivityRunner implements Runnable
    {
        private final App app;
        private final String title;
        private final String message;

        /**
         * The values are captured now and used only when run is called.
         */
        public NotificationActivityRunner(App app, String title, String message)
        {
            this.app = app;
            this.title = title;
            this.message = message;
        }

        @Override
        public void run()
        {
            Intent intent = new Intent(app, NotificationActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_MESSAGE, message);
            // Starting an activity from the application context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
        }
    }
}
