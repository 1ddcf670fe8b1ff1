/*
 * Displays one Order in a vertical layout whose children are inflated into this view itself. init
 * binds the text views once, and setOrder fills them on each call. Optional fields go through
 * setText, which hides a view whose text is empty. Car type and order type also go through
 * setColoredText, which paints a background from the given colour.
 */
package com.cynorio.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;

/**
 * Shows one order: address, time, destination, price, distance, parking, car type and order type.
 */
public class OrderView extends LinearLayout
{
    /**
     * Assigned only in init, which both constructors call before setOrder can be used.
     */
    private TextView addressTextView;
    private TextView timeTextView;
    private TextView destinationTextView;
    private TextView priceTextView;
    private TextView distanceTextView;
    private TextView parkingTextView;
    private TextView carTypeTextView;
    private TextView orderTypeTextView;

    public OrderView(Context context)
    {
        super(context);
        init(context);
    }

    public OrderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        setOrientation(VERTICAL);
        // attachToRoot is true, so the layout's children hang under this LinearLayout and
        // findViewById below searches them.
        LayoutInflater.from(context).inflate(R.layout.view_order, this, true);
        addressTextView = (TextView) findViewById(R.id.order_textView_address);
        timeTextView = (TextView) findViewById(R.id.order_textView_time);
        destinationTextView = (TextView) findViewById(R.id.order_textView_destination);
        priceTextView = (TextView) findViewById(R.id.order_textView_company);
        distanceTextView = (TextView) findViewById(R.id.order_textView_distance);
        parkingTextView = (TextView) findViewById(R.id.order_textView_parking);
        carTypeTextView = (TextView) findViewById(R.id.order_textView_carType);
        orderTypeTextView = (TextView) findViewById(R.id.order_textView_orderType);
    }

    public void setOrder(Order order)
    {
        // Casts the application context to App; setOrder throws ClassCastException in a host whose
        // application is not App.
        App app = (App) getContext().getApplicationContext();

        // The address is set directly, not through setText, so its view stays visible even when
        // the address is empty.
        addressTextView.setText(order.address);
        // Shows hours and minutes, e.g. "14:05"; a null date shows an empty text.
        timeTextView.setText(order.date != null ? TimeUtils.getTimeFormat().format(order.date) : "");
        setText(destinationTextView, order.destinationAddress);
        // A price of 0 or less hides the view; 12.5 with the preferred currency shown as "12.5 "
        // followed by the currency.
        setText(priceTextView, order.price > 0 ? Format.formatDouble(order.price, app.getPreferences().getCurrency()) : null);
        setText(distanceTextView, order.distance > 0
                ? Format.formatDouble(DistanceUtils.mToKm(order.distance), getContext().getString(R.string.distance_unit)) : null);
        setText(parkingTextView, order.parking != null ? order.parking.name : null);
        setColoredText(carTypeTextView, order.carType != null ? order.carType.name : null, order.carType != null ? order.carType.color : null);
        setColoredText(orderTypeTextView, order.type != null ? order.type.name : null, order.type != null ? order.type.color : null);
    }

    /**
     * GONE rather than INVISIBLE, so hidden fields take no room in the layout.
     */
    private static void setText(TextView textView, String text)
    {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Same colouring as OrdersAdapter: the background is the given "#RRGGBB" colour and the text is
     * black on colours above 0x666666, white otherwise. A colour that does not parse is left out.
     */
    private static void setColoredText(TextView textView, String text, String color)
    {
        setText(textView, text);

        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(color))
        {
            try
            {
                textView.setBackgroundColor(Color.parseColor(color));
                // Alpha is masked off before the compare: "#808080" gives 0x808080, above
                // 0x666666, so the text is black; "#333333" gives white text.
                textView.setTextColor((Color.parseColor(color) & 0xFFFFFF) > 0x666666 ? Color.BLACK : Color.WHITE);
            }
            catch (IllegalArgumentException e)
            {
                // Only the background is reset here; the text colour keeps whatever it had before.
                textView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
