/*
 * Meters a taxi trip as a list of fare segments. Location updates from LocationManager and a 500
 * ms Timer supply time and distance, which the active tariff's TaximeterCalcStrategy books into
 * the current statement; fare totals are sums over all statements. Changing tariff or zone either
 * retags the current statement or, once enough distance is covered, opens a new one, after which
 * mergeStatements may fold the last two together. Listener callbacks run on the UI thread, and
 * state is saved to app preferences from the timer and on pause, then reloaded by restore.
 */
package com.cynorio.taximeter;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.activeandroid.Model;
import com.cynorio.App;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.http.request.RoadRequest;
import com.cynorio.location.GPSLocation;
import com.cynorio.location.LocationManager;
import com.cynorio.location.LocationUtils;
import com.cynorio.taximeter.state.TaximeterState;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadNode;

public class Taximeter implements LocationManager.LocationChangeListener {
    private static final String TAG = Taximeter.class.getSimpleName();
    /**
     * Readings reporting worse accuracy are ignored outright, without moving the anchor.
     */
    private static final float MIN_ACCURACY = 30; // Минимальная точность в метрах
    private static final float MAX_DISTANCE = 300; // Максимальное расстояние между двумя точками в метрах
    /**
     * Smaller moves keep the old anchor position, so jitter is not billed but slow drift is
     * counted once it reaches 10 m from the anchor.
     */
    private static final float MIN_DISTANCE = 10; // Минимальное расстояние между двумя точками в метрах
    /**
     * 150 km/h is about 41.7 m/s; readings implying more are discarded.
     */
    private static final float MAX_SPEED = 150 * 1000 / 3600f; // м/с
    private static final int MIN_STATEMENT_DISTANCE = 200; // метры

    private transient List<TaximeterUpdateListener> taximeterUpdateListeners = new ArrayList<>();
    private transient LocationManager locationManager;
    private transient boolean updatesRequested;
    private transient Timer timer;
    /**
     * The statement being accrued into; addStatement and mergeStatements keep it as the last
     * element of statements.
     */
    private transient Statement statement;
    private transient LocationBuffer locationBuffer = new LocationBuffer();
    // The timer thread reads the list while the UI thread adds, merges or clears statements.
    private List<Statement> statements = new CopyOnWriteArrayList<>();
    /**
     * 0 means no tick yet, which getLastUpdateTime turns into a zero interval.
     */
    private long lastUpdateTime;
    /**
     * The GPS anchor; while it is null the timer feeds clock time to the strategy.
     */
    private Location lastLocation;

    private TariffZone tariffZone;
    private Tariff tariff;
    private boolean idle;
    private int status = Status.NONE;
    /**
     * Filled in the constructor; a tariff whose algorithm is not one of the three keys would make
     * get return null.
     */
    private Map<Tariff.Algorithm, TaximeterCalcStrategy> calcStrategies = new HashMap<>();
    private App app;

    public Taximeter(App app, LocationManager locationManager) {
        calcStrategies.put(Tariff.Algorithm.TIME_AND_DISTANCE, new TimeAndDistanceCalcStrategy());
        calcStrategies.put(Tariff.Algorithm.TIME_OR_DISTANCE, new TimeOrDistanceCalcStrategy());
        calcStrategies.put(Tariff.Algorithm.DISTANCE_OR_MANUAL_TIME, new DistanceOrManualTimeCalcStrategy());
        this.app = app;
        this.locationManager = locationManager;
    }

