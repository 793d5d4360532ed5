/*
 * Shows driver reviews in a RecyclerView, each with the review's photo, a star image and status
 * text derived from its rate, the review text and its date formatted by DateUtils. addItem,
 * updateItem and removeItem change one row and notify only that position, while addItems and clear
 * redraw the whole list.
 */
package com.zenlanix.talibi.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.helpers.DateUtils;
import com.zenlanix.talibi.models.Review;

import java.util.ArrayList;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ViewHolder> {
    private final Context context;
    private ArrayList<Review> items = new ArrayList<Review>();

    public ReviewAdapter(Context context) {
        this.context = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
       private ImageView photo;
       private TextView date;
       private TextView ratingStatus;
       private ImageView rating;
       private TextView content;

        public ViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.photo);
            date = (TextView) itemView.findViewById(R.id.date);
            ratingStatus = (TextView) itemView.findViewById(R.id.rating_status);
            rating = (ImageView) itemView.findViewById(R.id.rating);
            content = (TextView) itemView.findViewById(R.id.content);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.review_row_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Review review = items.get(position);
        // Loaded through the App's shared image loader with its default options.
        App.instance().getImageLoader().displayImage(review.getPhoto(), holder.photo);
        // The rate is rounded up, so 3.2 counts as 4 stars and shows great_driver. Anything above
        // 5 shows 5 stars. A rate of 0 or less shows neither status text nor stars.
        double numStars = Math.ceil(review.getRate());

        if(numStars >= 5) {
            holder.ratingStatus.setText(context.getString(R.string.awesome_driver));
            holder.rating.setImageResource(R.drawable.star5);
        } else if(numStars >= 4) {
            holder.ratingStatus.setText(context.getString(R.string.great_driver));
            holder.rating.setImageResource(R.drawable.star4);
        } else if(numStars >= 3) {
            holder.ratingStatus.setText(context.getString(R.string.cool_driver));
            holder.rating.setImageResource(R.drawable.star3);
        } else if(numStars >= 2) {
            holder.ratingStatus.setText(context.getString(R.string.medium_driver));
            holder.rating.setImageResource(R.drawable.star2);
        } else if(numStars >= 1) {
            holder.ratingStatus.setText(context.getString(R.string.bad_driver));
            holder.rating.setImageResource(R.drawable.star1);
        } else {
            // Both are cleared so a recycled row does not keep the stars or status of an earlier
            // review.
            holder.ratingStatus.setText(null);
            holder.rating.setImageDrawable(null);
        }

        holder.content.setText(review.getContent());
        holder.date.setText(DateUtils.getTimeAgo(context, review.getDate()));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The new review's position is the size before adding, so with 3 reviews it lands at 3 and
     * notifyItemInserted(3) matches it.
     */
    public void addItem(Review input) {
        int lastPosition = items.size();
        items.add(input);
        notifyItemInserted(lastPosition);
    }

    /**
     * The position must lie between 0 and size-1, or ArrayList throws IndexOutOfBoundsException;
     * removeItem has the same rule.
     */
    public void updateItem(int position, Review input) {
        items.set(position, input);
        notifyItemChanged(position);
    }

    public void removeItem(int position) {
        // Later rows shift up by one, so removing position 1 from a, b, c moves c from 2 to 1.
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /**
     * Clears before adding, so the list is replaced, then every row is redrawn.
     */
    public void addItems(ArrayList<Review> data) {
        this.items.clear();
        this.items.addAll(data);
        notifyDataSetChanged();
    }
}
