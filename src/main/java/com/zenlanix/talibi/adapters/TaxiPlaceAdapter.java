package com.zenlanix.talibi.adapters;

import android.content.Context;

/**
 * Lists the places that Google suggests for a ride, as stops are listed: name and description.
 */
public class TaxiPlaceAdapter extends StopSearchAdapter {

    public TaxiPlaceAdapter(Context context) {
        super(context);
    }
}
