/*
 * Fills a RecyclerView list of WiFireHotspot rows and forwards taps to MainActivity.
 * onCreateViewHolder inflates an item_wifi_list row through inflateViewHolder, and
 * onBindViewHolder hands each position to bindHotspot, which sets the label, icons, action text
 * and a connectionState code for that row. Rows with a positive signal level get a connect prompt.
 * The other rows show the distance from the user's last known location, computed by
 * LocationUtils.distanceTo and formatted here. The adapter keeps the list it was given, so a tap
 * looks up its hotspot in that same list at tap time.
 */
package in.jio.wifi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensadex.wifire.WiFireHotspot;

import java.util.ArrayList;

public class HotspotAdapter extends RecyclerView.Adapter<HotspotAdapter.HotspotViewHolder> {
    /**
     * The list passed in by the caller is stored as given, and bindHotspot and onClick both index
     * into it.
     */
    private ArrayList<WiFireHotspot> hotspots;
    /**
     * Used for string resources in formatDistance and, when it is a MainActivity, as the target of
     * row taps.
     */
    private Context context;

    public HotspotAdapter(ArrayList<WiFireHotspot> hotspots, Context context) {
        this.hotspots = hotspots;
        this.context = context;
    }

    /**
     * Turns meters into a two-decimal label with the navigate suffix, where -1 is the value
     * LocationUtils.distanceTo returns without a location. Above 1000 the value is shown in km:
     * 1234.567 gives round(123.4567)=123, then 1.23 km. Otherwise it stays in m: 512.345 gives
     * round(51234.5)=51235, then 512.35 m. Exactly 1000 takes this branch and shows 1000.0 m.
     */
    private String formatDistance(double distance) {
        if (distance == -1)
            return "Far far away!";
        else if (distance > 1000) {
            return String.valueOf(
                    Math.round(distance / 1000 * 100) / (float) 100)
                    + " km "
                    + context.getString(R.string.prompt_navigate_suffix);
        }

        return String.valueOf(
                Math.round(distance * 100) / (float) 100)
                + " m "
                + context.getString(R.string.prompt_navigate_suffix);
    }

    @Override
    public int getItemCount() {
        return hotspots.size();
    }


    public HotspotViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wifi_list, parent,
                false);
        return new HotspotViewHolder(view);
    }


    @Override
    public void onBindViewHolder(HotspotViewHolder holder, int position) {
        bindHotspot(holder, position);
    }


    public void bindHotspot(HotspotViewHolder holder, int position) {
        // The name is preferred as the row label, and the SSID is used when the name is null.
        WiFireHotspot hotspot = hotspots.get(position);
        if (hotspot.getName() != null) {
            holder.ssidText.setText(hotspot.getName());
        } else {
            holder.ssidText.setText(hotspot.getSsid());
        }
        // Holders are recycled, so a row highlighted before is reset here.
        holder.itemLayout.setBackgroundResource(R.color.white);
        // A positive getSignalLevel(4) takes the connect branch; the connectionState of 101 or 100
        // set here is what onClick passes to MainActivity.onHotspotClicked.
        if (hotspot.getSignalLevel(4) > 0) {
            holder.connectionState = 101;
            holder.actionText.setText(R.string.prompt_connect);
            // The first row is highlighted.
            if (position == 0) {
                // Only position 0 gets the full-strength icon and the highlight; every other row
                // in this branch gets the low-strength icon whatever its level.
                holder.signalIcon.setImageResource(R.drawable.wifi_full_strength);
                holder.promptIcon.setImageResource(R.drawable.ic_tap_to_connect);
                holder.itemLayout.setBackgroundResource(R.color.highlight);
            } else {
                holder.signalIcon.setImageResource(R.drawable.wifi_low_strength);
                holder.promptIcon.setImageResource(R.drawable.ic_tap_to_connect_dark);
            }
        } else {
            holder.connectionState = 100;
            // Rows that fail the signal check show distance instead; distance is -1 without a
            // location fix, which formatDistance turns into its fallback text.
            double distance = LocationUtils.distanceTo(hotspot.getLatitude(), hotspot.getLongitude());
            holder.signalIcon.setImageResource(R.drawable.ic_place);
            holder.actionText.setText(formatDistance(distance));
            holder.promptIcon.setImageResource(R.drawable.navigate_a_to_b);
        }
    }


    @Override
    public HotspotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public class HotspotViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView ssidText;
        TextView actionText;
        ImageView signalIcon;
        ImageView promptIcon;
        LinearLayout itemLayout;
        /**
         * Overwritten by bindHotspot on every bind, so it matches the hotspot last bound to this
         * holder.
         */
        int connectionState;

        public HotspotViewHolder(View itemView) {
            super(itemView);
            ssidText = (TextView) itemView.findViewById(R.id.wifi_ssid);
            actionText = (TextView) itemView.findViewById(R.id.prompt_action);
            signalIcon = (ImageView) itemView.findViewById(R.id.identifier);
            promptIcon = (ImageView) itemView.findViewById(R.id.prompt_icon);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.item_layout);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() is the holder's adapter position, NO_POSITION while the list is updated.
            if (getAdapterPosition() != RecyclerView.NO_POSITION && getAdapterPosition() < hotspots.size()) {
                WiFireHotspot tapped = hotspots.get(getAdapterPosition());
                // Taps are dropped when the adapter was built with any context other than a
                // MainActivity.
                if (context instanceof MainActivity)
                    ((MainActivity) context).onHotspotClicked(tapped, connectionState);
            }
        }
    }
}
