/*
 * Lists the bus lines serving a stop in a RecyclerView: each row shows the line's name and
 * operator beside a circle painted in the line colour, with one inflated sub-row per upcoming
 * pass. onBindViewHolder colours the circle and rebuilds the pass sub-rows through createPassView,
 * which paints each wait-time label in the same line colour. clearItems and addItems both reset
 * the list and rebind every row.
 */
package com.zenlanix.talibi.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.models.Bus;
import com.zenlanix.talibi.models.BusPass;

import java.util.ArrayList;

public class StopBusAdapter extends RecyclerView.Adapter<StopBusAdapter.ViewHolder> {

    private static final String LOG_TAG = "StopBusAdapter";
    private final Context context;
    private ArrayList<Bus> items = new ArrayList<>();

    public StopBusAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.bus_line_row_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Bus line = items.get(position);

        // Reports the raw colour string through App.debug before the parse below, which throws on
        // a malformed value.
        App.debug(LOG_TAG, "Line Color " + line.getBgColor());

        // The circle's drawable type depends on the layout, so the line color is set through
        // whichever setter matches. The color string is hex without '#', and a malformed value
        // makes parseColor throw. mutate keeps this row's colour off the drawable state that the
        // other rows share.
        final Drawable background = holder.busLineCircle.getBackground().mutate();
        if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background).getPaint().setColor(Color.parseColor("#" + line.getBgColor()));
        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(Color.parseColor("#" + line.getBgColor()));
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).setColor(Color.parseColor("#" + line.getBgColor()));
        }

        holder.busLineName.setText(line.getName());
        holder.busLineOperator.setText(line.getOperator().getName());

        final ArrayList<BusPass> passes = line.getPasses();
        // A recycled holder still carries the pass views of the line it showed before, so the
        // container is emptied before this line's passes are added.
        holder.busLinePasses.removeAllViews();
        for (int i = 0; i < passes.size(); i++) {
            final BusPass pass = passes.get(i);
            // Only the last pass gets hasNext false: with 3 passes, i = 0 and 1 give true and i =
            // 2 gives false, which hides that sub-row's divider.
            final boolean hasNext = i + 1 < passes.size();
            holder.busLinePasses.addView(createPassView(line, pass, hasNext));
        }
    }

    private View createPassView(Bus line, BusPass pass, boolean hasNext) {
        // Inflated with no parent, so the sub-row root's layout_ attributes are not applied;
        // addView then gives it the container's default layout params.
        final View passView = LayoutInflater.from(context).inflate(R.layout.bus_line_pass_row_item, null);
        final TextView direction = (TextView)passView.findViewById(R.id.direction);
        final TextView time = (TextView)passView.findViewById(R.id.time);

        // A blank wait time is shown as "N/A"; the value must not be null, since isEmpty is called
        // on it.
        time.setText(pass.getWaitTime().isEmpty() ? "N/A" :
                pass.getWaitTime());
        time.setBackgroundColor(Color.parseColor("#" + line.getBgColor()));
        direction.setText(Html.fromHtml("Direction <b>" + pass.getDirectionName() + "</b>"));

        final View divider = passView.findViewById(R.id.divider);
        // The divider is only ever hidden here and never reset, which holds because each pass view
        // is freshly inflated on every bind.
        if(!hasNext) {
            divider.setVisibility(View.GONE);
        }

        return passView;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clearItems() {
        // Empties the list so no rows are shown until addItems supplies new lines.
        items.clear();
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<Bus> lines) {
        items.clear();
        items.addAll(lines);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        LinearLayout busLineCircle;
        LinearLayout busLinePasses;
        TextView busLineName;
        TextView busLineOperator;
        public ViewHolder(View itemView) {
            super(itemView);
            busLineCircle = (LinearLayout)itemView.findViewById(R.id.bus_line_circle);
            busLinePasses = (LinearLayout)itemView.findViewById(R.id.bus_line_passes);
            busLineName = (TextView)itemView.findViewById(R.id.bus_line_name);
            busLineOperator = (TextView)itemView.findViewById(R.id.bus_line_operator);
        }
    }
}
