/*
 * Drives OrderActivity under Robolectric against a DispatchServer to check how an order is
 * finished: first the receipt, then the payment dialog and the ORDER_DONE packet it sends. Each
 * test sets up payment types with pay() and TaximeterTest's helpers, and opens the order with
 * done(). It then edits price rows through field() and submits with ok(), which reads a packet
 * from the server only when the dialog has closed. Dialogs are looked up by fragment tag, which is
 * the fragment's class name. close() tears down the server from connect() and the activity from
 * done().
 */
package com.cynorio.ui.fragment.dialog;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.TestSupport.DispatchServer;
import com.cynorio.db.Order;
import com.cynorio.socket.data.PaymentTypeData;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterTest;
import com.cynorio.ui.activity.OrderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.type.Value;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static android.content.DialogInterface.*;
import static com.cynorio.TestSupport.idle;
import static com.cynorio.TestSupport.waitUntil;
import static com.cynorio.taximeter.TaximeterTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/** Done: the receipt, then the payment dialog with its split, limits, bonus balance and ORDER_DONE. */
@RunWith(RobolectricTestRunner.class)
public class OrderPriceDialogFragmentTest {
    App app = (App) RuntimeEnvironment.getApplication();
    DispatchServer server;
    OrderActivity activity;
    ActivityController<OrderActivity> screen;

    @Before
    public void connect() throws Exception {
        server = TaximeterTest.connect(app);
    }

    @After
    public void close() throws Exception {
        app.getTaximeter().stop();
        app.getClient().close();
        server.close();
        // screen stays null when a test fails before done(), so the activity is destroyed only if
        // one was opened.
        if (screen != null) screen.destroy();
    }

    /**
     * Builds a choosable payment type named "P" plus its id. The tests submit prices above 0 for
     * types whose max is 0, such as 150.5 and 100, and no error results, so a max of 0 sets no
     * upper limit.
     */
    static PaymentTypeData pay(int id, float min, float max, boolean bonus) {
        PaymentTypeData p = new PaymentTypeData();
        p.id = id;
        p.name = "P" + id;
        p.choosable = true;
        p.minPayment = min;
        p.maxPayment = max;
        p.bonus = bonus;
        return p;
    }

    AlertDialog done(Order o, Class<?> first) {
        screen = open(app, o);
        activity = screen.get();
        View done = activity.findViewById(R.id.toolbar_button_done);
        // The done button is waited for because it only becomes visible once the order screen has
        // loaded.
        waitUntil(() -> done.getVisibility() == View.VISIBLE);
        done.performClick();
        return dialog(first);
    }

