/*
 * Shows SpotData items in a RecyclerView, one text row each, and hands clicks to a single
 * listener. Both the row and its text view carry the item's id as their tag, so the listener can
 * find the item from the clicked view.
 */
package app.download;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.guide.data.SpotData;

import com.mellelix.dev3.R;

import java.util.List;

public class ResultAdapter extends RecyclerView.Adapter
{
    /**
     * This is read during bindItem, so rows bound before setOnItemClickListener keep whatever
     * listener was set at that time.
     */
    private View.OnClickListener clickListener;
    private List items;

    public static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView titleView;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.itemText);
        }
    }

    public ResultAdapter(final List items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        this.bindItem((ItemViewHolder)holder, position);
    }

    public void bindItem(final ItemViewHolder itemViewHolder, final int position) {
        final String number = ((SpotData)this.items.get(position)).id;
        // %4s right-aligns the id in four columns, so id "7" with name "Park" gives "   7  Park";
        // longer ids are not cut.
        itemViewHolder.titleView.setText(String.format("%4s  %s", number, ((SpotData)this.items.get(position)).name));
        itemViewHolder.titleView.setTag(number);
        itemViewHolder.itemView.setTag(number);
        itemViewHolder.titleView.setOnClickListener(this.clickListener);
        itemViewHolder.itemView.setOnClickListener(this.clickListener);
    }
    
    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        // The row is inflated with the parent but not attached, so RecyclerView can add it itself.
        return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_input, viewGroup, false));
    }
    
    public void setOnItemClickListener(final View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
