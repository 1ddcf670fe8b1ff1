// Stand-in for ActiveAndroid's ModelLoader, written from its callers.
package com.activeandroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import com.activeandroid.query.From;

import java.util.List;

/**
 * Runs a query in the background and loads it again whenever Model.notifyChanged is called for
 * the query's model class (from the time it starts until it is reset).
 */
public class ModelLoader<T extends Model> extends AsyncTaskLoader<List<T>> {

    private final From mFrom;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private List<T> mData;

    private final Runnable mContentChanged = new Runnable() {
        @Override
        public void run() {
            onContentChanged();
        }
    };

    private final Runnable mObserver = new Runnable() {
        @Override
        public void run() {
            mHandler.post(mContentChanged);
        }
    };

    public ModelLoader(Context context, From from) {
        super(context);
        mFrom = from;
    }

    @Override
    public List<T> loadInBackground() {
        return mFrom.execute();
    }

    @Override
    public void deliverResult(List<T> data) {
        if (isReset()) {
            return;
        }
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        Model.addObserver(mFrom.getModelType(), mObserver);
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        Model.removeObserver(mFrom.getModelType(), mObserver);
        mHandler.removeCallbacks(mContentChanged);
        mData = null;
    }
}
