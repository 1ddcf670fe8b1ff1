/*
 * Read-only view of a tariff's pricing terms: the minimum price and what it includes, per-km,
 * per-minute and waiting rates, idle detection, zones, extras, and the days and time window it
 * applies to. UpUpTariffData fills it from an external packet.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Tariff;

import java.util.List;

public interface TariffData {
	public int getTariffId();

	public String getName();

	public Tariff.Algorithm getAlgorithm();

	public List<Integer> getDays();

	public int getStartTimeStamp();

	public int getEndTimeStamp();

	public List<Integer> getAutoTypes();

	public double getMinPrice();
	public int getMinPriceOperation();

	public float getMinPriceIncludesKms();

	public float getMinPriceIncludesMinutes();

	public float getMinPriceIncludesWaitMinutes();

	public float getPricePerKm();

	public float getPricePerMinute();

	public float getPricePerWaitMinute();

	public double getIdleDelay();

	public int getIdleSpeed();

	public List<TariffZoneData> getZones();

	public List<TariffExtraData> getDriverExtras();

	public List<TariffExtraData> getCarExtras();

	public Boolean getPersonal();
}
