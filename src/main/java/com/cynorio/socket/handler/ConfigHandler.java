/*
 * Replaces the app's stored configuration with a ConfigData packet from the server. Scalar
 * settings go to preferences first. Then each table is wiped and refilled inside one ActiveAndroid
 * transaction, so a failure in any step rolls back every table. The save steps run in a fixed
 * order because later steps read rows written by earlier ones: order types look up payment types,
 * and tariffs look up order types. Nothing is replaced while an order is in progress.
 */
package com.cynorio.socket.handler;

import com.activeandroid.ActiveAndroid;
import com.cynorio.App;
import com.cynorio.db.Answer;
import com.cynorio.db.CarExtra;
import com.cynorio.db.CarType;
import com.cynorio.db.DriverExtra;
import com.cynorio.db.DriverParking;
import com.cynorio.db.Message;
import com.cynorio.db.OrderTab;
import com.cynorio.db.OrderType;
import com.cynorio.db.OrderTypePaymentType;
import com.cynorio.db.Parking;
import com.cynorio.db.PaymentType;
import com.cynorio.db.Question;
import com.cynorio.db.RejectReason;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffOrderType;
import com.cynorio.db.WebApp;
import com.cynorio.db.Zone;
import com.cynorio.filter.FilterPreferences;
import com.cynorio.socket.data.AnswerData;
import com.cynorio.socket.data.CarTypeData;
import com.cynorio.socket.data.CommonTariffData;
import com.cynorio.socket.data.ConfigData;
import com.cynorio.socket.data.ExtrasData;
import com.cynorio.socket.data.MessageData;
import com.cynorio.socket.data.OrderTabData;
import com.cynorio.socket.data.OrderTypeData;
import com.cynorio.socket.data.ParkingData;
import com.cynorio.socket.data.PaymentTypeData;
import com.cynorio.socket.data.QuestionData;
import com.cynorio.socket.data.RejectReasonData;
import com.cynorio.socket.data.TaximeterConfigData;
import com.cynorio.socket.data.WebAppData;
import com.cynorio.socket.data.ZoneData;

public class ConfigHandler extends AbstractPacketHandler<ConfigData> {
	private static final String TAG = ConfigHandler.class.getSimpleName();

	public ConfigHandler(App app) {
		super(app, ConfigData.class);
	}

	@Override
	public void handle(ConfigData data) {
		saveConfig(data);
	}

	private void saveConfig(ConfigData config) {
		// With a current order id above zero the tables are left as they are, and the stored
		// version is set to -1 rather than the packet's version.
		if (app.getPreferences().getCurrentOrderId() > 0) {
			app.getPreferences().setVersion(-1);
			return;
		}

		// Written outside the transaction, so these settings stay even if the tables roll back;
		// only the version is then reset by the catch.
		savePreferences(config);

		ActiveAndroid.beginTransaction();
		try {
			saveParkings(config);
			saveMessages(config);
			saveQuestions(config);
			saveRejectReasons(config);
			saveCarTypes(config);
			savePaymentTypes(config);
			saveOrderTabs(config);
			saveOrderTypes(config);
			saveDriverExtras(config);
			saveCarExtras(config);
			saveTaximeterConfig(config);
			saveWebApps(config);
			ActiveAndroid.setTransactionSuccessful();
		} catch (Exception e) {
			// Any exception from a save step ends here and leaves the transaction unmarked,
			// including a for-each loop that meets a null list.
			e.printStackTrace();
			// The tables rolled back, so the stored version is marked stale as well.
			app.getPreferences().setVersion(-1);
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached; otherwise the
			// writes of every step are undone.
			ActiveAndroid.endTransaction();
		}
	}

	private void savePreferences(ConfigData config) {
		app.getPreferences().setVersion(config.version);
		app.getPreferences().setMaxAllowedParks(config.maxAllowedParks);
		app.getPreferences().setApplyOrderTimeout(config.applyOrderTimeout);
		app.getPreferences().setAllowTakeBreak(config.allowTakeBreak);
		app.getPreferences().setTaximeterEnabled(config.taximeterEnabled);
		app.getPreferences().setTimeZone(config.timezone);
		app.getPreferences().setShowParkings(config.showParkings);
		app.getPreferences().setIdleTimeout(config.idleTimeout);
		app.getPreferences().setArrivedStateDistance(config.arrivedStateDistance);
		app.getPreferences().setDoneStateDistance(config.doneStateDistance);
		app.getPreferences().setTravelMinTime(config.travelMinTime);
		app.getPreferences().setCurrency(config.currency);
		app.getPreferences().setArchiveEnabled(config.archiveEnabled);
		app.getPreferences().setFinOperationsEnabled(config.finOperationsEnabled);
		app.getPreferences().setRatingEnabled(config.ratingEnabled);
		app.getPreferences().setIllegitimateOrderEnabled(config.illegitimateOrder);
		app.getPreferences().setRoundPrice(config.priceRound);
		app.getPreferences().setRoundPriceUp(config.priceRoundUp);
		app.getPreferences().setShowDriversOnMap(config.driversOnMap);
	}

