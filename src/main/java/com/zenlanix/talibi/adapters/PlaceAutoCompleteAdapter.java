/*
 * Data source for an autocomplete field. The Filter runs on a background thread, fetches
 * predictions for the typed text over HTTP, and publishes them on the UI thread by swapping in a
 * new items list. Each prediction keeps its place id and a title; the title is both the row text
 * and the text put into the field when a row is chosen.
 */
package com.zenlanix.talibi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.models.GooglePlaceAddress;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Suggestions for a typed address, from Google's place-autocomplete web API, as
 * SelectAddressActivity asks for them.
 */
public class PlaceAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    /**
     * Not final, because publishResults swaps in a new list instead of editing this one.
     */
    private ArrayList<GooglePlaceAddress> items = new ArrayList<>();

    public PlaceAutoCompleteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public GooglePlaceAddress getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, because place ids are strings.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; the platform row layout is a TextView, so the cast holds.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
        view.setText(items.get(position).getTitle());
        return view;
    }

    /**
     * Blocking HTTP call, so it must run off the UI thread, as performFiltering does. It reads
     * each prediction's place_id and description. On an encoding error or any runtime error
     * (network, parsing, a missing field) it logs the error and returns what it had collected so
     * far.
     */
    private ArrayList<GooglePlaceAddress> predictions(String input) {
        ArrayList<GooglePlaceAddress> found = new ArrayList<>();
        try {
            String body = HttpRequest.get("https://maps.googleapis.com/maps/api/place/autocomplete/json?input="
                    + URLEncoder.encode(input, "UTF-8") + "&components=country:sn&language=fr&sensor=false&key="
                    + context.getString(R.string.google_api_key)).body();
            JsonArray array = new JsonParser().parse(body).getAsJsonObject().get("predictions").getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonObject prediction = array.get(i).getAsJsonObject();
                found.add(new GooglePlaceAddress(prediction.get("place_id").getAsString(), prediction.get("description").getAsString()));
            }
        } catch (UnsupportedEncodingException | RuntimeException e) {
            App.error("PlaceAutoCompleteAdapter", "No predictions for " + input + ": " + e.getMessage());
        }
        return found;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint yields an empty result without any request.
                ArrayList<GooglePlaceAddress> found = constraint == null ? new ArrayList<GooglePlaceAddress>() : predictions(constraint.toString());
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, so swapping the reference here is what the list view sees
                // at once.
                items = (ArrayList<GooglePlaceAddress>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Puts the chosen prediction's title into the text field.
                return ((GooglePlaceAddress) resultValue).getTitle();
            }
        };
    }
}
