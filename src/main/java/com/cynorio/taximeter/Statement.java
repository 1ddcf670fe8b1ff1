/*
 * Holds the counters of one fare segment under one tariff and optional zone, in seconds and
 * metres, and turns them into prices per minute and kilometre, with the zone's rates taking
 * precedence over the tariff's. The minimum price's included minutes and kilometres are shared
 * across a trip: previousTime and previousDistance hold what earlier segments used, and
 * getPaidTime and isPaidDistance bill only beyond what remains. Elapsed time grows on every
 * addTime call, while distance and paid amounts are mostly accrued by the calculation strategies.
 */
package com.cynorio.taximeter;

import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.TimeUtils;

public class Statement {
    Tariff tariff;
    TariffZone tariffZone;
    int overIdleSpeedCounter;
    double time; //секунды
    double paidDistance; //метры
    double paidTime; //секунды
    double idleTime; //секунды
    double distance; //метры
    long startTime; //миллисекунды
    long endTime; //миллисекунды
    /**
     * previousTime and previousDistance are the trip's totals before this statement began, set by
     * Taximeter.addStatement, and they shrink the minimum-price allowance.
     */
    double previousTime; //секунды
    double previousDistance; //метры

    public double getPreviousTime() {
        return previousTime;
    }

    public void setPreviousTime(double previousTime) {
        this.previousTime = previousTime;
    }

    public double getPreviousDistance() {
        return previousDistance;
    }

    public void setPreviousDistance(double previousDistance) {
        this.previousDistance = previousDistance;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void end() {
        endTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public double getDistance() {
        return distance; //Метры
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Truncates to whole seconds, so 59.9 reads as 59.
     */
    public int getTime() {
        return (int) time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    /**
     * A zone's per-minute rate wins even when it is zero; with neither zone nor tariff the rate is
     * 0.
     */
    public float getMinutePrice() {
        float minutePrice = 0f;
        if (isTariffZone()) {
            minutePrice = getTariffZone().pricePerMinute;
        } else if (isTariff()) {
            minutePrice = tariff.pricePerMinute;
        }
        return minutePrice;
    }

    /**
     * Bills only the seconds beyond the remaining included time, truncated: with 180 seconds of
     * allowance left, a raw paid time of 200.7 gives 20, and anything under 180 gives 0.
     */
    public int getPaidTime() {
        return (int) Math.max(paidTime - getTimeInMinPrice(), 0);
    }

    public void setPaidTime(double paidTime) {
        this.paidTime = paidTime;
    }

    /**
     * The paid time before the minimum-price allowance is taken, as setPaidTime expects it.
     */
    public double getRawPaidTime() {
        return paidTime;
    }

    public double getDistancePrice() {
        return  getKilometerPrice() * DistanceUtils.mToKm(getPaidDistance());
    }

    public double getTimePrice() {
        return  getMinutePrice() * TimeUtils.secondsToMinutes(getPaidTime());
    }

    /**
     * Reads 0 whenever the active kilometre rate is 0, though the stored value is kept.
     */
    public double getPaidDistance() {
        return isDistanceType() ? paidDistance : 0;
    }

    public Tariff getTariff() {
        return tariff;
    }

    /**
     * Covers this segment only; start and end charges and the minimum price are not part of it.
     */
    public double getSum() {
        return getDistancePrice() + getTimePrice() + getZoneCharge();
    }

    public double getZoneCharge() {
        return tariffZone != null ? tariffZone.charge : 0;
    }

    boolean isOverIdleSpeed(double speed) {
        return isTariff() && speed > tariff.idleSpeed;
    }

    boolean isTariff() {
        return tariff != null;
    }

    public void setTariff(Tariff tariff) {
        this.tariff = tariff;
    }

    /**
     * Ratio of speed to idle speed, so 15 against an idle speed of 10 gives 1.5; below 5, or
     * without a tariff, it is 0.
     */
    double getPercentOfIdleSpeed(double speed) {
        return !(speed < 5) && isTariff() ? speed / tariff.idleSpeed : 0;
    }

    /**
     * Paid time grows here only on tariffs with no kilometre rate, leaving distance tariffs to the
     * strategies.
     */
    public void addTime(double addingTime) {
        this.time += addingTime;
        if (isTariff() && !isDistanceType()) {
            paidTime += addingTime;
        }
    }

    public boolean isDistanceType() {
        return getKilometerPrice() > 0;
    }

    public float getKilometerPrice() {
        float kilometerPrice = 0f;
        if (isTariffZone()) {
            kilometerPrice = getTariffZone().pricePerKm;
        } else if (isTariff()) {
            kilometerPrice = tariff.pricePerKm;
        }
        return kilometerPrice;
    }

    public boolean isTariffZone() {
        return getTariffZone() != null;
    }

    public TariffZone getTariffZone() {
        return tariffZone;
    }

    public void setTariffZone(TariffZone tariffZone) {
        this.tariffZone = tariffZone;
    }

    /**
     * Parsed as (OR-mode and paid time past the remaining included time) or distance past the
     * remaining included distance; it needs a non-null tariff, which callers check first.
     */
    public boolean isPaidDistance() {
        return tariff.isMinPriceOperationOr() && paidTime > getTimeInMinPrice() || distance > getDistanceInMinPrice();
    }

    /**
     * Included minutes in seconds, less what earlier statements used, floored at 0 and truncated
     * to int; getDistanceInMinPrice does the same in metres.
     */
    int getTimeInMinPrice() {
        int time = 0;
        if (isTariff()) {
            time = (int) (TimeUtils.minutesToSeconds(tariff.minPriceIncludesMinutes) - previousTime);
            if (time <= 0) {
                time = 0;
            }
        }
        return time;
    }

    double getDistanceInMinPrice() {
        double distance = 0;
        if (isTariff()) {
            distance = DistanceUtils.kmToM(tariff.minPriceIncludesKms) - previousDistance;
            if (!(distance > 0)) {
                distance = 0;
            }
        }
        return distance;
    }

    public void setPaidDistance(double paidDistance) {
        this.paidDistance = paidDistance;
    }

    /**
     * True when, in OR-mode, this step carries distance strictly past the remaining included
     * distance while paid time is still inside its allowance: with 1000 m remaining, 950 m plus 60
     * m qualifies.
     */
    public boolean isResetTimeInMinPrice(double addingDistance) {
        return tariff.isMinPriceOperationOr()
                && distance < getDistanceInMinPrice()
                && distance + addingDistance > getDistanceInMinPrice()
                && paidTime < getTimeInMinPrice();
    }

    /**
     * An open statement reports the current clock as its end.
     */
    public long getEndTime() {
        return endTime > 0 ? endTime : System.currentTimeMillis();
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
