package com.cynorio.taximeter;

/**
 * Bills the time and distance that the taximeter reports into the current statement, one
 * implementation per Tariff.Algorithm. Seconds, meters, and the speed as the caller measured it.
 */
public interface TaximeterCalcStrategy {
    /**
     * Seconds and meters are increments since the previous call, not totals; implementations add
     * them up.
     */
    void addTime(Taximeter taximeter, Statement statement, double seconds, double speed);

    void addDistance(Taximeter taximeter, Statement statement, double meters, double speed);
}
