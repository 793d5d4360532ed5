/*
 * The indicator is given through setLoadingIndicator. It is shown when filtering starts and hidden
 * when the filter reports its result count, including a count of zero. With no indicator set, the
 * view behaves as a plain AppCompatAutoCompleteTextView.
 */
package com.zenlanix.talibi.helpers;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * An AutoCompleteTextView that shows its loading indicator while its adapter filters.
 */
public class AutoCompleteLoading extends AppCompatAutoCompleteTextView {

    private ProgressBar loadingIndicator;

    public AutoCompleteLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
        // The indicator is made visible before super starts the adapter's filter, so it is already
        // showing while results are computed.
        super.performFiltering(text, keyCode);
    }

    @Override
    public void onFilterComplete(int count) {
        if (loadingIndicator != null) loadingIndicator.setVisibility(View.GONE);
        super.onFilterComplete(count);
    }
}
