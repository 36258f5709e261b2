/*
 * Shows CalibratorDetails rows in a RecyclerView with four text columns and single-row selection.
 * onCreateViewHolder inflates the item layout, and ViewHolder caches its four TextViews.
 * onBindViewHolder fills them and paints the row grey or transparent from selectedPosition. A row
 * click moves selectedPosition, asks RecyclerView to rebind the old and new rows so their colours
 * swap, then reports the position and item to the listener set through setOnItemClickListener.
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
import com.prinono.biochemical.entity.CalibratorDetails;

import java.util.List;

public class CalibrationDetailsResultAdapter extends RecyclerView.Adapter<CalibrationDetailsResultAdapter.ViewHolder>  {

    private Context context;
    private int resourceId;
    private List<CalibratorDetails> list;
    /**
     * Index into list of the highlighted row, or -1 for none. It holds an index, not an item, so
     * after the list changes it marks whatever row now sits there.
     */
    private int selectedPosition = -1;
    private int selectedBackgroundColor;
    private int defaultBackgroundColor;

    public CalibrationDetailsResultAdapter(Context context, int resourceId, List<CalibratorDetails> list) {
        this.context = context;
        this.resourceId = resourceId;
        this.list = list;
        this.selectedBackgroundColor = Color.parseColor("#A8A8A8");
        this.defaultBackgroundColor = Color.TRANSPARENT;
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView projectName;
        TextView calibrateAbsorbance;
        TextView blankAbsorbance;
        TextView calibrationConcentration;

        public ViewHolder(View v) {
            super(v);
            projectName = v.findViewById(R.id.projectName);
            calibrateAbsorbance = v.findViewById(R.id.calibrateAbsorbance);
            blankAbsorbance = v.findViewById(R.id.blankAbsorbance);
            calibrationConcentration = v.findViewById(R.id.calibrationConcentration);
        }

    }

    public interface OnItemClickListener {
        void onItemClick(int position, CalibratorDetails item);
    }

    /**
     * Optional; clicks still move the highlight when it is null.
     */
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public CalibrationDetailsResultAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calibration_details_result_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CalibrationDetailsResultAdapter.ViewHolder holder, final  int position) {
        CalibratorDetails data = list.get(position);
        holder.projectName.setText(data.getProjectName());
        holder.calibrateAbsorbance.setText(String.valueOf(data.getCalibrationValue()));
        holder.blankAbsorbance.setText(String.valueOf(data.getBlankValue()));
        holder.calibrationConcentration.setText(String.valueOf(data.getCalibrationConcentration()));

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
            // Uses getAdapterPosition rather than the bound position, which can be stale after
            // inserts or removals. Clicking the selected row again keeps it selected.
            selectedPosition = holder.getAdapterPosition();

            // 通知之前选中的项取消选中状态
            if (previousItem != -1) {
                // notifyItemChanged makes RecyclerView call onBindViewHolder again, and that call
                // applies the colours.
                notifyItemChanged(previousItem);
            }

            // 通知新选中的项
            notifyItemChanged(selectedPosition);

            // 调用点击回调
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(selectedPosition, list.get(selectedPosition));
            }
        });

    }

    @Override
    public int getItemCount() {
        // list is read by reference, so its owner must call a notify method after changing it.
        return list.size();
    }
}
