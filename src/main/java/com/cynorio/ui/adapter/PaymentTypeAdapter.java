/*
 * Feeds a spinner with payment types kept in its own list rather than in ArrayAdapter's internal
 * one, so the count, item, position and id all read that field. setData swaps in a new list and
 * refreshes, and the closed view and the dropdown share one binder that differs only in layout.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.db.PaymentType;

import java.util.ArrayList;
import java.util.List;

public class PaymentTypeAdapter extends ArrayAdapter<PaymentType> {

    private final LayoutInflater mLayoutInflater;
    /**
     * Starts empty, so the spinner shows nothing before setData; setData keeps the caller's list
     * itself, not a copy.
     */
    private List<PaymentType> paymentTypes = new ArrayList<>();

    public PaymentTypeAdapter(Context context)
    {
        // Resource 0 is never used, since every view is inflated here.
        super(context, 0);
        mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(List<PaymentType> paymentTypes)
    {
        this.paymentTypes = paymentTypes;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return paymentTypes.size();
    }

    @Override
    public PaymentType getItem(int position) {
        // A position at or past the size (a spinner still on its old choice after its list was
        // narrowed to that one type) maps to the last item; an empty list still throws.
        return position >= paymentTypes.size() ? paymentTypes.get(paymentTypes.size() - 1) : paymentTypes.get(position);
    }

    @Override
    public int getPosition(PaymentType paymentType) {
        // Matches by PaymentType.equals and gives -1 when the type is not in the list.
        return paymentTypes.indexOf(paymentType);
    }

    @Override
    public long getItemId(int position) {
        return paymentTypes.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, R.layout.spinner_item, parent);
    }

    private View getView(int position, View convertView, int res, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(res, parent, false);
            holder = new ViewHolder();
            // Both spinner layouts must hold a TextView with android.R.id.text1.
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        PaymentType paymentType = getItem(position);
        // A null item shows empty text.
        holder.textView.setText(paymentType != null ? paymentType.name : "");
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, R.layout.spinner_dropdown_item, parent);
    }

    static class ViewHolder
    {
        TextView textView;
    }

}
