/*
 * Shows the bus lines that serve one stop, which arrives as a Place extra, together with each
 * line's upcoming passes. onCreate sets up the list and calls loadData. loadData hides the header,
 * shows the loader, clears the adapter and requests the stop by its id. onResponseCompleted hands
 * the JSON to a background task that builds a BusStop, and onPostExecute fills mBuses and the
 * adapter in the same order. Tapping a row opens BusActivity with that Bus; if it returns a new
 * place under EXTRA_PLACE, the name is updated and loadData runs again for that place.
 */
package com.zenlanix.talibi.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.adapters.StopBusAdapter;
import com.zenlanix.talibi.helpers.RecyclerItemClickListener;
import com.zenlanix.talibi.models.Bus;
import com.zenlanix.talibi.models.BusLine;
import com.zenlanix.talibi.models.BusPass;
import com.zenlanix.talibi.models.BusStop;
import com.zenlanix.talibi.models.Place;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class BusLineActivity extends AppCompatActivity implements OnNetResponse {

    public static final String EXTRA_BUS_LINE = "extra_bus_line";
    public static final String EXTRA_PLACE = "extra_place";

    private StopBusAdapter mAdapter;
    /**
     * Holds the same buses as the adapter, in the same order, so a tapped row position picks out
     * the Bus to open.
     */
    private ArrayList<Bus> mBuses = new ArrayList<>();
    private BusLine mBusLine;
    private View mLoader;
    private View mHeader;
    private Place mPlace;
    private TextView nameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_line);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must be read before anything else uses mPlace, because both the name view and the
        // request URL depend on it.
        mPlace = getIntent().getParcelableExtra(EXTRA_PLACE);
        mHeader = findViewById(R.id.header);
        mLoader = findViewById(R.id.loader);
        setTitle(getString(R.string.bus_stop));
        nameView = (TextView) findViewById(R.id.name);
        nameView.setText(mPlace.getName());
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        Intent intent = new Intent(BusLineActivity.this,BusActivity.class);
                        // The row position matches mBuses because onPostExecute adds the same list
                        // to both mBuses and the adapter.
                        intent.putExtra("extra_bus", mBuses.get(position));

                        // Request code 10 is the code onActivityResult checks for.
                        startActivityForResult(intent,10);
                    }

                    @Override public void onItemLongClick(View view, int position) {
                    }
                })
        );

        mAdapter = new StopBusAdapter(this);
        recyclerView.setAdapter(mAdapter);

        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the screen opened by a row tap, and only one that carries
        // a place, is handled; any other result leaves the current stop on screen.
        if(requestCode == 10 && resultCode == RESULT_OK && data.hasExtra(EXTRA_PLACE)) {
            mPlace = data.getParcelableExtra(EXTRA_PLACE);
            nameView = (TextView) findViewById(R.id.name);
            nameView.setText(mPlace.getName());
            loadData();
        }
    }

    private void loadData() {
        mHeader.setVisibility(View.INVISIBLE);
        mLoader.setVisibility(View.VISIBLE);
        // Clearing first keeps the previous stop's rows off screen while the new request runs.
        mAdapter.clearItems();
        NetRequest netRequest = new NetRequest(this);
        netRequest.setOnNetResponseListener(this);
        // The tag comes back to both callbacks, but neither reads it here.
        netRequest.setTag("bus");
        netRequest.load(App.getUrl("http://transit.example/api/bus_stop/" + mPlace.getId()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes this activity, and every other item goes to the default handling.
        boolean done = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            done = true;
        }

        if (!done) {
            done = super.onOptionsItemSelected(item);
        }

        return done;
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        App.debug("BusLineActivity", response.toString());
        // Parsing runs on a background thread. The loader is hidden here already, but the header
        // only appears once onPostExecute runs.
        new BusResultTask().execute(response);
        mLoader.setVisibility(View.GONE);
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        mLoader.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.server_response_error), Toast.LENGTH_LONG).show();
    }

    private class BusResultTask extends AsyncTask<JsonObject, Void, BusStop> {

        @Override
        protected BusStop doInBackground(JsonObject... params) {

            JsonObject response = params[0];
            // Only the first element of "entries" is read, and it is treated as the stop for the
            // requested id.
            JsonObject stopObj = response.get("entries").getAsJsonArray().get(0).getAsJsonObject();
            BusStop stop = new BusStop();
            stop.setName(stopObj.get("name").getAsString());
            stop.setAddress(stopObj.get("address").getAsString());
            // Parsing Bus List
            JsonArray busesArray = stopObj.get("bus_lines").getAsJsonArray();
            ArrayList<Bus> buses = new ArrayList<>();
            for (int i = 0; i < busesArray.size(); i++) {
                JsonObject busObj = busesArray.get(i).getAsJsonObject();
                Bus bus = Bus.fromJson(busObj);
                // Each bus line's "next_bus_pass" array becomes its list of BusPass objects, each
                // holding a direction name and a wait time kept as a string.
                JsonArray passesArray = busObj.get("next_bus_pass").getAsJsonArray();
                ArrayList<BusPass> busPasses = new ArrayList<>();
                for (int j = 0; j < passesArray.size(); j++) {
                    JsonObject busPassObj = passesArray.get(j).getAsJsonObject();
                    BusPass pass = new BusPass();
                    pass.setDirectionName(busPassObj.get("direction_name").getAsString());
                    pass.setWaitTime(busPassObj.get("wait_time").getAsString());
                    busPasses.add(pass);
                }
                bus.setPasses(busPasses);
                buses.add(bus);
            }
            stop.setBuses(buses);

            return stop;
        }

        @Override
        protected void onPostExecute(BusStop busStop) {
            super.onPostExecute(busStop);
            // Runs on the main thread, so mBuses and the adapter change together before a later
            // tap can index them.
            mBuses.clear();
            mLoader.setVisibility(View.GONE);
            mHeader.setVisibility(View.VISIBLE);
            mBuses.addAll(busStop.getBuses());
            mAdapter.addItems(busStop.getBuses());
        }
    }

}
