package com.cynorio.taximeter;

/**
 * Time is billed while the car idles below the tariff's idle speed for longer than its idle delay,
 * distance otherwise. Idle seconds spent crawling are split between the two by the ratio of the
 * speed to the idle speed, so a second is never billed twice.
 */
public class TimeOrDistanceCalcStrategy implements TaximeterCalcStrategy {
    /**
     * Consecutive readings over the idle speed that end an idle, so one noisy fix does not.
     */
    static final int OVER_IDLE_SPEED_COUNT = 3;

    @Override
    public void addTime(Taximeter taximeter, Statement statement, double seconds, double speed) {
        // Nothing is counted or billed unless the statement runs a tariff.
        if (!statement.isTariff()) {
            return;
        }
        if (statement.isOverIdleSpeed(speed)) {
            // An idle ends only after OVER_IDLE_SPEED_COUNT fast readings in a row; any slow
            // reading resets the count below.
            statement.overIdleSpeedCounter++;
            if (statement.overIdleSpeedCounter >= OVER_IDLE_SPEED_COUNT) {
                // The counter keeps growing past the threshold, and idleTime stays 0 for as long
                // as the car keeps moving fast.
                statement.idleTime = 0;
            }
            return;
        }
        statement.overIdleSpeedCounter = 0;
        statement.idleTime += seconds;
        // Time-only tariffs are billed every second by Statement.addTime already.
        if (statement.isDistanceType() && isIdle(statement)) {
            // Only the part of this interval past the delay is billed.
            double idleSeconds = Math.min(seconds, statement.idleTime - statement.tariff.idleDelay);
            // Example: idle delay 60 s and idleTime 62 s after a 5 s interval gives min(5, 2) = 2
            // idle seconds; at 40% of the idle speed, 2 × 0.6 = 1.2 s are paid.
            statement.paidTime += idleSeconds * (1 - statement.getPercentOfIdleSpeed(speed));
        }
    }

    @Override
    public void addDistance(Taximeter taximeter, Statement statement, double meters, double speed) {
        if (!statement.isTariff()) {
            return;
        }
        statement.distance += meters;
        if (statement.isPaidDistance()) {
            if (isIdle(statement) && !statement.isOverIdleSpeed(speed)) {
                // While idle, meters are billed at the speed's share of the idle speed, the
                // complement of the share billed as time in addTime.
                statement.paidDistance += meters * statement.getPercentOfIdleSpeed(speed);
            } else {
                statement.paidDistance += meters;
            }
        }
    }

    private static boolean isIdle(Statement statement) {
        return statement.idleTime > statement.tariff.idleDelay;
    }
}
