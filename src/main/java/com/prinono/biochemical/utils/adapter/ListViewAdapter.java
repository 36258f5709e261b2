/*
 * Adapts a list of maps into table rows with a checkbox and thirteen columns, and keeps each row's
 * checkbox state in step with the history data. The superclass binds the row text, then getView
 * forces fixed widths on the checkbox and every column. It also attaches a click listener that
 * turns the on-page row position into a global index and writes the checked state to two places:
 * History.data and the static isSelected map. Because isSelected is static, every instance reads
 * and writes the same map until init replaces it.
 */
package com.prinono.biochemical.utils.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.prinono.biochemical.R;
import com.prinono.biochemical.mainProgram.History;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListViewAdapter extends SimpleAdapter {
    private List<Map<String, Object>> list = null;      //列表数据
    private int screenWidth;                            //屏幕宽度
    /**
     * Keyed by the global row index computed in the click listener, not by the on-page position;
     * it is shared by all instances of this adapter.
     */
    public static HashMap<Integer, Boolean> isSelected = new HashMap<>();  //复选框状态集合
    private int selectedPosition = -1;                  //选中的项

    //构造函数
    public ListViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                           String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    //初始化所有项的选中状态
    public void init(int count) {
        // A fresh map is created rather than clearing the old one, so any reference to the
        // previous map keeps its old entries; count 0 or less leaves the map empty.
        isSelected = new HashMap<>();
        for (int i = 0; i < count; i++) {
           isSelected.put(i, false);
        }
    }

    //设置屏幕宽度
    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    //设置选中项
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass may reuse convertView and fills in the mapped text, so the widths and
        // listener below are reapplied on every bind.
        convertView = super.getView(position, convertView, parent);
        CheckBox checkBox = convertView.findViewById(R.id.tableItemCheckBox);  //复选框

        //设置列宽：复选框50，前5列113，其余列153
        View tableItem1 = convertView.findViewById(R.id.tableItem1);
        View tableItem2 = convertView.findViewById(R.id.tableItem2);
        View tableItem3 = convertView.findViewById(R.id.tableItem3);
        View tableItem4 = convertView.findViewById(R.id.tableItem4);
        View tableItem5 = convertView.findViewById(R.id.tableItem5);
        View tableItem6 = convertView.findViewById(R.id.tableItem6);
        View tableItem7 = convertView.findViewById(R.id.tableItem7);
        View tableItem8 = convertView.findViewById(R.id.tableItem8);
        View tableItem9 = convertView.findViewById(R.id.tableItem9);
        View tableItem10 = convertView.findViewById(R.id.tableItem10);
        View tableItem11 = convertView.findViewById(R.id.tableItem11);
        View tableItem12 = convertView.findViewById(R.id.tableItem12);
        View tableItem13 = convertView.findViewById(R.id.tableItem13);
        // The cast needs the checkbox's parent to be a LinearLayout, or it throws
        // ClassCastException; the same holds for every column cast below.
        LinearLayout.LayoutParams checkBoxLayoutParams =
                (LinearLayout.LayoutParams) checkBox.getLayoutParams();
        // Widths are raw pixels, not density-independent units, so a full row is 50 + 5×113 +
        // 8×153 = 1839 px on every screen.
        checkBoxLayoutParams.width = 50;
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) tableItem1.getLayoutParams();
        layoutParams.width = 113;
        tableItem1.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams layoutParams2 =
                (LinearLayout.LayoutParams) tableItem2.getLayoutParams();
        layoutParams2.width = 113;
        tableItem2.setLayoutParams(layoutParams2);

        LinearLayout.LayoutParams layoutParams3 =
                (LinearLayout.LayoutParams) tableItem3.getLayoutParams();
        layoutParams3.width = 113;
        tableItem3.setLayoutParams(layoutParams3);

        LinearLayout.LayoutParams layoutParams4 =
                (LinearLayout.LayoutParams) tableItem4.getLayoutParams();
        layoutParams4.width = 113;
        tableItem4.setLayoutParams(layoutParams4);

        LinearLayout.LayoutParams layoutParams5 =
                (LinearLayout.LayoutParams) tableItem5.getLayoutParams();
        layoutParams5.width = 113;
        tableItem5.setLayoutParams(layoutParams5);

        LinearLayout.LayoutParams layoutParams6 =
                (LinearLayout.LayoutParams) tableItem6.getLayoutParams();
        layoutParams6.width = 153;
        tableItem6.setLayoutParams(layoutParams6);

        LinearLayout.LayoutParams layoutParams7 =
                (LinearLayout.LayoutParams) tableItem7.getLayoutParams();
        layoutParams7.width = 153;
        tableItem7.setLayoutParams(layoutParams7);

        LinearLayout.LayoutParams layoutParams8 =
                (LinearLayout.LayoutParams) tableItem8.getLayoutParams();
        layoutParams8.width = 153;
        tableItem8.setLayoutParams(layoutParams8);

        LinearLayout.LayoutParams layoutParams9 =
                (LinearLayout.LayoutParams) tableItem9.getLayoutParams();
        layoutParams9.width = 153;
        tableItem9.setLayoutParams(layoutParams9);

        LinearLayout.LayoutParams layoutParams10 =
                (LinearLayout.LayoutParams) tableItem10.getLayoutParams();
        layoutParams10.width = 153;
        tableItem10.setLayoutParams(layoutParams10);

        LinearLayout.LayoutParams layoutParams11 =
                (LinearLayout.LayoutParams) tableItem11.getLayoutParams();
        layoutParams11.width = 153;
        tableItem11.setLayoutParams(layoutParams11);

        LinearLayout.LayoutParams layoutParams12 =
                (LinearLayout.LayoutParams) tableItem12.getLayoutParams();
        layoutParams12.width = 153;
        tableItem12.setLayoutParams(layoutParams12);

        LinearLayout.LayoutParams layoutParams13 =
                (LinearLayout.LayoutParams) tableItem13.getLayoutParams();
        layoutParams13.width = 153;
        tableItem13.setLayoutParams(layoutParams13);

        // A new listener replaces the old one on each bind, so it always captures the position
        // this view was last bound to.
        checkBox.setOnClickListener(v -> {  //同步复选框状态到历史数据（每页10条，换算为全局索引）
            int pos = position;
            CheckBox cb = (CheckBox) v;
            // Pages 0 and 1 leave the position unchanged; otherwise ten rows per earlier page are
            // added, e.g. page 3, row 4 gives 4 + 2×10 = 24.
            if(History.pages != 0 && History.pages != 1) {
                pos += (History.pages - 1) * 10;
            }
            // History.data must hold an entry at the global index, or get throws; the map entry is
            // mutated in place under the key "checkBoxItem".
            History.data.get(pos).put("checkBoxItem", cb.isChecked());
            isSelected.put(pos, cb.isChecked());
        });

        return convertView;
    }
}
