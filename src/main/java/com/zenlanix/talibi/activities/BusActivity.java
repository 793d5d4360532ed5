/*
 * Reads the Bus from the intent and shows its name with its operator and, when there are any, its
 * passes in the bus's background colour. It then fetches the line's stops from the bus-info
 * endpoint. The first entry of the response is turned into Place objects kept in mStops, whose
 * indices match the adapter rows, so a tap looks its stop up by position. On failure the loader is
 * hidden and an error view is shown.
 */
package com.zenlanix.talibi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.adapters.BusPassAdapter;
import com.zenlanix.talibi.adapters.StopSearchAdapter;
import com.zenlanix.talibi.helpers.RecyclerItemClickListener;
import com.zenlanix.talibi.models.Bus;
import com.zenlanix.talibi.models.BusLine;
import com.zenlanix.talibi.models.BusStopLine;
import com.zenlanix.talibi.models.BusStopLineStop;
import com.zenlanix.talibi.models.Place;

import java.util.ArrayList;

/**
 * The stops of the bus line passed in "extra_bus", in the line's order, with the line's next
 * passes when the bus carries them. A tapped stop is returned as "extra_place"; started with
 * "extra_no_result" = "yes", the stop opens in BusLineActivity instead.
 */
public class BusActivity extends AppCompatActivity implements OnNetResponse {

    private static final String LOG_TAG = "BusActivity";

    /**
     * Backs tap lookups and must hold the same places in the same order as the adapter, which is
     * why the adapter is filled from it.
     */
    private final ArrayList<Place> mStops = new ArrayList<>();
    private StopSearchAdapter mAdapter;
    private View mLoader;
    /**
     * True only for the exact string "yes"; any other value, or no extra, means the tapped stop is
     * returned to the caller.
     */
    private boolean mNoResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bus bus = getIntent().getParcelableExtra("extra_bus");
        mNoResult = "yes".equals(getIntent().getStringExtra("extra_no_result"));
        setTitle(getString(R.string.bus_line));
        ((TextView) findViewById(R.id.name)).setText(bus.getName() + " - " + bus.getOperator().getName());
        mLoader = findViewById(R.id.loader);

        RecyclerView passes = (RecyclerView) findViewById(R.id.passes);
        // When the bus has no passes, or a null list, the passes view is hidden rather than left
        // empty.
        if (bus.getPasses() != null && !bus.getPasses().isEmpty()) {
            // A BusLine built just to carry the bus's background colour to the pass rows.
            BusLine busLine = new BusLine();
            busLine.setColor(bus.getBgColor());
            BusPassAdapter passAdapter = new BusPassAdapter(this, busLine);
            passes.setLayoutManager(new LinearLayoutManager(this));
            passes.setAdapter(passAdapter);
            passAdapter.addItems(bus.getPasses());
        } else {
            passes.setVisibility(View.GONE);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new StopSearchAdapter(this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Place stop = mStops.get(position);
                // Browse mode opens the stop in its own screen and keeps this one open; otherwise
                // the stop goes back as the result and this screen closes.
                if (mNoResult) {
                    Intent intent = new Intent(BusActivity.this, BusLineActivity.class);
                    intent.putExtra(BusLineActivity.EXTRA_PLACE, stop);
                    startActivity(intent);
                } else {
                    Intent result = new Intent();
                    result.putExtra(BusLineActivity.EXTRA_PLACE, stop);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // The request starts only after the adapter exists, since its answer fills mAdapter in
        // onResponseCompleted.
        NetRequest request = new NetRequest(this);
        request.setOnNetResponseListener(this);
        request.load(App.getUrl(App.BUS_INFO_URL + bus.getId()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        mLoader.setVisibility(View.GONE);
        // Only the first element of the "entries" array is read as the line.
        BusStopLine line = BusStopLine.fromJson(response.get("entries").getAsJsonArray().get(0).getAsJsonObject());
        // Cleared before refilling, so a repeated response does not add the stops twice.
        mStops.clear();
        for (BusStopLineStop stop : line.getStops()) {
            Place place = new Place();
            place.setId(String.valueOf(stop.getId()));
            place.setName(stop.getName());
            place.setDescription(stop.getDescription());
            place.setPosition(stop.getPosition());
            mStops.add(place);
        }
        mAdapter.addItems(mStops);
    }

    @Override
    public void onResponseFailed(NetError netError, String content, Object tag) {
        // The failure is logged through NetError.toString; the content and tag are not used.
        App.error(LOG_TAG, netError.toString());
        mLoader.setVisibility(View.GONE);
        findViewById(R.id.error).setVisibility(View.VISIBLE);
    }
}