    AlertDialog dialog(Class<?> c) {
        // idle() first runs pending main-looper work, so the fragment transaction started by the
        // click is committed before findFragmentByTag looks for the class-name tag.
        idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(c.getName())).getDialog();
    }

    static EditText field(AlertDialog d, int row) {
        // Row 0's price field is found directly, and its grandparent is the container of all rows.
        // So row is a child index in that container: for example, 2 is the third row, the one
        // added by BUTTON_NEUTRAL.
        ViewGroup rows = (ViewGroup) d.findViewById(R.id.order_price_EditText_price).getParent().getParent();
        return rows.getChildAt(row).findViewById(R.id.order_price_EditText_price);
    }

    void error(AlertDialog d, int row, int res, Object... args) {
        // The expected text is the string resource formatted with the same arguments, for example
        // price_should_not_be_more with 60d for a max of 60.
        assertEquals(String.format(app.getString(res), args), field(d, row).getError().toString());
    }

    Value ok(AlertDialog d, boolean sent) throws Exception {
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // A refused submit leaves the dialog showing, so sent false also checks that the dialog
        // stayed open, and then no packet is read.
        assertEquals(sent, !d.isShowing());
        return sent ? server.next(PacketCode.ORDER_DONE_PACKET_CODE).data : null;
    }

    @Test
    public void doneOpensTheReceiptThenThePaymentAndOkSendsOrderDone() throws Exception {
        config(app, asList(pay(1, 0, 0, false)), tariff(1, 0, 1000, 0, 100));
        Order o = onRoute(app, 10, 1, 1, 0, false);
        fix(app, 0, 0);
        fix(app, 50.5, 5000);
        AlertDialog receipt = done(o, ReceiptDialogFragment.class);
        // Opening the receipt pauses the taximeter, and the receipt's negative button resumes it,
        // so the order can still be finished afterwards.
        assertEquals(Taximeter.Status.PAUSED, app.getTaximeter().getStatus());
        assertEquals("150.5", ((TextView) receipt.findViewById(R.id.receipt_textView_total)).getText().toString());
        receipt.getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Taximeter.Status.STARTED, app.getTaximeter().getStatus());
        activity.findViewById(R.id.toolbar_button_done).performClick();
        dialog(ReceiptDialogFragment.class).getButton(BUTTON_POSITIVE).performClick();
        AlertDialog payment = dialog(OrderPriceDialogFragment.class);
        // The payment dialog starts with a single row holding the whole receipt total.
        assertEquals("150.5", field(payment, 0).getText().toString());
        Value sent = ok(payment, true);
        // Item 1 of the packet data lists the payments as [price, payment type id, null]. Item 2
        // carries the total at index 1 and, at index 2, a list whose first entry is checked in
        // slices.
        assertEquals("[[150.5,1,null]]", sent.asArrayValue().get(1).toString());
        Value state = sent.asArrayValue().get(2);
        assertEquals(150.5, state.asArrayValue().get(1).asFloatValue().getDouble(), 0);
        Value statement = state.asArrayValue().get(2).asArrayValue().get(0);
        assertEquals("[50, 50]", statement.asArrayValue().subList(0, 2).toString());
        assertEquals("[1, -1]", statement.asArrayValue().subList(4, 6).toString());
    }

    @Test
    public void twoPaymentTypesSplitThePriceWithinTheirLimits() throws Exception {
        config(app, asList(pay(1, 0, 0, false), pay(2, 20, 60, false)));
        AlertDialog d = done(onRoute(app, 10, 2, 1, 100, false), OrderPriceDialogFragment.class);
        assertEquals("100", field(d, 0).getText().toString());
        field(d, 0).setText("60");
        // BUTTON_NEUTRAL adds a row for the other type, prefilled with the remainder 100 - 60 =
        // 40. It then hides itself, since both configured types now have a row.
        d.getButton(BUTTON_NEUTRAL).performClick();
        assertEquals("40", field(d, 1).getText().toString());
        assertEquals(View.GONE, d.getButton(BUTTON_NEUTRAL).getVisibility());
        field(d, 1).setText("70");
        // Each refused value keeps the dialog open and puts an error on row 1: 70 is above the max
        // of 60, a lone "." counts as zero, and 10 is below the min of 20.
        ok(d, false);
        error(d, 1, R.string.price_should_not_be_more, 60d);
        field(d, 1).setText(".");
        ok(d, false);
        error(d, 1, R.string.price_should_not_equals_zero);
        field(d, 1).setText("10");
        ok(d, false);
        error(d, 1, R.string.price_should_not_be_less, 20d);
        field(d, 1).setText("40");
        // Edited prices are sent as floats, which is why this shows 60.0 while the untouched total
        // in the first test stays 150.5.
        assertEquals("[[60.0,1,null],[40.0,2,null]]", ok(d, true).asArrayValue().get(1).toString());
    }

    @Test
    public void bonusOverTheClientBalanceAndAnEmptyPriceAreRefused() throws Exception {
        config(app, asList(pay(3, 0, 0, true), pay(1, 0, 0, false)));
        AlertDialog d = done(onRoute(app, 10, 2, 1, 100, false), OrderPriceDialogFragment.class);
        ok(d, false);
        // The bonus type comes first, so row 0 starts with the full 100. That is above the
        // client's bonus balance, which the message reports as 30.
        error(d, 0, R.string.error_low_client_balance, 30d);
        field(d, 0).setText("30");
        ok(d, false);
        // A second row exists here without BUTTON_NEUTRAL being pressed, and its empty price is
        // the next thing refused.
        error(d, 1, R.string.error_empty_field);
        field(d, 1).setText("70");
        assertEquals("[[30.0,3,null],[70.0,1,null]]", ok(d, true).asArrayValue().get(1).toString());
    }

    @Test
    public void choosingTheThirdTypeSplitsWithTheBonusAndAThirdRowCanBeAdded() throws Exception {
        config(app, asList(pay(1, 0, 0, false), pay(2, 0, 0, false), pay(3, 0, 0, true)));
        AlertDialog d = done(onRoute(app, 10, 2, 1, 100, false), OrderPriceDialogFragment.class);
        ((Spinner) d.findViewById(R.id.order_price_Spinner_payment_type)).setSelection(2);
        // Choosing the bonus type at spinner position 2 brings up a second row, which the
        // following lines use.
        idle();
        field(d, 0).setText("30");
        ((Spinner) ((View) field(d, 1).getParent()).findViewById(R.id.order_price_Spinner_payment_type)).setSelection(1);
        d.getButton(BUTTON_NEUTRAL).performClick();
        // The new third row gets 100 - 30 = 70, before rows 1 and 2 are set to split it as 50 and
        // 20.
        assertEquals("70", field(d, 2).getText().toString());
        field(d, 1).setText("50");
        field(d, 2).setText("20");
        // Payments are sent in row order, each with the type chosen in its row: 3, then 2, then
        // the remaining type 1.
        assertEquals("[[30.0,3,null],[50.0,2,null],[20.0,1,null]]", ok(d, true).asArrayValue().get(1).toString());
    }
}
