/*
 * Shows one stored order, found by the local row id in its intent, in a dialog-styled activity
 * where the user accepts it or opens a cancel dialog. A loader delivers the row, and no row or a
 * canceled one closes the screen. Accepting sends a performing-state packet through the app
 * client. Each finish posts a FinishEvent on the app event bus. The nested runner plays a sound,
 * opens this activity and posts a notification for one order, then waits for that event to stop
 * the sound and drop the notification; service stop and connection state events stop it too.
 */
package com.cynorio.ui.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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
import com.cynorio.notification.SoundManager;
import com.cynorio.order.OrderHelper;
import com.cynorio.order.OrderManager;
import com.cynorio.service.MainService;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.packet.OrderStatePacket;
import com.cynorio.ui.fragment.dialog.CancelOrderDialogFragment;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.ui.view.OrderView;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

import java.util.List;

public class OrderReminderActivity extends BaseDialogActivity implements LoaderManager.LoaderCallbacks<List<Order>>
{

    /**
     * Intent extra key for the order's local row id, the value of order.getId(), not the
     * server-side orderId; a missing extra reads as 0.
     */
    public static final String EXTRA_ID = "id_extra";

    private static final int LOADER_ORDER = 2031;

    private OrderView orderView;
    private TextView acceptButton, rejectButton;
    /**
     * Stays null until the first load delivers a row, which is why both button handlers check it.
     */
    private Order order;
    /**
     * Local row id from the intent, used for the query and carried in FinishEvent so the runner
     * can match it against its own order.
     */
    private long orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the framework throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_reminder);
        orderView = (OrderView) findViewById(R.id.orderView);
        acceptButton = (TextView) findViewById(R.id.order_button_accept);
        acceptButton.setOnClickListener(acceptButtonClickListener);
        rejectButton = (TextView) findViewById(R.id.order_button_reject);
        rejectButton.setOnClickListener(rejectButtonClickListener);
        orderId = getIntent().getLongExtra(EXTRA_ID, 0);
        // With an existing loader of this id, as after a configuration change, initLoader reuses
        // it and delivers its last result again.
        getSupportLoaderManager().initLoader(LOADER_ORDER, null, this);
    }

    @Override
    public Loader<List<Order>> onCreateLoader(int id, Bundle args)
    {
        return new OrdersLoader(this, new Select().from(Order.class).where("id = ?", orderId));
    }

    @Override
    public void onLoadFinished(Loader<List<Order>> loader, List<Order> data)
    {
        // An empty result means no row has this id, so the activity closes instead of showing a
        // blank order.
        if (!data.isEmpty())
        {
            order = data.get(0);
            // finish only schedules the close, so the view below is still filled for a canceled
            // order.
            if (order.status == Order.Status.CANCELED)
            {
                finish();
            }
            orderView.setOrder(order);
            // The reject button shows only when OrderHelper.canCancelOrder allows it; otherwise it
            // takes no space.
            rejectButton.setVisibility(OrderHelper.canCancelOrder(order) ? View.VISIBLE : View.GONE);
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
     * Accepting sends the order's server-side orderId with STATE_PERFORMING through the app
     * client, then closes the dialog whether or not an order was loaded.
     */
    private ViewOnClickListener acceptButtonClickListener = new ViewOnClickListener()
    {
        @Override
        public void onViewClick(View v)
        {
            if (order != null)
            {
                app.getClient().send(new OrderStatePacket(order.orderId, OrderManager.STATE_PERFORMING));
            }
            else
            {
                Utils.makeToast(app, app.getString(R.string.order_not_found));
            }
            finish();
        }
    };

    /**
     * Rejecting opens a cancel dialog that back presses and outside taps cannot dismiss; this
     * activity stays open behind it.
     */
    private ViewOnClickListener rejectButtonClickListener = new ViewOnClickListener()
    {
        @Override
        public void onViewClick(View v)
        {
            // The packet takes the server-side orderId, not the local row id held in orderId.
            if (order != null)
            {
                CancelOrderDialogFragment.show(getSupportFragmentManager(), order.orderId).setCancelable(false);
            }
        }
    };

    /**
     * Each call to finish, from the buttons or from onLoadFinished, posts a FinishEvent with the
     * local orderId after super.finish, so the runner for that order stops its sound and
     * notification.
     */
    @Override
    public void finish()
    {
        super.finish();
        app.getEventBus().post(new FinishEvent(orderId));
    }

    /**
     * Event-bus message carrying the local row id of the order whose reminder closed.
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

    /**
     * Each runner serves one order and registers on the event bus as soon as it is built, staying
     * registered until stop runs.
     */
    public static class OrderRemindActivityRunner implements Runnable
    {
        private final NotificationManager notificationManager;
        private final SoundManager soundManager;
        private App app;
        private Order order;

        /**
         * Notification tag; paired with the order's id it names one reminder notification, so
         * notify and cancel must use the same pair.
         */
        private static final String TAG = OrderRemindActivityRunner.class.getSimpleName();

        public OrderRemindActivityRunner(App app, Order order)
        {
            this.app = app;
            this.order = order;
            notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            soundManager = app.getSoundManager();
            app.getEventBus().register(this);
        }

        /**
         * Plays the sound first, then opens the dialog and posts a notification that reopens it.
         */
        @Override
        public void run()
        {
            soundManager.playPersonalOrderSound();
            startActivity();
            showNotification(order);
        }

        public void startActivity()
        {
            Intent intent = new Intent(app, OrderReminderActivity.class);
            intent.putExtra(OrderReminderActivity.EXTRA_ID, order.getId());
            // Starting an activity from the application context rather than from an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
        }

        private void showNotification(Order order)
        {
            String title = order.address;
            Intent openIntent = new Intent(app, OrderReminderActivity.class);
            openIntent.putExtra(OrderReminderActivity.EXTRA_ID, order.getId());
            // NEW_TASK together with CLEAR_TASK clears the task the activity would join before
            // starting it.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The order id is the request code, so reminders for different orders keep their own
            // PendingIntent and extras.
            PendingIntent pendingOpenIntent = PendingIntent.getActivity(app, order.getId().intValue(), openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(app)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(app.getString(R.string.reminder))
                    .setTicker(title)
                    .setContentText(title)
                    .setSubText(app.getPreferences().getCompany().name)
                    .setWhen(order.date.getTime())
                    .setContentIntent(pendingOpenIntent)
                    .build();
            notificationManager.notify(TAG, order.getId().intValue(), notification);
        }

        public void onEvent(OrderReminderActivity.FinishEvent event)
        {
            // event.getOrderId() is a long and order.getId() a Long, so the comparison unboxes and
            // compares values; for example 42 against a Long of 42 matches.
            if (event.getOrderId() == order.getId())
            {
                stop();
            }
        }

        /**
         * Undoes what the constructor and run set up: leaves the bus, removes this order's
         * notification by tag and id, and stops the sound.
         */
        private void stop()
        {
            app.getEventBus().unregister(this);
            notificationManager.cancel(TAG, order.getId().intValue());
            soundManager.stop();
        }

        public void onEvent(MainService.StopEvent event)
        {
            stop();
        }

        /**
         * Any connection state change ends the reminder, whatever the new state is.
         */
        public void onEvent(SocketEvents.ConnectionStateEvent event)
        {
            stop();
        }
    }

}
