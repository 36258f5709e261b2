/*
 * Shows map-based calibration results in a RecyclerView with cup, project, absorbance and result
 * columns, and lets one row at a time be selected. ViewHolder caches the four TextViews, and
 * onBindViewHolder fills them from each map and colours the row from selectedPosition. A click
 * records the new position, rebinds the previous and new rows so the grey highlight moves, then
 * passes the position and its map to the optional listener.
 */
package com.prinono.biochemical.utils.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinono.biochemical.R;

import java.util.List;
import java.util.Map;

public class CalibrationResultAdapter extends RecyclerView.Adapter<CalibrationResultAdapter.ViewHolder>  {

    private Context context;
    private int resourceId;
    private List<Map<String, Object>> list;
    /**
     * Index of the highlighted row, with -1 meaning none; it is not tied to a map, so it follows
     * the index if the list changes.
     */
    private int selectedPosition = -1;
    private int selectedBackgroundColor;
    private int defaultBackgroundColor;

    public CalibrationResultAdapter(Context context, int resourceId, List<Map<String, Object>> list) {
        this.context = context;
        this.resourceId = resourceId;
        this.list = list;
        this.selectedBackgroundColor = Color.parseColor("#A8A8A8");
        this.defaultBackgroundColor = Color.TRANSPARENT;
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView cup;
        TextView projectName;
        TextView absorbance;
        TextView result;

        public ViewHolder(View v) {
            super(v);
            cup = v.findViewById(R.id.cup);
            projectName = v.findViewById(R.id.projectName);
            absorbance = v.findViewById(R.id.absorbance);
            result = v.findViewById(R.id.result);
        }

    }


    public interface OnItemClickListener {
        void onItemClick(int position, Map<String, Object> item);
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public CalibrationResultAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calibration_result_item, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final CalibrationResultAdapter.ViewHolder holder, final  int position) {
        // Values are read by the keys "cup", "projectName", "absorbance" and "result"; a missing
        // key or null value shows the text "null" through String.valueOf.
        Map<String,Object> data = list.get(position);
        holder.cup.setText(String.valueOf(data.get("cup")));
        holder.projectName.setText(String.valueOf(data.get("projectName")));
        holder.absorbance.setText(String.valueOf(data.get("absorbance")));
        holder.result.setText(String.valueOf(data.get("result")));

        // 设置背景颜色
        if (position == selectedPosition) {
            holder.itemView.setBackgroundColor(selectedBackgroundColor); // 选中行背景为灰色
        } else {
            holder.itemView.setBackgroundColor(defaultBackgroundColor); // 默认行背景为透明
        }

        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            // A row being removed or waiting for a rebind has no position; its click is ignored and
            // the selection kept.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            int previousItem = selectedPosition;
            // The holder's current adapter position is used because the captured position can be
            // stale after the list shifts.
            selectedPosition = holder.getAdapterPosition();

            // 通知之前选中的项取消选中状态
            if (previousItem != -1) {
                // Rebinding the old row repaints it transparent, since selectedPosition no longer
                // matches it.
                notifyItemChanged(previousItem);
            }

            // 通知新选中的项
            notifyItemChanged(selectedPosition);

            // 调用点击回调
            if (onItemClickListener != null) {
                // Receives the map itself from list, not a copy.
                onItemClickListener.onItemClick(selectedPosition, list.get(selectedPosition));
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
