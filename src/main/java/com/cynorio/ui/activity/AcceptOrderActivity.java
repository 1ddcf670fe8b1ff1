/*
 * Shows a dialog for one incoming order, loaded from the local database by the id in the launching
 * intent, and lets the driver accept or reject it over the socket client. When the order loads,
 * the activity displays it and requests a route from the driver's last known location to fill in
 * the pickup distance. Every close goes through finish(), which posts a FinishEvent carrying the
 * order id. The nested timer task listens for that event to stop its countdown, sound and
 * notification. While running, the task posts a tick per run that this activity shows on the
 * reject button, and it rejects the order itself with a timeout reason when the count runs out.
 */
package com.cynorio.ui.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.RoadToClientRequest;
import com.cynorio.notification.SoundManager;
import com.cynorio.service.MainService;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.handler.OrderHandler;
import com.cynorio.socket.packet.AcceptOrderPacket;
import com.cynorio.socket.packet.CancelOrderPacket;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.ui.view.OrderView;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Format;
import com.cynorio.utils.Utils;

import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.osmdroid.bonuspack.routing.Road;

public class AcceptOrderActivity extends BaseDialogActivity implements LoaderManager.LoaderCallbacks<List<Order>>, HttpRequest.OnResponseListener<Road> {
    public static final String EXTRA_ID = "id_extra";

    private static final int LOADER_ORDER = 2021;

    private long orderId;
    private TextView pickupDistanceTextView;
    private TextView acceptButton;
    private TextView rejectButton;
    private OrderView orderView;
    private Order order;
    private RoadToClientRequest roadToClientRequest;

    /**
     * Uses order.orderId, the server-side id, not the local row id. Before the loader delivers,
     * order is null and a tap only shows a toast. Either way finish() runs, which also stops the
     * countdown task.
     */
    private ViewOnClickListener acceptButtonClickListener = new ViewOnClickListener()
    {
        @Override
        public void onViewClick(View v)
        {
            if (order != null)
            {
                app.getClient().send(new AcceptOrderPacket(order.orderId));
            }
            else
            {
                Utils.makeToast(app, app.getString(R.string.order_not_found));
            }

            finish();
        }
    };

    /**
     * Deletes the local row first, then tells the server the driver rejected it, the same order of
     * steps the countdown task uses on timeout.
     */
    private ViewOnClickListener rejectButtonClickListener = new ViewOnClickListener()
    {
        @Override
        public void onViewClick(View v)
        {
            if (order != null)
            {
                order.delete();

                app.getClient().send(new CancelOrderPacket(order.orderId, CancelOrderPacket.REASON_DRIVER_REJECT));
            }
            else
            {
                Utils.makeToast(app, app.getString(R.string.order_not_found));
            }

            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_accept_order);

        orderView = (OrderView) findViewById(R.id.orderView);

        pickupDistanceTextView = (TextView) findViewById(R.id.order_textView_pickup_distance);

        acceptButton = (TextView) findViewById(R.id.order_button_accept);
        acceptButton.setOnClickListener(acceptButtonClickListener);

        rejectButton = (TextView) findViewById(R.id.order_button_reject);
        rejectButton.setOnClickListener(rejectButtonClickListener);

        // Falls back to 0 when the extra is absent; the loader query then searches for that id.
        orderId = getIntent().getLongExtra(EXTRA_ID, 0);

        // Results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(LOADER_ORDER, null, this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Only the listener is detached, so a route answer arriving after the stop cannot touch
        // the views; the request itself is not cancelled here.
        if (roadToClientRequest != null)
        {
            roadToClientRequest.setOnResponseListener(null);
        }
    }

    @Override
    public Loader<List<Order>> onCreateLoader(int id, Bundle args)
    {
        // Matches the local primary key column "id", not the server orderId. The id value is bound
        // when the loader is created.
        return new OrdersLoader(this, new Select().from(Order.class).where("id = ?", orderId));
    }

