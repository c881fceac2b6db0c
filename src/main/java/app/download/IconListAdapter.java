/*
 * Supplies list rows that pair a reference title with an icon, taken from the RefData items given
 * at construction. getView picks the icon by the item's url: two fixed keywords map to bundled raw
 * images, and any other value names a PNG looked up through the PageDownloader's fileFor. Glide
 * then loads the chosen image into the row.
 */
package app.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellelix.dev3.Option;
import com.mellelix.dev3.R;

import app.guide.data.RefData;

import java.util.List;

public class IconListAdapter extends BaseAdapter
{
    private Context context;
    private ImageView iconView;
    private LayoutInflater inflater;
    private TextView labelView;
    private List items;
    private PageDownloader fileStore;

    public IconListAdapter(final Context context, final List items, final PageDownloader fileStore) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.fileStore = fileStore;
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
        // A fresh row is inflated on every call, so the labelView and iconView fields only ever
        // refer to the row built last.
        final View row = this.inflater.inflate(R.layout.list_item_ref, null);
        this.labelView = (TextView)row.findViewById(R.id.label);
        this.iconView = (ImageView)row.findViewById(R.id.icon);
        final RefData refData = (RefData)this.items.get(position);
        // A null url throws NullPointerException here, and the comparison is exact and
        // case-sensitive.
        if (refData.url.equals("youtube")) {
            Glide.with(this.context).load(Integer.valueOf(R.raw.ic_youtube)).into(this.iconView);
        }
        else if (refData.url.equals("web")) {
            Glide.with(this.context).load(Integer.valueOf(R.raw.ic_web)).into(this.iconView);
        }
        else {
            // For a url of "abc", this loads the file that fileFor returns for "abc.png".
            Glide.with(this.context).load(this.fileStore.fileFor(refData.url + ".png")).into(this.iconView);
        }
        this.labelView.setText(refData.title);
        Option.applyTextSize(new Object[] { this.labelView }, 0);
        return row;
    }
}
