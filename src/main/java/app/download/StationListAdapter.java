/*
 * Builds one row per SpotData item showing its image, its name, an optional number and an optional
 * distance. Items whose id is in selectedIds are marked with a check mark and a red title. Images
 * are resolved through a PageDownloader created from the baseUrl string and loaded with Glide. The
 * showNumber flag can change after construction while showDistance stays fixed, and the item list
 * can be swapped through setItems.
 */
package app.download;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellelix.dev3.Option;
import com.mellelix.dev3.R;

import app.guide.data.SpotData;

import java.util.List;
import java.util.Set;

public class StationListAdapter extends BaseAdapter
{
    private Context context;
    private ImageView imageView;
    private LayoutInflater inflater;
    private List items;
    /**
     * This is checked with contains against SpotData.id, so an entry matches only when it equals
     * one of those ids.
     */
    private Set selectedIds;
    private boolean showDistance;
    private boolean showNumber;
    private ImageView checkView;
    private TextView distanceView;
    private TextView numberView;
    
    private PageDownloader fileStore;

    public void setItems(final List items) {
        this.items = items;
    }
    
    private TextView titleView;
    
    public StationListAdapter(final Context context, final List items, final boolean showDistance, final boolean showNumber, final Set selectedIds) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.showDistance = showDistance;
        this.showNumber = showNumber;
        this.selectedIds = selectedIds;
        this.fileStore = new PageDownloader(context, context.getString(R.string.baseUrl));
    }

    
    public void setShowNumber(final boolean showNumber) {
        this.showNumber = showNumber;
    }
    
    @Override
    public int getCount() {
        return this.items.size();
    }
    
    @Override
    public Object getItem(final int position) {
        return this.items.get(position);
    }
    
    @Override
    public long getItemId(final int position) {
        return position;
    }
    
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Every call inflates a new row and rebinds the view fields, so those fields only track
        // the latest row.
        final View row = this.inflater.inflate(R.layout.list_item_station, null);
        this.imageView = (ImageView)row.findViewById(R.id.image);
        this.titleView = (TextView)row.findViewById(R.id.title);
        this.distanceView = (TextView)row.findViewById(R.id.distance);
        this.numberView = (TextView)row.findViewById(R.id.number);
        this.checkView = (ImageView)row.findViewById(R.id.checked);
        final SpotData spotData = (SpotData)this.items.get(position);
        Glide.with(this.context).load(this.fileStore.fileFor(spotData.pngFile)).into(this.imageView);

        this.titleView.setText(spotData.name);
        Option.applyTextSize(new Object[] { this.titleView }, 0);
        if (this.showNumber) {
            try {
                // Parsing and then reformatting drops leading zeros, so "007" shows as "7". An id
                // such as "A12" fails to parse and is shown unchanged.
                this.numberView.setText(String.format("%d", Integer.parseInt(spotData.id)));
            }
            catch (NumberFormatException ex) {
                this.numberView.setText(spotData.id);
            }
            this.numberView.setVisibility(View.VISIBLE);
        }
        else {
            this.numberView.setVisibility(View.GONE);
        }
        this.distanceView.setVisibility(this.showDistance ? View.VISIBLE : View.GONE);
        if (this.showDistance) {
            // The distance is read in kilometres, and Double.MAX_VALUE marks it as unknown.
            final double distance = spotData.distance;
            if (distance == Double.MAX_VALUE) {
                this.distanceView.setText(this.context.getString(R.string.distanceUnknown));
            }
            else if (distance > 100.0) {
                // Above 100 km the value is truncated to whole kilometres, so 123.9 becomes
                // "123km".
                this.distanceView.setText((int)distance + "km");
            }
            else if (distance <= 100.0 && distance >= 1.0) {
                // This rounds to one decimal, so 12.34 gives "12.3km" and 5.0 gives "5.0km".
                this.distanceView.setText(Math.rint(distance * 10.0) / 10.0 + "km");
            }
            else if (distance < 1.0) {
                // Below 1 km the value is shown in truncated metres, so 0.4567 becomes "456m". A
                // NaN distance matches no branch and keeps the text from the layout.
                this.distanceView.setText((int)(distance * 1000.0) + "m");
            }
        }
        if (this.selectedIds.contains(spotData.id)) {
            this.checkView.setVisibility(View.VISIBLE);
            this.titleView.setTextColor(Color.RED);
        }
        else {
            this.checkView.setVisibility(View.GONE);
            this.titleView.setTextColor(Color.BLACK);

        }
        return row;
    }
}
