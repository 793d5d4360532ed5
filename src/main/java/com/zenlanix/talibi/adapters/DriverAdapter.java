/*
 * Lists drivers in a RecyclerView, each row showing the driver's photo, name, star rating and note
 * beside the vehicle's image and its brand and model. Both images load asynchronously through the
 * App's shared image loader, and addItems replaces the whole list.
 */
package com.zenlanix.talibi.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.helpers.Utils;
import com.zenlanix.talibi.models.Driver;
import com.zenlanix.talibi.models.DriverItem;
import com.zenlanix.talibi.models.Vehicle;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class DriverAdapter extends RecyclerView.Adapter<DriverAdapter.ViewHolder>  {

    private static final String LOG_TAG = "DriverAdapter";
    private final Context context;
    private ArrayList<DriverItem> items = new ArrayList<DriverItem>();
    private MaterialDialog progressDialog;


    public DriverAdapter(Context context) {
        this.context = context;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView displayName;
        ImageView vehicleImage;
        TextView vehicleBrandModel;
        TextView note;
        RatingBar ratingBar;

        ViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.photo);
            displayName = (TextView) itemView.findViewById(R.id.display_name);
            vehicleImage = (ImageView) itemView.findViewById(R.id.vehicle_image);
            vehicleBrandModel = (TextView) itemView.findViewById(R.id.vehicle_brand);
            note = (TextView) itemView.findViewById(R.id.note);
            ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
        }

    }

    @Override
    public DriverAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.driver_row_item, parent, false);
        return new DriverAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DriverAdapter.ViewHolder holder, int position) {
        // Built anew on every bind; the default photo stands in while loading, when the URI is
        // empty and when loading fails, and loaded images are cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_photo)
                .showImageOnFail(R.drawable.default_photo)
                .showImageOnLoading(R.drawable.default_photo)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();

        DriverItem item = items.get(position);
        Driver driver = item.getDriver();
        // The vehicle feeds both the brand text and the image, so every driver here needs one.
        Vehicle vehicle = driver.getVehicle();

        holder.displayName.setText(Utils.ucWords(driver.getDisplayName()));
        // Brand and model are joined with " - " first, so one Utils.ucWords call covers both.
        holder.vehicleBrandModel.setText(Utils.ucWords(vehicle.getBrand()+" - "+vehicle.getModel()));
        // Indicator mode makes the bar display-only, so a tap cannot change the shown rating.
        holder.ratingBar.setIsIndicator(true);
        holder.ratingBar.setRating(driver.getNumStars());
        holder.note.setText(String.valueOf(driver.getNote()));


        App.instance().getImageLoader().displayImage(driver.getPhoto(), holder.photo, options);
        // The vehicle image gets the loader's default options, without the placeholder and cache
        // settings used for the photo.
        App.instance().getImageLoader().displayImage(driver.getVehicle().getImage(), holder.vehicleImage);


    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }


    private void showErrorMessage(String msg) {
        new MaterialDialog.Builder(context)
                .title(R.string.error)
                .content(msg)
                .positiveText(R.string.ok)
                .show();
    }


    /**
     * Clears before adding, then redraws every row.
     */
    public void addItems(ArrayList<DriverItem> driversItems) {
        this.items.clear();
        this.items.addAll(driversItems);
        notifyDataSetChanged();
    }
}
