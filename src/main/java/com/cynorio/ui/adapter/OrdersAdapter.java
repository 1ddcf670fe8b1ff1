/*
 * Binds stored orders to list rows that sit under sticky date headers. getView reuses rows through
 * a ViewHolder kept in the view tag and fills address, time, destination, price, distance,
 * parking, car type and order type. It hides or blanks each optional field that has no value, so a
 * recycled row keeps nothing from its previous order. The car type and order type labels take
 * their background from the type's colour string and get black or white text based on it. Header
 * ids come from the formatted date, so orders on the same day share one header.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.widget.ModelAdapter;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.ui.view.ViewHelper;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class OrdersAdapter extends ModelAdapter<Order> implements StickyListHeadersAdapter {

    /**
     * The date and time formats are fetched once per adapter, and the currency is read from
     * preferences only in the constructor, so a later change shows only in a new adapter.
     */
    private final Context mContext;
    private final int mResourceId;
    private final DateFormat mDateFormat = TimeUtils.getDateFormat();
    private final DateFormat mTimeFormat = TimeUtils.getTimeFormat();
    private final String distanceUnit;
    private String currency;

    public OrdersAdapter(Context context, List<Order> objects)
    {
        super(context, R.layout.list_item_order, objects);
        App app = (App) context.getApplicationContext();
        mContext = context;
        mResourceId = R.layout.list_item_order;
        currency = app.getPreferences().getCurrency();
        distanceUnit = context.getString(R.string.distance_unit);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means layout attributes on the row's root are not
            // applied.
            convertView = vi.inflate(mResourceId, null);
            holder = new ViewHolder();
            holder.addressTextView = (TextView) convertView.findViewById(R.id.order_textView_address);
            holder.destinationTextView = (TextView) convertView.findViewById(R.id.order_textView_destination);
            holder.priceTextView = (TextView) convertView.findViewById(R.id.order_textView_company);
            holder.distanceTextView = (TextView) convertView.findViewById(R.id.order_textView_distance);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.order_textView_time);
            holder.parkingTextView = (TextView) convertView.findViewById(R.id.order_textView_parking);
            holder.carTypeTextView = (TextView) convertView.findViewById(R.id.order_textView_carType);
            holder.orderTypeTextView = (TextView) convertView.findViewById(R.id.order_textView_orderType);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        Order order = getItem(position);
        holder.addressTextView.setText(order.address);

        holder.priceTextView.setText(Format.formatDouble(order.price, currency));
        holder.priceTextView.setVisibility(order.price > 0 ? View.VISIBLE : View.GONE);
        // A missing date gives an empty time instead of reaching format.
        if(order.date != null)
        {
            holder.timeTextView.setText(mTimeFormat.format(order.date));
        }
        else
        {
            holder.timeTextView.setText("");
        }
        // TextUtils.isEmpty treats null and "" alike, so both hide the destination line.
        if(TextUtils.isEmpty(order.destinationAddress))
        {
            holder.destinationTextView.setText("");
            holder.destinationTextView.setVisibility(View.GONE);
        }
        else
        {
            holder.destinationTextView.setText(order.destinationAddress);
            holder.destinationTextView.setVisibility(View.VISIBLE);
        }
        if(order.price > 0) {
            holder.priceTextView.setText(Format.formatDouble(order.price, currency));
            holder.priceTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.priceTextView.setText("");
            holder.priceTextView.setVisibility(View.GONE);
        }
        // Only a positive distance is shown. It goes through DistanceUtils.mToKm and is formatted
        // with the localized unit string, and zero or less hides the view.
        if(order.distance > 0) {
            holder.distanceTextView.setText(Format.formatDouble(DistanceUtils.mToKm(order.distance), distanceUnit));
            holder.distanceTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.distanceTextView.setText("");
            holder.distanceTextView.setVisibility(View.GONE);
        }
        // Parking, like the other optional fields, is both hidden and blanked so a reused row
        // shows nothing stale.
        if(order.parking != null)
        {
            holder.parkingTextView.setVisibility(View.VISIBLE);
            holder.parkingTextView.setText(order.parking.name);
        }
        else
        {
            holder.parkingTextView.setVisibility(View.GONE);
            holder.parkingTextView.setText("");
        }
        if(order.carType != null)
        {
            holder.carTypeTextView.setText(order.carType.name);
            // Picks black text when the colour, read as an RGB hex number, is above 0x666666 and
            // white otherwise. For example, "#FFFFFF" gives 16777215, so the text is black. A
            // colour with an alpha prefix compares its RGB part. Only the raw number is
            // compared, not perceived brightness.
            int color = (Color.parseColor(order.carType.color) & 0xFFFFFF) > 0x666666 ? Color.BLACK : Color.WHITE;
            holder.carTypeTextView.setBackgroundColor(Color.parseColor(order.carType.color));
            holder.carTypeTextView.setTextColor(color);
        }
        else
        {
            // A recycled row drops the label and colour of the order it showed before.
            holder.carTypeTextView.setText("");
            holder.carTypeTextView.setBackgroundColor(Color.TRANSPARENT);
        }
        if(order.type != null)
        {
            holder.orderTypeTextView.setText(order.type.name);
            // Same black-or-white rule as the car type label; a colour string that
            // Color.parseColor cannot read makes it throw IllegalArgumentException.
            int color = (Color.parseColor(order.type.color) & 0xFFFFFF) > 0x666666 ? Color.BLACK : Color.WHITE;
            holder.orderTypeTextView.setBackgroundColor(Color.parseColor(order.type.color));
            holder.orderTypeTextView.setTextColor(color);
        }
        else
        {
            holder.orderTypeTextView.setText("");
            holder.orderTypeTextView.setBackgroundColor(Color.TRANSPARENT);
        }
        // Rows of every kind but BROADCAST always get full opacity, and a broadcast order is drawn
        // at half alpha unless its acceptable flag is set. For example, BROADCAST with acceptable
        // false gives 0.5f.
        boolean available = order.kind != Order.Kind.BROADCAST || order.acceptable;
        ViewHelper.setAlpha(convertView, available ? 1.0f : 0.5f);
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent)
    {
        HeaderViewHolder holder;
        if (convertView == null)
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new HeaderViewHolder();
            // Unlike the row, the header inflates against its parent without attaching, so its
            // layout attributes apply.
            convertView = vi.inflate(R.layout.list_header, parent, false);
            holder.textView = (TextView) convertView.findViewById(R.id.header_textView);
            convertView.setTag(holder);
        } else
        {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        Order order = getItem(position);
        // A null item or a null date leaves the header empty.
        String date = order != null && order.date != null ? mDateFormat.format(order.date) : "";
        holder.textView.setText(date);

        return convertView;
    }

    @Override
    public long getHeaderId(int position)
    {
        Order order = getItem(position);
        // Orders whose dates format to the same string get the same id. The sticky list draws a
        // header where the id changes between neighbouring rows, so only adjacent orders of one
        // day share it. A null item or date gives 0.
        return order != null && order.date != null ? mDateFormat.format(order.date).hashCode() : 0;
    }

    /**
     * Keeps the header's text view in the view tag so recycled headers skip findViewById.
     */
    class HeaderViewHolder
    {
        TextView textView;
    }

    /**
     * Caches a row's text views in its tag; it is filled once, when the row is inflated.
     */
    private class ViewHolder
    {
        TextView addressTextView;
        TextView destinationTextView;
        TextView priceTextView;
        TextView distanceTextView;
        TextView timeTextView;
        TextView parkingTextView;
        TextView carTypeTextView;
        TextView orderTypeTextView;
    }

}
