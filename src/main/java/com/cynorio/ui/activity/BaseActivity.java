/*
 * Base activity that wires each screen into shared app services in step with the lifecycle. It
 * applies the saved theme before super.onCreate and keeps the screen on. It binds the main service
 * from onStart to onStop, and it is registered with the event bus and the GPS-disable listener
 * only while resumed. Socket connection state appears as a yellow snackbar at the top whose cancel
 * action stops the service, closes the client and returns to authentication. A pending socket
 * response shows a progress overlay. It also handles the shared toolbar menu, the SOS confirmation
 * dialog and prompts to enable GPS.
 */
package com.cynorio.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.location.LocationManager;
import com.cynorio.location.LocationUtils;
import com.cynorio.service.MainService;
import com.cynorio.service.ServiceConnection;
import com.cynorio.socket.SocketClient;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.packet.SosPacket;
import com.cynorio.ui.fragment.dialog.AlertDialogFragment;
import com.cynorio.ui.fragment.dialog.EnableGpsDialogFragment;
import com.cynorio.ui.fragment.dialog.SendMessageDialogFragment;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

public abstract class BaseActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener, LocationManager.GpsDisableListener
{
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Any result for this request code restarts the activity to pick up a changed theme.
     */
    static final int REQUEST_PREFERENCES = 1;

    /**
     * Set in onCreate before anything else uses it; subclasses read it directly.
     */
    App app;
    View progressLayout;
    private boolean progressShown;
    private Snackbar connectingSnackbar;
    private EnableGpsDialogFragment enableGpsDialogFragment;
    private ServiceConnection mConnection;

    /**
     * The dialog text comes from the danger flag when the button is tapped. The positive button
     * reads the flag again and sends its inverse. This listener does not change the preference
     * itself.
     */
    View.OnClickListener dangerButtonClickListener = new ViewOnClickListener()
    {
        @Override
        public void onViewClick(View v)
        {
            AlertDialogFragment fragment = AlertDialogFragment.newInstance();
            fragment.setMessage(app.getPreferences().isInDanger() ? getString(R.string.disable_sos) : getString(R.string.enable_sos));
            fragment.setPositiveButtonClickListener(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    app.getClient().send(new SosPacket(!app.getPreferences().isInDanger()));
                }
            });

