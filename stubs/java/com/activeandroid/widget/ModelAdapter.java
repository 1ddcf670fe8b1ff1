// Stand-in for ActiveAndroid's ModelAdapter, written from its callers.
package com.activeandroid.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An ArrayAdapter of models whose item ids are the models' row ids. */
public class ModelAdapter<T extends Model> extends ArrayAdapter<T> {

    public ModelAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    /** Replaces the items (null means none). */
    public void setData(Collection<? extends T> data) {
        List<T> copy = data != null ? new ArrayList<T>(data) : new ArrayList<T>();
        setNotifyOnChange(false);
        clear();
        addAll(copy);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        T item = getItem(position);
        Long id = item != null ? item.getId() : null;
        return id != null ? id : -1;
    }
}