    @Override
    public void onLoadFinished(Loader<List<Order>> loader, List<Order> data)
    {
        // No row with this id means there is nothing to show, so the dialog closes.
        if (!data.isEmpty())
        {
            order = data.get(0);

            if (order.status == Order.Status.CANCELED)
            {
                finish();
            }

            orderView.setOrder(order);

            requestDriverOrderDistance(order);
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Order>> loader)
    {

    }

    /**
     * Overridden so that every close path (both buttons, the load result and the countdown
     * reaching zero) notifies the countdown task. The task cancels itself only when the id matches
     * its own order.
     */
    @Override
    public void finish()
    {
        super.finish();

        app.getEventBus().post(new FinishEvent(orderId));
    }

    /**
     * Replaces any earlier request, detaching its listener so that only the newest response
     * updates the distance text.
     */
    private void requestDriverOrderDistance(final Order order)
    {
        Location driverLocation = app.getLocationManager().getLastLocation();

        if (roadToClientRequest != null)
        {
            roadToClientRequest.setOnResponseListener(null);
        }

        roadToClientRequest = new RoadToClientRequest(app, driverLocation, order);
        roadToClientRequest.setOnResponseListener(this);

        app.getRequestManager().execute(roadToClientRequest);
    }

    @Override
    public void onResponse(Road response)
    {
        if (response != null)
        {
            double distance = response.mLength;

            // A zero or negative length leaves the distance text unchanged.
            if (distance > 0)
            {
                pickupDistanceTextView.setText(Format.formatDouble(distance, getString(R.string.distance_unit)));
            }
        }
    }

    /**
     * Routing failures are ignored, and the distance text keeps its previous value.
     */
    @Override
    public void onException(Exception exception)
    {
    }

    /**
     * Delivered on the main thread while the activity is registered on the bus. For a counter of 5
     * the label becomes the reject string followed by "(5)". Locale.ENGLISH keeps the digits
     * ASCII. The isFinishing check stops a second finish(), and with it a second FinishEvent.
     */
    public void onEventMainThread(OrderHandler.OrderRejectTickEvent event)
    {
        if (event.getOrderId() == orderId)
        {
            rejectButton.setText(String.format(Locale.ENGLISH, "%s(%d)", getString(R.string.reject), event.getCounter()));

            if (event.getCounter() == 0 && !isFinishing())
            {
                finish();
            }
        }
    }

    /**
     * Counts down once per run. The first run plays a sound and shows a notification; each run
     * then posts the current counter and decrements it. With a timeout of 3, runs post 3, 2, 1 and
     * 0, and after the fourth run the counter is -1, so the order is deleted, rejected with the
     * timeout reason and the task cancelled. Because the constructor registers it on the event
     * bus, stop, connection and finish events can cancel it.
     */
    public static class AcceptOrderActivityRunner extends TimerTask
    {
        private static final String TAG = AcceptOrderActivityRunner.class.getSimpleName();

        private App app;
        private Order order;
        private int counter;
        private final int acceptTimeout;
        private final SoundManager soundManager;
        private final NotificationManager notificationManager;

        public AcceptOrderActivityRunner(App app, Order order)
        {
            this.app = app;
            this.order = order;
            notificationManager = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
            soundManager = app.getSoundManager();
            acceptTimeout = app.getPreferences().getApplyOrderTimeout();
            counter = acceptTimeout;

            app.getEventBus().register(this);
        }

        public int getCounter()
        {
            return counter;
        }

        /**
         * Any connection state change, not only a disconnect, ends the countdown.
         */
        public void onEvent(SocketEvents.ConnectionStateEvent event)
        {
            cancel();
        }

        /**
         * Synchronized with run() so a cancel never interleaves with a tick. Unregistering comes
         * first because run() reads the registration as its "still active" flag. The tag and id
         * match those used in showNotification.
         */
        @Override
        public synchronized boolean cancel()
        {
            app.getEventBus().unregister(this);

            notificationManager.cancel(TAG, order.getId().intValue());
            soundManager.stop();

            counter = 0;

            return super.cancel();
        }

        @Override
        public synchronized void run()
        {
            // A tick that the timer had already fired when cancel() ran must not go on to
            // auto-reject the order.
            if (!app.getEventBus().isRegistered(this))
            {
                return;
            }

            // True only on the first run, since counter starts equal to acceptTimeout.
            if (counter == acceptTimeout)
            {
                playSound();
                showNotification(order);
            }

            // Postfix decrement: the event carries the value before decrementing.
            app.getEventBus().post(new OrderHandler.OrderRejectTickEvent(order.getId(), counter--));

            // Reached right after the tick that posted 0.
            if (counter == -1)
            {
                order.delete();
                app.getClient().send(new CancelOrderPacket(order.orderId, CancelOrderPacket.REASON_TIMEOUT_REJECT));
                cancel();
            }
        }

        private void playSound()
        {
            soundManager.playPersonalOrderSound();
        }

        private void showNotification(Order order)
        {
            String title = order.address;

            Intent openIntent = new Intent(app, AcceptOrderActivity.class);
            openIntent.putExtra(EXTRA_ID, order.getId());
            // NEW_TASK is needed because the intent is started from the application context rather
            // than an activity. CLEAR_TASK replaces whatever task is already there.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Using the order id as the request code gives each order its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras. The long id is truncated to int here and
            // in the notification id.
            PendingIntent pendingOpenIntent = PendingIntent.getActivity(app, order.getId().intValue(), openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(app)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(app.getString(R.string.order))
                    .setTicker(title)
                    .setContentText(title)
                    .setSubText(app.getPreferences().getCompany().name)
                    .setWhen(order.date.getTime())
                    .setContentIntent(pendingOpenIntent)
                    .build();

            notificationManager.notify(TAG, order.getId().intValue(), notification);
        }

        public void onEvent(MainService.StopEvent event)
        {
            cancel();
        }

        /**
         * Posted by AcceptOrderActivity.finish() with the local order id, which is the same id
         * this task compares against.
         */
        public void onEvent(FinishEvent event)
        {
            if (event.getOrderId() == order.getId())
            {
                cancel();
            }
        }
    }

    /**
     * Carries the local database id of the order whose dialog closed.
     */
    public static class FinishEvent
    {
        private long orderId;

        public FinishEvent(long orderId)
        {
            this.orderId = orderId;
        }

        public long getOrderId()
        {
            return orderId;
        }
    }
}
