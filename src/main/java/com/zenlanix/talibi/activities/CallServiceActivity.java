/*
 * Fills a list from SettingsHelper's call services and, on a tap, starts a direct phone call to
 * that service's number with ACTION_CALL. ACTION_CALL needs the call permission, unlike opening
 * the dialer.
 */
package com.zenlanix.talibi.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.zenlanix.talibi.R;
import com.zenlanix.talibi.adapters.CallServiceAdapter;
import com.zenlanix.talibi.helpers.RecyclerItemClickListener;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.models.CallService;

import java.util.ArrayList;

/**
 * The emergency and public services with their numbers; a tap calls one.
 */
public class CallServiceActivity extends AppCompatActivity implements RecyclerItemClickListener.OnItemClickListener {

    /**
     * Holds the same items in the same order as the adapter, so a tapped row's position indexes
     * straight into it.
     */
    private final ArrayList<CallService> mServices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_service);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.call_services));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        CallServiceAdapter adapter = new CallServiceAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, this));
        // Services are copied into mServices before the adapter gets them, which keeps both lists
        // in step for onItemClick.
        mServices.addAll(SettingsHelper.getCallServices());
        adapter.addItems(mServices);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Builds a tel: URI from the number, e.g. a number 123 gives tel:123; long presses do
        // nothing.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mServices.get(position).getNumber())));
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; other menu items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
