/*
 * Shows a list of ResultDetails as rows of cup number, project, result and unit, and lets the user
 * single-select a row. The selected index lives in selectedPosition, and onBindViewHolder colours
 * each row from it. A click records the new index, asks RecyclerView to rebind both the old and
 * the new row so their colours swap, and then passes the index and item to the registered
 * listener.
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
import com.prinono.biochemical.entity.ResultDetails;

import java.util.List;

public class TestResultAdapter extends RecyclerView.Adapter<TestResultAdapter.ViewHolder> {
    /**
     * -1 means no row is selected; any other value is an adapter position.
     */
    private int selectedPosition = -1;      //初始不选中任何项
    private int selectedBackgroundColor;    //被选中时的背景色
    private int defaultBackgroundColor;     //默认背景色（透明）
    private Context context;    //上下文对象
    private int resourceId;     //条目布局资源ID
    private List<ResultDetails> list;   //结果集合
    private OnItemClickListener onItemClickListener;

    //点击监听，发送对象ResultDetails对象给监听者
    public interface OnItemClickListener {
        void onItemClick(int index, ResultDetails resultDetails);
    }

    //初始化方法
    public TestResultAdapter(Context context, int resourceId, List<ResultDetails> list) {
        this.context = context;
        this.resourceId = resourceId;
        this.list = list;
        // The grey used for the selected row; other rows are set to transparent.
        selectedBackgroundColor = Color.parseColor("#A8A8A8");
        defaultBackgroundColor = Color.TRANSPARENT;
    }

    //设置条目的点击监听器
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.test_result_item, parent, false);
        return new ViewHolder(view);    //返回一个ViewHolder对象
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ResultDetails result = list.get(position);
        holder.cup.setText(String.valueOf(result.getCup()));
        holder.projectName.setText(result.getProjectName());
        holder.result.setText(result.getResult());
        holder.unit.setText(result.getUnit());
        // Both branches are needed because recycled item views keep the background from their
        // previous binding.
        if(position == selectedPosition) {
            //当前项被选中，设置选中后的背景色
            holder.itemView.setBackgroundColor(selectedBackgroundColor);
        } else {
            //当前项没有被选中，设置未选中时的背景色
            holder.itemView.setBackgroundColor(defaultBackgroundColor);
        }

        //点击事件
        holder.itemView.setOnClickListener(v -> {
            int previous = selectedPosition;         //之前选中的项
            // The holder's current adapter position is read at click time, so the right row is
            // used even after inserts or removals. For example, if row 2 was selected and row 5 is
            // clicked, both rows are rebound: row 2 turns transparent and row 5 turns grey.
            selectedPosition = holder.getAdapterPosition();  //更新最新被选中的项（即当前点击项）
            if(previous != -1) notifyItemChanged(previous);  //存在之前选中的项，更新其样式，使其变为选中前的样式
            notifyItemChanged(selectedPosition);     //刷新当前项，设置其为选中后的样式
            // The listener is optional; the selection and highlight still change when no listener
            // is set.
            if(onItemClickListener != null) {
                onItemClickListener.onItemClick(selectedPosition, list.get(selectedPosition));
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so the count follows any changes made to that same list
        // object.
        return list.size();
    }

    /**
     * Caches the four TextView lookups so that binding doesn't search the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView cup, projectName, result, unit;   //样本杯号、项目、结果、单位

        public ViewHolder(View itemView) {
            super(itemView);
            cup = itemView.findViewById(R.id.cup);
            projectName = itemView.findViewById(R.id.projectName);
            result = itemView.findViewById(R.id.result);
            unit = itemView.findViewById(R.id.unit);
        }
    }
}
