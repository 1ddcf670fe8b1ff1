/*
 * Displays the app-wide Taximeter's readings and lets the driver toggle its pause and waiting
 * modes. The fragment is registered as the taximeter's update listener only between onResume and
 * onPause, and it refreshes once on resume. Every callback, whatever changed, ends in updateView,
 * which rewrites all fields and both button states from the taximeter. The buttons only flip flags
 * on the taximeter and never touch the views themselves.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.taximeter.TaximeterUpdateListener;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.Format;

import java.util.Locale;

/**
 * Live taximeter of the current order: price, time, distance, speed, tariff and zone, with a
 * pause toggle and a waiting toggle.
 */
public class TaximeterFragment extends BaseFragment implements TaximeterUpdateListener {
    private TextView priceTextView;
    private TextView timeTextView;
    private TextView distanceTextView;
    private TextView speedTextView;
    private TextView tariffTextView;
    private TextView zoneTextView;
    private Button pauseButton;
    private Button idleButton;

    /**
     * Inverts the taximeter's own current state rather than a local flag, so repeated presses
     * cannot drift out of step with it.
     */
    private View.OnClickListener pauseButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            Taximeter taximeter = app.getTaximeter();
            taximeter.pause(!taximeter.isPause());
        }
    };

    /**
     * Same read-then-invert toggle, for the waiting state.
     */
    private View.OnClickListener idleButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            Taximeter taximeter = app.getTaximeter();
            taximeter.setIdle(!taximeter.isIdle());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned root
        // itself.
        View root = inflater.inflate(R.layout.fragment_taximeter, container, false);
        priceTextView = (TextView) root.findViewById(R.id.taximeter_textView_price);
        timeTextView = (TextView) root.findViewById(R.id.taximeter_textView_time);
        distanceTextView = (TextView) root.findViewById(R.id.taximeter_textView_distance);
        speedTextView = (TextView) root.findViewById(R.id.taximeter_textView_speed);
        tariffTextView = (TextView) root.findViewById(R.id.taximeter_textView_tariff);
        zoneTextView = (TextView) root.findViewById(R.id.taximeter_textView_zone);
        pauseButton = (Button) root.findViewById(R.id.taximeter_button_pause);
        pauseButton.setOnClickListener(pauseButtonClickListener);
        idleButton = (Button) root.findViewById(R.id.taximeter_button_idle);
        idleButton.setOnClickListener(idleButtonClickListener);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps callbacks from reaching the views
        // while the fragment is not resumed.
        app.getTaximeter().addTaximeterUpdateListener(this);
        // Pulls the current values at once so the screen is not blank or stale until the next
        // callback.
        updateView(app.getTaximeter());
    }

    @Override
    public void onPause() {
        super.onPause();
        app.getTaximeter().removeTaximeterUpdateListener(this);
    }

    private void updateView(Taximeter taximeter) {
        // The price comes from TaximeterHelper together with the current order, not from the
        // taximeter alone, and is formatted with the currency from preferences.
        priceTextView.setText(Format.formatDouble(
                TaximeterHelper.getPrice(app, taximeter, Order.getCurrentOrder()), app.getPreferences().getCurrency()));
        timeTextView.setText(formatTime(taximeter.getTime()));
        // Converted by DistanceUtils.mToKm before it is formatted with the distance unit string.
        distanceTextView.setText(Format.formatDouble(DistanceUtils.mToKm(taximeter.getDistance()), getString(R.string.distance_unit)));
        speedTextView.setText(getString(R.string.taximeter_speed_value, taximeter.getSpeed()));

        Tariff tariff = taximeter.getTariff();
        // A missing tariff shows an empty field; the zone line needs both the TariffZone and its
        // zone reference, and either one being null shows empty.
        tariffTextView.setText(tariff != null ? tariff.name : "");
        TariffZone zone = taximeter.getTariffZone();
        zoneTextView.setText(zone != null && zone.zone != null ? zone.zone.name : "");

        int status = taximeter.getStatus();
        // Only a running or paused taximeter can be paused, resumed or set waiting.
        pauseButton.setEnabled(status == Taximeter.Status.STARTED || status == Taximeter.Status.PAUSED);
        // The label names the action the next press takes: resume while paused, pause otherwise.
        pauseButton.setText(taximeter.isPause() ? R.string.taximeter_resume : R.string.taximeter_pause);
        // Waiting follows the same rule as pause, so it is enabled exactly when pause is; this
        // must run after pauseButton.setEnabled.
        idleButton.setEnabled(pauseButton.isEnabled());
        idleButton.setText(taximeter.isIdle() ? R.string.taximeter_idle_stop : R.string.taximeter_idle);
    }

    /**
     * Seconds as hours:minutes:seconds, e.g. 3725 gives "1:02:05".
     */
    public static String formatTime(int seconds) {
        // Hours are not wrapped at 24: 90000 gives 90000/3600 = 25, 90000/60 % 60 = 0 and 90000 %
        // 60 = 0, so "25:00:00". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Each listener callback ignores its argument and redraws everything from the shared
     * taximeter.
     */
    @Override
    public void onTariffChanged(Tariff tariff) {
        updateView(app.getTaximeter());
    }

    @Override
    public void onTariffZoneChanged(TariffZone tariffZone) {
        updateView(app.getTaximeter());
    }

    @Override
    public void onStatusChanged(int status) {
        updateView(app.getTaximeter());
    }

    @Override
    public void onTaximeterUpdate(Taximeter taximeter) {
        // The only callback that uses the taximeter it is handed.
        updateView(taximeter);
    }

    @Override
    public void onIdleChanged(boolean isIdle) {
        updateView(app.getTaximeter());
    }
}