    /**
     * The saved state is read and applied to this object on a background thread; only the queuing
     * happens under the lock. Afterwards any saved status other than none or stopped resumes
     * location updates and the timer on the main thread.
     */
    public synchronized void restore() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                TaximeterState taximeterState = app.getPreferences().getTaximeterState();
                if (taximeterState != null) {
                    taximeterState.initTaximeter(Taximeter.this);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (Taximeter.this.getStatus() != Taximeter.Status.NONE && Taximeter.this.getStatus() != Taximeter.Status.STOPPED) {
                    startUpdates();
                    startTimer();
                }
            }
        }.execute();
    }

    public int getStatus() {
        return status;
    }

    /**
     * Clears the anchor on every call but registers the listener only once.
     */
    public void startUpdates() {
        lastLocation = null;
        if (!updatesRequested) {
            updatesRequested = true;
            locationManager.addLocationChangeListener(this);
        }
    }

    /**
     * Each tick notifies listeners, adds the wall-clock seconds since the previous tick, then
     * stamps the time; reading before stamping matters, or every interval would be about 0. Saves
     * happen when the trip's whole seconds are a multiple of 5, which with two ticks a second can
     * be twice in one second, and also at 0 at the very start.
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTaximeterUpdate();
                addTime(getSecondsFromLastUpdate());
                setLastUpdateTime();
                if (getTime() % 5 == 0) {
                    saveTaximeterState();
                }
            }
        }, 0, 500);
    }

    private void onTaximeterUpdate() {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TaximeterUpdateListener listener : taximeterUpdateListeners) {
                    listener.onTaximeterUpdate(Taximeter.this);
                }
            }
        });

    }

    /**
     * Elapsed time always accrues unless paused; the strategy receives clock time, at speed 0,
     * only when there is no anchor, since with an anchor onLocationChanged supplies time from
     * reading intervals.
     */
    private void addTime(double addingTime) {
        if (!isPause() && isStatement()) {
            statement.addTime(addingTime);
            if (lastLocation == null && isTariff(tariff)) {
                calcStrategies.get(tariff.algorithm).addTime(this, statement, addingTime, 0);
            }
        }
    }

    public double getSecondsFromLastUpdate() {
        return TimeUtils.millisecondsToSeconds(System.currentTimeMillis() - getLastUpdateTime());
    }

    public void setLastUpdateTime() {
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Sums each statement's whole seconds, so fractions are dropped per statement: 10.6 s and 5.7
     * s give 15.
     */
    public int getTime() {
        int time = 0;
        for (Statement statement : statements) {
            time += statement.getTime();
        }
        return time;
    }

    private void saveTaximeterState() {
        app.getPreferences().saveTaximeterState(new TaximeterState(this));
    }

    public boolean isPause() {
        return getStatus() == Status.PAUSED;
    }

    private boolean isStatement() {
        return statement != null;
    }

    public static boolean isTariff(Tariff tariff) {
        return tariff != null;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime == 0 ? System.currentTimeMillis() : lastUpdateTime;
    }

    /**
     * Listeners are notified on every call, even when the status is unchanged.
     */
    public void setStatus(final int status) {
        this.status = status;
        onTaximeterStatusChanged(status);
    }

    public boolean isIdle() {
        return idle;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
        onTaximeterIdleChanged(idle);
    }

    public TariffZone getTariffZone() {
        return tariffZone;
    }

    /**
     * The field is stored first because addStatement copies it. With a tariff and statement and a
     * zone differing from the statement's, a statement under 200 m is retagged, otherwise a new
     * one opens; then the last two may merge and listeners hear of the new zone, or of the tariff
     * when the zone was cleared.
     */
    public void setTariffZone(TariffZone tariffZone) {
        this.tariffZone = tariffZone;

        if (isTariff(tariff) && isStatement() && isTariffZoneChanged()) {
            if (isChangeStatementTariffZone()) {
                statement.setTariffZone(getTariffZone());
            } else {
                addStatement();
            }

            mergeStatements();

            if (this.tariffZone != null) {
                onTariffZoneChanged(this.tariffZone);
            } else {
                onTariffChanged(tariff);
            }
        }


    }

    private void onTariffChanged(final Tariff tariff) {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TaximeterUpdateListener listener : taximeterUpdateListeners) {
                    listener.onTariffChanged(tariff);
                }
            }
        });
    }

    private void onTariffZoneChanged(final TariffZone tariffZone) {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TaximeterUpdateListener listener : taximeterUpdateListeners) {
                    listener.onTariffZoneChanged(tariffZone);
                }
            }
        });
    }

    /**
     * Sets both fields without retagging, opening statements or notifying listeners; only the
     * merge runs.
     */
    public void setTariffAndZone(Tariff tariff, TariffZone tariffZone) {
        this.tariff = tariff;
        this.tariffZone = tariffZone;
        mergeStatements();
    }

    /**
     * Compares the current statement with the element before the last, so it relies on the current
     * one being last; on a merge the earlier statement absorbs the totals and becomes current.
     * Because the zones must differ by reference, two statements without zones are never merged.
     */
    private void mergeStatements() {
        int statementsSize = statements.size();
        if (isStatement() && statementsSize != 1) {
            Statement previousStatement = statements.get(statementsSize - 2);
            // Merges only when both tariffs are equal or either is null, and the zones differ by
            // reference but are equal or either is null. Sums go through getters that truncate
            // time and may zero paid distance; paid time is summed raw, since getPaidTime has
            // already taken the minimum-price allowance.
            if ((!isTariff(previousStatement.getTariff()) || previousStatement.getTariff().equals(statement.getTariff())) &&
                    (!isTariff(statement.getTariff()) || statement.getTariff().equals(previousStatement.getTariff())) &&
                    (previousStatement.getTariffZone() != statement.getTariffZone() && (previousStatement.getTariffZone() == null || previousStatement.getTariffZone().equals(statement.getTariffZone())) &&
                            (statement.getTariffZone() == null || statement.getTariffZone().equals(previousStatement.getTariffZone()))
                    )) {
                previousStatement.setDistance(previousStatement.getDistance() + statement.getDistance());
                previousStatement.setTime(previousStatement.getTime() + statement.getTime());
                previousStatement.setPaidDistance(previousStatement.getPaidDistance() + statement.getPaidDistance());
                previousStatement.setPaidTime(previousStatement.getRawPaidTime() + statement.getRawPaidTime());
                // Statement does not override equals, so this removes by identity.
                statements.remove(statement);
                statement = previousStatement;
            }
        }
    }

    private void setEndTime() {
        if (isStatement()) {
            statement.end();
        }
    }

    private void setStartTime() {
        if (isStatement()) {
            statement.start();
        }
    }

    public float getZonesCharge() {
        float sum = 0f;
        for (Statement statement : statements) {
            sum += statement.getZoneCharge();
        }
        return sum;
    }

    public List<Statement> getStatements() {
        return statements;
    }

    public void addTaximeterUpdateListener(TaximeterUpdateListener listener) {
        taximeterUpdateListeners.add(listener);
    }

    public void removeTaximeterUpdateListener(TaximeterUpdateListener listener) {
        taximeterUpdateListeners.remove(listener);
    }

    /**
     * stopAndReset leaves one empty statement, and setTariff then retags it, since the trip
     * distance is 0, before updates, the timer and the clock start.
     */
    public synchronized void start(Tariff tariff) {
        stopAndReset();
        setTariff(tariff);
        if (isStatement()) {
            startUpdates();
            startTimer();
            setStatus(Status.STARTED);
            setStartTime();
            onTaximeterUpdate();
        }
    }

    /**
     * Stamps the current statement's end time; the saved state is left as it is, unlike reset,
     * which clears it.
     */
    public synchronized void stop() {
        stopUpdates();
        stopTimer();
        setEndTime();
        setStatus(Status.STOPPED);
        onTaximeterUpdate();
    }

    public void stopAndReset() {
        stop();
        reset();
    }

    /**
     * Resuming clears the anchor, so the next reading starts a fresh measurement instead of
     * spanning the pause; both directions save state.
     */
    public synchronized void pause(boolean state) {
        if (state) {
            setStatus(Status.PAUSED);
        } else {
            lastLocation = null;
            setStatus(Status.STARTED);
        }
        onTaximeterUpdate();
        saveTaximeterState();
    }

    private void onTaximeterStatusChanged(final int status) {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TaximeterUpdateListener listener : taximeterUpdateListeners) {
                    listener.onStatusChanged(status);
                }
            }
        });
    }

    private void onTaximeterIdleChanged(final boolean idle) {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TaximeterUpdateListener listener : taximeterUpdateListeners) {
                    listener.onIdleChanged(idle);
                }
            }
        });
    }

    /**
     * resetStatements runs after the tariff and zone are nulled, so the fresh statement carries
     * neither; the persisted trip is cleared last.
     */
    public synchronized void reset() {
        setStatus(Status.NONE);
        locationBuffer.clear();
        lastLocation = null;
        lastUpdateTime = 0;
        setIdle(false);
        setTariffZone(null);
        setTariff(null);
        resetStatements();
        app.getPreferences().saveTaximeterState(null);
    }

    /**
     * Totals are recomputed after clearing, so the new statement's previous time and distance are
     * 0 and the full minimum-price allowance is available again.
     */
    public void resetStatements() {
        statements.clear();
        addStatement();
        onTaximeterUpdate();
    }

    @Override
    public void onLocationChanged(Location location) {
        GPSLocation currentLocation = new GPSLocation(location);
        if (isAccurate(currentLocation)) {
            final float addingDistance = LocationUtils.getDistance(currentLocation, lastLocation);
            final float addingTime = LocationUtils.getTime(currentLocation, lastLocation);
            final float speed = LocationUtils.getSpeed(currentLocation, lastLocation);
            Log.d(TAG, String.format("%s distance: %f time: %f speed: %f", currentLocation.toString(), addingDistance, addingTime, speed * 3.6f));
            // Rejected readings leave the anchor in place, so the next one is measured from the
            // same point.
            if (speed > MAX_SPEED) return;
            // Long jumps are priced along a road route; the anchor moves at once while the route
            // arrives asynchronously.
            if (addingDistance > MAX_DISTANCE) {
                buildRoute(currentLocation, speed * 3.6f, addingDistance, addingTime);
                lastLocation = currentLocation;
            } else {
                // Falls back to the speed between the two readings.
                if (!currentLocation.hasSpeed()) {
                    currentLocation.setSpeed(speed);
                }
                // Fixes give m/s; the strategies and onDistanceChanged take km/h.
                float point_speed = currentLocation.getSpeed() * 3.6f;
                addTime(addingTime, point_speed);
                if (lastLocation == null || addingDistance >= MIN_DISTANCE) {
                    lastLocation = currentLocation;
                    onDistanceChanged(addingDistance, point_speed);
                }
                // The anchor keeps its position but takes this reading's time, so the next
                // interval's time is not counted twice while its distance is still measured from
                // the anchor.
                if (lastLocation != null) {
                    lastLocation.setTime(currentLocation.getTime());
                }
                // getSpeed reads from this buffer.
                locationBuffer.add(currentLocation);
            }
        }
    }

    /**
     * Does nothing without an anchor. On an error or a null road only the straight-line distance
     * is credited, with no time. A route taking over 1.5 times the measured interval, of zero
     * duration or with no nodes falls back to the measured time and distance. Otherwise each node
     * is booked separately: 0.4 km in 30 s adds 400 m at 0.4 × 3600 / 30 = 48 km/h.
     */
    private void buildRoute(final GPSLocation currentLocation, final float speed, final float distance, final float time) {
        if (lastLocation != null) {
            new RoadRequest(app, lastLocation, currentLocation) {
                @Override
                public void onException(Exception e) {
                    super.onException(e);
                    onDistanceChanged(distance, speed);
                }

                @Override
                public void onResponse(Road road) {
                    super.onResponse(road);
                    if (road == null) {
                        onDistanceChanged(distance, speed);
                    } else if (road.mDuration > 1.5 * time || road.mDuration == 0 || road.mNodes.isEmpty()) {
                        addTime(time, speed);
                        onDistanceChanged(distance, speed);
                    } else {
                        for (RoadNode roadNode : road.mNodes) {
                            double addingTime = roadNode.mDuration;
                            float addingDistance = (float) (roadNode.mLength * 1000);
                            float speed = (float) (roadNode.mLength * 3600 / addingTime);
                            addTime(addingTime, speed);

                            onDistanceChanged(addingDistance, speed);
                            Log.d(Taximeter.TAG, String.format("Route distance: %f time: %f speed: %f", addingDistance, addingTime, speed));
                        }
                    }
                }
            }.execute();
        }
    }

    public boolean isAccurate(Location location) {
        return location.getAccuracy() <= MIN_ACCURACY;
    }

    /**
     * Closes the current statement's clock, and the new one inherits the current tariff and zone;
     * trip totals are read before it joins the list, so they cover only earlier statements and
     * carry the minimum-price allowance on.
     */
    public synchronized void addStatement() {
        setEndTime();
        statement = new Statement();
        statement.setTariff(getTariff());
        statement.setTariffZone(getTariffZone());
        statement.setPreviousDistance(getDistance());
        statement.setPreviousTime(getTime());
        statements.add(statement);
        setStartTime();
    }

    /**
     * Moving faster than 20 km/h ends a pause on its own, which also saves state, and the same
     * step is then billed.
     */
    private void onDistanceChanged(float addingDistance, float speed) {
        if (isPause() && isTariff(tariff) && speed > 20) {
            pause(false);
        }
        if (!isPause() && isStatement() && isTariff(tariff)) {
            calcStrategies.get(tariff.algorithm).addDistance(this, statement, addingDistance, speed);
        }

    }

    /**
     * Looks at the current statement's distance, whereas setTariff looks at the whole trip's.
     */
    private boolean isChangeStatementTariffZone() {
        return statement.getDistance() < MIN_STATEMENT_DISTANCE;
    }

    /**
     * Zones are compared with equals; null on both sides counts as unchanged.
     */
    private boolean isTariffZoneChanged() {
        return (getTariffZone() != null && !getTariffZone().equals(statement.getTariffZone()))
                || (getTariffZone() == null && statement.getTariffZone() != null);
    }

    /**
     * Intervals longer than the trip's whole seconds are dropped, so a 120 s gap is ignored when
     * the trip has run 30 s, and at 0 s every positive interval is ignored.
     */
    private synchronized void addTime(double addingTime, double speed) {
        if (addingTime > getTime()) return;
        if (!isPause() && isStatement() && isTariff(tariff)) {
            calcStrategies.get(tariff.algorithm).addTime(this, statement, addingTime, speed);
        }
    }

    public double getDistance() {
        double distance = 0;
        for (Statement statement : statements) {
            distance += statement.getDistance();
        }
        return distance;
    }

    public double getMinPrice() {
        double minPrice = 0f;
        if (isTariff(getTariff())) {
            minPrice = getTariff().minPrice;
        }
        return minPrice;
    }

    public Tariff getTariff() {
        return tariff;
    }

    /**
     * Clearing the zone first may itself retag or open a statement. A new statement follows when
     * the trip has gone over 200 m or none exists; otherwise the current one takes the tariff.
     */
    public void setTariff(Tariff tariff) {
        this.tariff = tariff;
        setTariffZone(null);
        if (getDistance() > MIN_STATEMENT_DISTANCE || !isStatement()) {
            addStatement();
        } else {
            statement.setTariff(this.tariff);
        }
        mergeStatements();
        // Tells ActiveAndroid observers of Tariff that it changed.
        Model.notifyChanged(Tariff.class);
    }

    /**
     * Sum of segment prices only; start and end charges and the minimum price come from separate
     * getters.
     */
    public double getStatementsPrice() {
        double sum = 0d;
        for (Statement statement : statements) {
            sum += statement.getSum();
        }
        return sum;
    }

    /**
     * The start charge comes from the first statement's zone, and getEndCharge takes the last
     * one's.
     */
    public float getStartCharge() {
        float startCharge = 0f;
        if (statements.size() > 0) {
            TariffZone zone = statements.get(0).getTariffZone();
            if (zone != null) {
                startCharge = zone.startCharge;
            }
        }
        return startCharge;
    }

    public float getEndCharge() {
        float endCharge = 0f;
        if (statements.size() > 0) {
            TariffZone zone = statements.get(statements.size() - 1).getTariffZone();
            if (zone != null) {
                endCharge = zone.endCharge;
            }
        }
        return endCharge;
    }

    public int getPaidTime() {
        int time = 0;
        for (Statement statement : statements) {
            time += statement.getPaidTime();
        }
        return time;
    }

    public double getPaidDistance() {
        double distance = 0;
        for (Statement statement : statements) {
            distance += statement.getPaidDistance();
        }
        return distance;
    }

    /**
     * Clears the anchor on every call but unregisters only when registered.
     */
    public void stopUpdates() {
        lastLocation = null;
        if (updatesRequested) {
            locationManager.removeLocationChangeListener(this);
            updatesRequested = false;
        }
    }

    /**
     * Cancels the timer but keeps the reference; startTimer makes a new Timer each time.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    public int getSpeed() {
        return locationBuffer.speed();
    }

    public interface Status {
        int NONE = 0;
        int STARTED = 1;
        int STOPPED = 2;
        int PAUSED = 3;
    }

    /**
     * Does not add the statement to the list; mergeStatements expects the current statement to be
     * the last element.
     */
    public synchronized void setCurrentStatement(Statement statement) {
        this.statement = statement;
    }

    public double getTimePrice() {
        double timePrice = 0d;
        for (Statement statement : statements) {
            timePrice += statement.getTimePrice();
        }
        return timePrice;
    }

    public double getDistancePrice() {
        double distancePrice = 0d;
        for (Statement statement : statements) {
            distancePrice += statement.getDistancePrice();
        }
        return distancePrice;
    }

    public long getStartTime() {
        return statements.size() > 0 ? statements.get(0).getStartTime() : 0;
    }

    /**
     * An open last statement reports the current clock.
     */
    public long getEndTime() {
        return statements.size() > 0 ? statements.get(statements.size() - 1).getEndTime() : 0;
    }
}
