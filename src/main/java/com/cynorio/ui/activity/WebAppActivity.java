package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cynorio.R;
import com.cynorio.ui.fragment.WebAppFragment;

/**
 * Full screen web app of the order menu; the page itself is shown by WebAppFragment.
 */
public class WebAppActivity extends BaseActivity
{
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_ORDER_ID = "extra_order_id";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_app);

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null)
        {
            Bundle arguments = new Bundle();
            // Only the URL goes to the fragment; the order id stays in the intent.
            arguments.putString(WebAppFragment.ARG_URL, getIntent().getStringExtra(EXTRA_URL));

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.web_app_container, Fragment.instantiate(this, WebAppFragment.class.getName(), arguments))
                    .commit();
        }
    }

    /**
     * orderId is the server order id (0 when there is none); it is kept in the intent.
     */
    public static void start(Context context, String url, int orderId)
    {
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // Stored as an int extra, so it is read back with getIntExtra.
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        // No NEW_TASK flag is added, so callers pass an activity context.
        context.startActivity(intent);
    }
}
