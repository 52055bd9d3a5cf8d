/*
 * Lists scanned BLE devices in a RecyclerView, one row per distinct name, and reports row taps.
 * addData builds a DeviceEntity from each BleDevice, appends it and announces just that row, while
 * clearData empties the list. Each holder's click handler looks up the entry at its current
 * position and passes its MAC and BleDevice to the listener set through setOnMyItemClickListener.
 */
package com.welmelin.aromatherapy.device;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.data.BleDevice;
import com.welmelin.aromatherapy.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceHolder> {

    /**
     * Backing list in display order; its indices are the adapter positions used by binding and by
     * clicks.
     */
    private List<DeviceEntity> mData = new ArrayList<>();
    private Context context;

    private OnMyItemClickListener onMyItemClickListener;

    @NonNull
    @Override
    public DeviceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        return new DeviceHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceHolder holder, int position) {
        // Only the name is bound; the MAC and BleDevice stay in the entry for the click callback.
        holder.tvName.setText(mData.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setOnMyItemClickListener(OnMyItemClickListener onMyItemClickListener) {
        this.onMyItemClickListener = onMyItemClickListener;
    }

    class DeviceHolder extends RecyclerView.ViewHolder {
        private final TextView tvName;

        DeviceHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            // The position is read at click time, so the click reports whatever entry the row
            // shows now. A row cleared away before the next layout has no position and reports
            // nothing. The listener must be set before any row is clicked.
            itemView.setOnClickListener(v -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                onMyItemClickListener.onItemClick(mData.get(getAdapterPosition()).getMac(), mData.get(getAdapterPosition()).getBleDevice());
            });
        }
    }

    public void addData(BleDevice bleDevice) {
        // Skip devices whose name is already listed
        for (DeviceEntity item : mData) {
            // TextUtils.equals treats two null names as equal, so at most one unnamed device is
            // kept. A device whose name matches a listed one is dropped even if its MAC differs.
            if (TextUtils.equals(bleDevice.getName(), item.getName()))
                return;
        }
        DeviceEntity entity = new DeviceEntity();
        entity.setMac(bleDevice.getMac());
        entity.setName(bleDevice.getName());
        entity.setBleDevice(bleDevice);
        mData.add(entity);
        // The new entry always lands at the end, so only that index is announced; for example, a
        // third device goes in at position 2.
        notifyItemInserted(mData.size() - 1);
    }

    public void clearData() {
        mData.clear();
        notifyDataSetChanged();
    }

    public interface OnMyItemClickListener {
        void onItemClick(String mac, BleDevice bleDevice);
    }

}
