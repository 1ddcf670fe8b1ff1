/*
 * Charges both distance and time, but only on tariff statements. Every metre adds to distance and
 * adds to paid distance when the statement allows it; seconds add to paid time only on
 * distance-type statements.
 */
package com.cynorio.taximeter;

public class TimeAndDistanceCalcStrategy implements TaximeterCalcStrategy {

    @Override
    public void addDistance(Taximeter taximeter, Statement statement, double meters, double speed) {
        if (statement.isTariff()) {
            if (statement.isResetTimeInMinPrice(meters)) {
                // Jumps paid time to the time covered by the minimum price before the metres are
                // added.
                statement.paidTime = statement.getTimeInMinPrice();
            }
            statement.distance += meters;
            if (statement.isPaidDistance()) {
                statement.paidDistance += meters;
            }
        }
    }

    @Override
    public void addTime(Taximeter taximeter, Statement statement, double seconds, double speed) {
        if (statement.isTariff() && statement.isDistanceType()) {
            statement.paidTime += seconds;
        }
    }
}