            fragment.show(BaseActivity.this);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores resultCode, so even a cancelled settings screen triggers the restart.
        if (requestCode == REQUEST_PREFERENCES)
        {
            applyTheme();
        }
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "[onPause] " + this.getClass().getSimpleName());

        // Undoes the registrations made in onResume before the activity goes into the background.
        app.getEventBus().unregister(this);
        app.getLocationManager().removeGpsDisableListener(this);
        app.getActivityLifecycleObserver().onActivityPaused(this);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "[onResume] " + this.getClass().getSimpleName());

        checkGPSEnabled();

        // Sticky registration immediately replays the latest posted events of each type. The
        // current connection and pending states are therefore shown as soon as the screen resumes.
        app.getEventBus().registerSticky(this);
        app.getLocationManager().addGpsDisableListener(this);
        app.getActivityLifecycleObserver().onActivityResumed(this);

        super.onResume();
    }

    @Override
    protected void onStart()
    {
        Log.d(TAG, "[onStart] " + this.getClass().getSimpleName());

        app.getActivityLifecycleObserver().onActivityStarted(this);
        super.onStart();

        // Each start creates a new connection object, which onStop unbinds.
        bindService();
    }

    private void bindService()
    {
        mConnection = new ServiceConnection(this);
        mConnection.bindService();
    }

    /**
     * When GPS is off, shows a dialog that cannot be dismissed by back or outside touches. Once
     * GPS is on, it dismisses the last shown dialog. Exceptions from dismiss, such as when the
     * fragment is no longer attached, are printed and ignored.
     */
    void checkGPSEnabled()
    {
        if (!LocationUtils.isGpsEnabled(this))
        {
            enableGpsDialogFragment = EnableGpsDialogFragment.newInstance();
            enableGpsDialogFragment.setCancelable(false);
            Utils.showDialog(enableGpsDialogFragment, getSupportFragmentManager());
        }
        else if (enableGpsDialogFragment != null)
        {
            try
            {
                enableGpsDialogFragment.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restarts the activity with its original intent so that onCreate calls setBaseTheme again
     * with the new theme.
     */
    private void applyTheme()
    {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "[onCreate] " + this.getClass().getSimpleName());

        app = (App) getApplication();
        // The theme has to be set before super.onCreate and before any layout is inflated, or the
        // views would use the old theme.
        setBaseTheme();

        app.getActivityLifecycleObserver().onActivityCreated(this);

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop()
    {
        Log.d(TAG, "[onStop] " + this.getClass().getSimpleName());

        app.getActivityLifecycleObserver().onActivityStopped(this);

        super.onStop();

        // mConnection is the one created in the matching onStart.
        mConnection.unbindService();
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "[onDestroy] " + this.getClass().getSimpleName());

        app.getActivityLifecycleObserver().onActivityDestroyed(this);

        super.onDestroy();
    }

    void setBaseTheme()
    {
        setTheme(app.getPreferences().getCurrentTheme());
    }

    /**
     * States other than connecting and connected leave the snackbar as it is.
     */
    public void onEventMainThread(SocketEvents.ConnectionStateEvent event)
    {
        if (event.state == SocketClient.STATE_CONNECTING)
        {
            showConnecting(true);
        }
        else if (event.state == SocketClient.STATE_CONNECTED)
        {
            showConnecting(false);
        }
    }

    public void showConnecting(boolean state)
    {
        Snackbar snackbar = getConnectingSnackbar();

        if (state)
        {
            snackbar.show();
        }
        else
        {
            snackbar.dismiss();
        }
    }

    /**
     * Built once per activity and reused; LENGTH_INDEFINITE keeps it visible until dismissed.
     */
    @NonNull
    private Snackbar getConnectingSnackbar()
    {
        Snackbar snackbar;

        if (connectingSnackbar != null)
        {
            snackbar = connectingSnackbar;
        }
        else
        {
            connectingSnackbar = Snackbar.make(
                    findViewById(android.R.id.content),
                    R.string.conecting_message,
                    Snackbar.LENGTH_INDEFINITE);

            View snackbarView = connectingSnackbar.getView();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
            // Moves the snackbar from its default bottom position to the top; the cast expects
            // FrameLayout parameters.
            params.gravity = Gravity.TOP;

            snackbarView.setLayoutParams(params);

            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);

            // Order matters: stop the service, then clear sticky events so the next screen does
            // not replay stale state, then close the socket before leaving for authentication.
            connectingSnackbar.setAction(android.R.string.cancel, new ViewOnClickListener()
            {
                @Override
                public void onViewClick(View v)
                {
                    app.getEventBus().post(new MainService.StopEvent());
                    app.getEventBus().removeAllStickyEvents();
                    app.getClient().close();

                    finish();
                    AuthActivity.start(app);
                }
            });

            snackbar = connectingSnackbar;
        }

        return snackbar;
    }

    /**
     * A socket exception is shown the same way as a reconnect in progress.
     */
    public void onEventMainThread(SocketEvents.ExceptionEvent event)
    {
        showConnecting(true);
    }

    public void onEventMainThread(SocketEvents.PendingResponseEvent event)
    {
        showPending(event.pending);
    }

    public void showPending(boolean pending)
    {
        showProgressLayout(pending, R.string.wait);
    }

    /**
     * The text changes at once. Showing applies with no delay, while hiding waits 1000 ms, which
     * keeps a brief gap between requests from flickering. Without a progress_layout in the current
     * layout, nothing happens.
     */
    public void showProgressLayout(final boolean show, int resId)
    {
        final View progressLayout = getProgressLayout();

        if (progressLayout != null)
        {
            TextView textView = (TextView) progressLayout.findViewById(R.id.progress_text);
            textView.setText(resId);
            progressShown = show;

            progressLayout.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The latest request wins, so a delayed hide never follows a newer show.
                    progressLayout.setVisibility(progressShown ? View.VISIBLE : View.GONE);
                }
            }, show ? 0 : 1000);
        }
    }

    private View getProgressLayout()
    {
        // Cached after the first lookup; a null result is looked up again on the next call.
        if (progressLayout == null)
        {
            progressLayout = findViewById(R.id.progress_layout);
        }

        return progressLayout;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Unhandled ids return false so other handlers can process the click.
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.menu_item_send_message:
            {
                SendMessageDialogFragment.show(this);
                break;
            }
            case R.id.menu_item_settings:
            {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, REQUEST_PREFERENCES);
                break;
            }
            default:
            {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Hook with no default behavior.
     */
    void prepareMenu(Menu menu)
    {

    }

    boolean isSessionStarted()
    {
        return app.getPreferences().isSessionOpened();
    }

    /**
     * Called only while resumed, since the listener is added in onResume and removed in onPause.
     */
    @Override
    public void onGpsDisabled()
    {
        EnableGpsDialogFragment.show(this);
    }
}
