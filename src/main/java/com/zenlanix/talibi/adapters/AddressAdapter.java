/*
 * Lists a user's addresses in a RecyclerView, mixing header rows with address rows by each
 * AddressItem's type, and lets the user edit or delete an address from a row's popup menu. Editing
 * hands the Address to SelectAddressActivity. Deleting goes through deleteOnServer, which either
 * handles the address at once or sends a request whose reply comes back to this adapter through
 * OnNetResponse, with the Address carried as the request tag. Either path ends in
 * handleOnAddressDeleted, which saves or deletes the address and then reports it to the hosting
 * context.
 */
package com.zenlanix.talibi.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.activities.SelectAddressActivity;
import com.zenlanix.talibi.models.Address;
import com.zenlanix.talibi.models.AddressItem;
import com.zenlanix.talibi.models.Position;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder> implements OnNetResponse {

    private static final String LOG_TAG = "AddressAdapter";
    /**
     * The hosting context, told of each address once handleOnAddressDeleted has saved or deleted
     * it.
     */
    private final OnAddressDeleted mListener;
    /**
     * Built on first use and then reused; the user cannot cancel it, so only hideProgressDialog
     * closes it.
     */
    private MaterialDialog progressDialog;

    public interface OnAddressDeleted {
        void onAddressItemDeleted(Address address);
    }

    private final Context context;
    private ArrayList<AddressItem> items = new ArrayList<AddressItem>();

    public AddressAdapter(Context context) {
        // The cast throws ClassCastException when the context does not implement OnAddressDeleted.
        mListener = (OnAddressDeleted) context;
        this.context = context;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView addressTitle;
        TextView addressDescription;
        ImageView addressIcon;
        View separator;
        ImageView moreButton;

        ViewHolder(View itemView) {
            super(itemView);
            addressTitle = (TextView) itemView.findViewById(R.id.address_title);
            addressDescription = (TextView) itemView.findViewById(R.id.address_description);
            addressIcon = (ImageView) itemView.findViewById(R.id.address_img);
            separator = itemView.findViewById(R.id.separator);
            moreButton = (ImageView) itemView.findViewById(R.id.more);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // View type 1 is an address row; any other value from getItemViewType gets the header
        // layout.
        if (viewType == 1) {
            v = LayoutInflater.from(context).inflate(R.layout.address_row_item, parent, false);
            return new ViewHolder(v);
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.address_header_row_item, parent, false);
            return new ViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final AddressItem item = items.get(position);
        final Address address = item.getAddress();
        holder.addressTitle.setText(address.getTitle());
        // Only type 1 rows get a description, an icon and a working menu button; other rows only
        // get their title.
        if (item.getType() == 1) {
            holder.addressDescription.setText(address.getDescription());
            if (address.getType().equals("main")) {
                // A main address at position 1 gets the home icon and one anywhere else the work
                // icon, so with main addresses at positions 1 and 2, position 1 shows home and
                // position 2 shows work.
                if (position == 1) {
                    holder.addressIcon.setImageResource(R.drawable.ic_home_icon);
                } else {
                    holder.addressIcon.setImageResource(R.drawable.ic_work_icon);
                }
            } else {
                holder.addressIcon.setImageResource(R.drawable.ic_location_icon);
            }
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(context, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_address_popup, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        // Here item is the MenuItem, shadowing the row's AddressItem; returning
                        // true marks every click as handled, even for ids matching neither action.
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.action_edit) {
                                Intent intent = new Intent(context, SelectAddressActivity.class);
                                intent.putExtra(SelectAddressActivity.EXTRA_ADDRESS, address);
                                context.startActivity(intent);
                            } else if (item.getItemId() == R.id.action_delete) {
                                deleteOnServer(address);
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        AddressItem item = items.get(position);
        return item.getType();
    }

    public void addItems(ArrayList<AddressItem> addressItems) {
        // Replaces the list rather than appending, then redraws every row.
        this.items.clear();
        this.items.addAll(addressItems);
        notifyDataSetChanged();
    }

    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }


    private void showErrorMessage(String msg) {
        new MaterialDialog.Builder(context)
                .title(R.string.error)
                .content(msg)
                .positiveText(R.string.ok)
                .show();
    }

    private void createProgressDialog() {
        this.progressDialog = new MaterialDialog.Builder(context)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .content(R.string.deleting)
                .progress(true, 0)
                .build();
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            createProgressDialog();
        }
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }
    }


    private void deleteOnServer(final Address address) {
        // When isConnected is false no request is made: the progress dialog is shown and the
        // address goes straight to handleOnAddressDeleted, which then takes its fireBase branches.
        if(!App.instance().isConnected()) {
            showProgressDialog(); handleOnAddressDeleted(address); return;
        }
        // Only reached when isConnected is true; an inactive network stops the delete with an
        // error and leaves the address untouched.
        if(!App.instance().isNetworkActive()) {
            showErrorMessage(context.getString(R.string.network_error));
            return;
        }
        NetRequest netRequest = new NetRequest(context);
        // The tag comes back in onResponseCompleted or onResponseFailed, which is how a reply
        // finds the address it belongs to.
        netRequest.setTag(address);
        netRequest.setOnNetResponseListener(this);
        netRequest.load("http://api.example/api/android/v2/address/delete?id=" + address.getId());
    }

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        App.debug(LOG_TAG, "Server Response >> " + response.toString());
        Address address = (Address) tag;
        // Only a status of "ok" counts as deleted; any other status shows an error and leaves the
        // address as it was.
        if(response.get("status").getAsString().equals("ok")) {
            handleOnAddressDeleted(address);
        } else {
            showErrorMessage(context.getString(R.string.deleteing_address_error));
        }
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        // A failed request leaves the address unchanged; no progress dialog was shown on this
        // path, so none needs hiding.
        App.error(LOG_TAG, error.toString()+" | "+responseText);
        showErrorMessage(context.getString(R.string.server_response_error));
    }

    private void handleOnAddressDeleted(Address address) {
        // if it's main then delete by update
        if(address.getType().equals("main")) {
            App.debug(LOG_TAG, "HandlerOnAddressDeleted >> Deleting address by update");
            // A main address is kept but reset to an empty Position and the not-defined title,
            // then saved, so it still exists after a delete.
            address.setPosition(new Position());
            address.setTitle(context.getString(R.string.address_not_defined));
            // The store is chosen as in deleteOnServer: the fireBase methods when isConnected is
            // false, save or delete otherwise.
            if(!App.instance().isConnected()) {
                address.fireBaseSave();
            } else {
                address.save();
            }
        } else {
            App.debug(LOG_TAG, "HandlerOnAddressDeleted >> Deleting address locally");
            if(!App.instance().isConnected()) {
                address.fireBaseDelete();
            } else {
                address.delete();
            }
        }
        // The listener gets the Address after it was saved or deleted, so a main address already
        // carries its reset title and position; the adapter does not remove the row itself.
        if (mListener != null) {
            mListener.onAddressItemDeleted(address);
        }
        // Does nothing when the dialog was never built or is not showing, as on the request path.
        hideProgressDialog();
    }
}
