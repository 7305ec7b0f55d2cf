/*
 * Binds a list of ConfigData to rows inflated from config_item_row, filling each row's name,
 * message and radio button from its item at bind time. A tap on a row reaches the
 * OnItemClickListener with the adapter position read at tap time. The list is held by reference,
 * so a change to it or to an item's selection shows only after the adapter is told to rebind.
 */
package pl.calrolor.controlgsmwidget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each ConfigData as a row with its name, its description and whether it is selected. A
 * tap on a row is handed to the OnItemClickListener with the row's position.
 */
public class ConfigItemAdapter extends RecyclerView.Adapter<ConfigItemAdapter.ViewHolder> {

    interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    private final List<ConfigData> items;
    private OnItemClickListener listener;

    public ConfigItemAdapter(List<ConfigData> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.config_item_row, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ConfigData item = items.get(position);
        holder.name.setText(item.getName());
        holder.message.setText(item.getMessage());
        // The radio button shows isSelected as it was at bind time; nothing here writes back to
        // the item.
        holder.selected.setChecked(item.isSelected());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView message;
        final RadioButton selected;

        ViewHolder(final View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.config_item_name);
            message = itemView.findViewById(R.id.config_item_message);
            selected = itemView.findViewById(R.id.config_item_selected);
            // The whole row takes the click, not just the radio button.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the tap happens, not kept from binding, because
                    // rows can move. NO_POSITION means the row is being removed or the data
                    // changed before the next layout. Such taps are dropped, as are taps made
                    // while no listener is set.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onItemClick(itemView, position);
                    }
                }
            });
        }
    }
}
