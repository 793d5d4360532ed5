/*
 * Reads the signed-in user's addresses from the local database and shows them as typed rows:
 * header items (type 0) that wrap an Address carrying only a title, and address items (type 1). A
 * reload is started from onResume, from the result of the add-address screen, or from the
 * adapter's delete callback. Each reload builds the full list anew from the database rather than
 * editing the list already shown.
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

import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.adapters.AddressAdapter;
import com.zenlanix.talibi.helpers.database.Database;
import com.zenlanix.talibi.models.Address;
import com.zenlanix.talibi.models.AddressItem;

import java.util.ArrayList;

/**
 * The user's addresses from the local database: a header, the two main ones (home, then work), a
 * header, the others. New ones are added through SelectAddressActivity; the list is read again
 * when a screen it opened returns and after a delete.
 */
public class AddressActivity extends AppCompatActivity implements AddressAdapter.OnAddressDeleted, View.OnClickListener {

    /**
     * Request code that onActivityResult matches to recognise the add-address screen's answer.
     */
    private static final int NEW_ADDRESS_REQUEST = 1;

    private AddressAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.my_addresses));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new AddressAdapter(this);
        recyclerView.setAdapter(mAdapter);
        findViewById(R.id.add_address_button).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAddresses();
    }

    /**
     * Header rows reuse Address so the adapter takes a single item class; view type 0 marks them,
     * while real addresses use 1.
     */
    private static AddressItem header(String title) {
        Address address = new Address();
        address.setTitle(title);
        return new AddressItem(0, address);
    }

    /**
     * Queries rows whose user_id is the stored user's id, ordered by id, then makes two passes so
     * main addresses come first; e.g. ids 1 home (main), 2 gym (other), 3 work (main) give header,
     * home, work, header, gym.
     */
    private void loadAddresses() {
        Address model = new Address();
        ArrayList<Address> addresses = model.fromCursor(Database.instance().fetch(model.table(), null, "user_id=?",
                new String[]{String.valueOf(App.instance().getStoredUser().getId())}, null, null, "id", null));
        ArrayList<AddressItem> items = new ArrayList<>();
        items.add(header(getString(R.string.main_addresses)));
        for (Address address : addresses)
            if ("main".equals(address.getType())) items.add(new AddressItem(1, address));
        items.add(header(getString(R.string.other_addresses)));
        // Uses !"main".equals(...), so an address with a null type falls into this second group
        // instead of failing.
        for (Address address : addresses)
            if (!"main".equals(address.getType())) items.add(new AddressItem(1, address));
        mAdapter.addItems(items);
    }

    @Override
    public void onClick(View v) {
        startActivityForResult(new Intent(this, SelectAddressActivity.class), NEW_ADDRESS_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The new address is only logged; the list is refreshed from the database below whatever
        // the result code, so a cancelled add still reloads.
        if (requestCode == NEW_ADDRESS_REQUEST && resultCode == RESULT_OK && data != null && data.hasExtra("extra_address")) {
            Address address = data.getParcelableExtra("extra_address");
            App.debug("AddressActivity", "New address >> " + address.toString());
        }
        loadAddresses();
    }

    @Override
    public void onAddressItemDeleted(Address address) {
        loadAddresses();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
