/*
 * Accrues fares for the distance-or-manual-time algorithm: paid time grows only while the
 * taximeter is idle under per-kilometre pricing, and tariffed distance always grows the total but
 * grows paid distance only when moving past the minimum-price allowance.
 */
package com.cynorio.taximeter;

public class DistanceOrManualTimeCalcStrategy implements TaximeterCalcStrategy {
    @Override
    public void addTime(Taximeter taximeter, Statement statement, double addingTime, double speed) {
        if (statement.isTariff() && statement.isDistanceType() && taximeter.isIdle()) {
            statement.paidTime += addingTime;
        }
    }

    @Override
    public void addDistance(Taximeter taximeter, Statement statement, double addingDistance, double speed) {
        if (statement.isTariff()) {
            statement.distance += addingDistance;
            if (!taximeter.isIdle() && statement.isPaidDistance()) {
                statement.paidDistance += addingDistance;
            }
        }
    }
}
