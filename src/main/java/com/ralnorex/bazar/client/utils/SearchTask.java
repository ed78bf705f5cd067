/*
 * Filters a copy of a list on a background thread and hands the matches to the UI thread in
 * portions. onPortionProcessed receives each portion, and onSearchFinished runs only if the search
 * was not cancelled.
 */
package com.ralnorex.bazar.client.utils;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchTask<L, Q> extends AsyncTask<Q, List<L>, Boolean> {
    private List<L> data;
    private IFilter<L, Q> filter;
    private int portionQuantity;

    public SearchTask(final List<L> data, final IFilter<L, Q> filter, final int portionQuantity) {
        this.data = new ArrayList<L>(data);
        this.filter = filter;
        this.portionQuantity = portionQuantity;
    }

    @Override
    protected Boolean doInBackground(final Q... objects) {
        Q query = objects[0];
        List<L> founded = new ArrayList<L>();

        for (int i = 0; i < data.size(); i++) {
            L object = data.get(i);

            if (filter.check(object, query)) {
                founded.add(object);
            }

            // A cancelled search stops before publishing the pending portion and returns false, so
            // onSearchFinished is skipped.
            if (isCancelled()) {
                break;
            }

            // Publishes at index 0, every portionQuantity items and at the last item; with
            // portionQuantity 3 and 7 items, portions end at indices 0, 3 and 6, so the first
            // holds at most one match. portionQuantity must not be zero.
            if (i % portionQuantity == 0 || i == data.size() - 1) {
                publishProgress(founded);
                founded = new ArrayList<L>();
            }
        }

        return !isCancelled();
    }

    @Override
    protected final void onProgressUpdate(final List<L>... values) {
        onPortionProcessed(values[0]);
    }

    @Override
    protected final void onPostExecute(final Boolean finished) {
        if (finished) {
            onSearchFinished();
        }
    }

    public abstract void onPortionProcessed(List<L> portion);

    public abstract void onSearchFinished();

    public static interface IFilter<T, T2> {
        public boolean check(T item, T2 query);
    }
}
