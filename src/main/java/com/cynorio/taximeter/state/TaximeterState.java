/*
 * Saves and restores a whole taximeter as its status plus one StatementState per statement, using
 * MessagePack. initTaximeter fills a given Taximeter back in. It takes the last statement with a
 * resolvable tariff as current, and its tariff and zone are adapted to the current order before
 * being set.
 */
package com.cynorio.taximeter.state;

import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.taximeter.Statement;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterCalcMethod;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.MessagePack;
import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class TaximeterState {

    @Index(1)
    public List<StatementState> statementStates = new ArrayList<>();

    @Index(0)
    public int status;

    public TaximeterState() {
    }

    public TaximeterState(Taximeter taximeter) {
        status = taximeter.getStatus();
        for (Statement statement : taximeter.getStatements()) {
            statementStates.add(new StatementState(statement));
        }
    }

    /**
     * Returns null when writing fails; the error is only printed.
     */
    public byte[] serialize() {
        byte[] data = null;
        try {
            data = new MessagePack().write(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return data;
    }

    public Taximeter initTaximeter(Taximeter taximeter) {
        taximeter.setStatus(status);
        Tariff tariff = null;
        TariffZone tariffZone = null;
        Statement currentStatement = null;
        // Statements whose tariff cannot be resolved are dropped. If none survive, the current
        // statement, tariff and zone all stay null.
        for (StatementState state : statementStates) {
            Statement statement = state.createStatement();
            if (statement.getTariff() != null) {
                // Appends to the taximeter's existing list, so statements already there are kept
                // alongside the restored ones.
                taximeter.getStatements().add(statement);
                currentStatement = statement;
                // The tariff and zone come from the current statement.
                tariff = statement.getTariff();
                tariffZone = statement.getTariffZone();
            }
        }
        Order order = Order.getCurrentOrder();
        // Only ids were stored, so the fixed-price adaptation is applied again to the looked-up
        // tariff and zone.
        tariff = TaximeterCalcMethod.adaptTariff(tariff, order);
        tariffZone = TaximeterCalcMethod.adaptTariffZone(tariffZone, order);
        taximeter.setCurrentStatement(currentStatement);
        taximeter.setTariffAndZone(tariff, tariffZone);
        return taximeter;
    }
}