	private static void saveParkings(ConfigData config) {
		// Each save step clears its table before inserting, so rows absent from the packet
		// disappear; this step also clears DriverParking.
		DriverParking.deleteAll();
		Parking.deleteAll();
		for (ParkingData parkingData : config.parkings) {
			new Parking(parkingData).save();
		}
	}

	private static void saveMessages(ConfigData config) {
		Message.deleteAll();
		for (MessageData messageData : config.messages) {
			new Message(messageData).save();
		}
	}

	private static void saveQuestions(ConfigData config) {
		// Answers are deleted before the questions they point to. Each question is saved before
		// its answers so they can reference it.
		Answer.deleteAll();
		Question.deleteAll();
		for (QuestionData questionData : config.questions) {
			Question question = new Question(questionData);
			question.save();
			for (AnswerData answerData : questionData.answers) {
				Answer answer = new Answer(answerData);
				answer.question = question;
				answer.save();
			}
		}
	}

	private static void saveRejectReasons(ConfigData config) {
		RejectReason.deleteAll();
		for (RejectReasonData rejectReasonData : config.rejectReasons) {
			new RejectReason(rejectReasonData).save();
		}
	}

	private static void saveCarTypes(ConfigData config) {
		CarType.deleteAll();
		for (CarTypeData carTypeData : config.autoTypes) {
			CarType carType = new CarType();
			carType.carTypeId = carTypeData.typeId;
			carType.name = carTypeData.name;
			carType.color = carTypeData.color;
			carType.save();
		}
	}

    private static void savePaymentTypes(ConfigData config) {
        PaymentType.deleteAll();
        for (PaymentTypeData data : config.paymentTypes) {
            // Must run before saveOrderTypes, which links each order type to payment types fetched
            // by id.
            new PaymentType(data).save(false);
        }
    }

    private void saveOrderTabs(ConfigData config) {
        OrderTab.deleteAll();
        for (OrderTabData tab : config.tabs) {
            new OrderTab(tab).save();
            // Besides the tab row, writes the tab's four filter switches into FilterPreferences
            // keyed by tab.id.
            FilterPreferences filterPreferences = new FilterPreferences(app, tab.id);
            filterPreferences.setAutoAcceptFilterEnable(tab.autoAccept);
            filterPreferences.setRadiusFilterEnable(tab.radiusFilter);
            filterPreferences.setPriceFilterEnable(tab.priceFilter);
            filterPreferences.setDestinationFilterEnable(tab.destinationFilter);
        }
    }

	private static void saveOrderTypes(ConfigData config) {
		OrderType.deleteAll();
		for (OrderTypeData typeData : config.orderTypes) {
			OrderType orderType = new OrderType(typeData);
			orderType.save(false);
			for (int paymentTypeId : typeData.paymentTypes) {
				// Looks up rows written by savePaymentTypes earlier in the same transaction.
				PaymentType paymentType = PaymentType.getPaymentType(paymentTypeId);
				new OrderTypePaymentType(orderType, paymentType).save(false);
			}
		}
	}

	private static void saveDriverExtras(ConfigData config) {
		DriverExtra.deleteAll();
		for (ExtrasData data : config.driverExtras) {
			new DriverExtra(data).save(false);
		}
	}

	private static void saveCarExtras(ConfigData config) {
		CarExtra.deleteAll();
		for (ExtrasData data : config.carExtras) {
			new CarExtra(data).save(false);
		}
	}

	private void saveTaximeterConfig(ConfigData config) {
		saveZones(config.taximeterConfig);
		saveTariffs(config);
	}

	private static void saveWebApps(ConfigData config) {
		WebApp.deleteAll();
		// The only list checked for null: a missing webApps list leaves the table empty instead of
		// aborting the transaction.
		if (config.webApps != null) {
			for (WebAppData webApp : config.webApps) {
				new WebApp(webApp.id, webApp.name, webApp.url, WebApp.Type.get(webApp.type)).save(false);
			}
		}
	}

	private static void saveZones(TaximeterConfigData taximeterConfig) {
		Zone.deleteAll();
		// Zones come from the taximeter part of the packet, not its top level.
		for (ZoneData zoneData : taximeterConfig.zones) {
			Zone.createZone(zoneData);
		}
	}

	private void saveTariffs(ConfigData config) {
		// Links are cleared before the tariffs they reference.
		TariffOrderType.deleteAll();
		Tariff.deleteAll();
		for (CommonTariffData tariffData : config.taximeterConfig.tariffs) {
			// The tariffId of the created tariff is what the order type lists are matched against.
			Tariff tariff = Tariff.createTariff(tariffData);
			for (OrderTypeData orderTypeData : config.orderTypes) {
				// Each tariff is checked against every order type's tariff id list. For example,
				// tariff 7 with order type A listing [7, 9] and order type B listing [3] gets one
				// link, to A.
				if (orderTypeData.tariffs.contains(tariff.tariffId)) {
					OrderType orderType = OrderType.getOrderType(orderTypeData.id);
					new TariffOrderType(tariff, orderType).save();
				}
			}
		}
		// A packet with no tariffs overrides the taximeterEnabled flag just written by
		// savePreferences and turns it off.
		if (config.taximeterConfig.tariffs.size() == 0) {
			app.getPreferences().setTaximeterEnabled(false);
		}
	}
}
