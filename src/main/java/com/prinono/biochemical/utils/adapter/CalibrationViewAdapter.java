/*
 * Extends SimpleAdapter to show calibration records as fixed-width table rows with a checkbox
 * each. SimpleAdapter binds the from/to columns; getView then forces pixel widths on the checkbox
 * and four columns and hooks the checkbox. A tick is written both into the record map in
 * CalibrationRecord.data and into the static isSelected map, keyed by the record's index across
 * pages rather than by the row on screen. init replaces isSelected with n false entries; an index
 * never put reads as null.
 */
package com.prinono.biochemical.utils.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.prinono.biochemical.R;
import com.prinono.biochemical.mainProgram.calibration.CalibrationRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalibrationViewAdapter extends SimpleAdapter {

    private List<Map<String,Object>> list = null;

    /**
     checkBoxItem是否勾选
     */
    public static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

    private int screenWidth; // 屏幕宽度
    private int selectedPosition = -1; // 当前选中的位置

    /**
     * 初始化
     * n 为数据源的长度
     */
    public void init(int n)
    {
        // isSelected is static, so every instance shares one map. A fresh map is created rather
        // than the old one cleared, so references taken earlier keep their old ticks.
        isSelected = new HashMap<Integer, Boolean>();
        for (int i=0;i<n;i++)
            isSelected.put(i, false);
    }

    public CalibrationViewAdapter(Context context,
                                  List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    public void setScreenWidth(int w) { // 设置屏幕宽度
        this.screenWidth = w;
    }

    public void setSelectedPosition(int position) { // 设置当前选中的位置
        selectedPosition = position;
    }

    /**
     * 每次加载view
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // SimpleAdapter reuses convertView when given and binds the mapped columns; the lookups
        // below expect the layout to hold the checkbox and the tableItem1-4 ids.
        View view = super.getView(position, convertView, parent);
        final CheckBox mCheckBox = view
                .findViewById(R.id.tableItemCheckBox);

        // A recycled row takes the colour of its own tick, as a click sets it below.
        mCheckBox.setBackgroundColor(mCheckBox.isChecked() ? Color.parseColor("#77BAB1") : Color.WHITE);

        View tableItem1 = view.findViewById(R.id.tableItem1);
        View tableItem2 = view.findViewById(R.id.tableItem2);
        View tableItem3 = view.findViewById(R.id.tableItem3);
        View tableItem4 = view.findViewById(R.id.tableItem4);


        // 设置各列控件的固定宽度
        // CheckBox 宽度
        LinearLayout.LayoutParams checkBoxParams = (LinearLayout.LayoutParams) mCheckBox.getLayoutParams();
        // Widths are set in pixels, so the columns keep the same pixel size on any screen: 60 +
        // 208 + 238 + 238 + 218 = 962 in total.
        checkBoxParams.width = 60;

        // tableItem1 宽度
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) tableItem1.getLayoutParams();
        layoutParams1.width = 208;
        tableItem1.setLayoutParams(layoutParams1);

        // tableItem2 宽度
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) tableItem2.getLayoutParams();
        layoutParams2.width = 238;
        tableItem2.setLayoutParams(layoutParams2);

        // tableItem3 宽度
        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) tableItem3.getLayoutParams();
        layoutParams3.width = 238;
        tableItem3.setLayoutParams(layoutParams3);

        // tableItem4 宽度
        LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams) tableItem4.getLayoutParams();
        layoutParams4.width = 218;
        tableItem4.setLayoutParams(layoutParams4);

        // 为checkBox设置监听事件
        mCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // position is captured per getView call, and each call installs a new listener, so
                // a recycled row uses its current position.
                int currentPosition = position;
                CheckBox mCheckBox = (CheckBox) v;
                // Pages 0 and 1 use the row index as is; later pages add 10 for each earlier page,
                // so row 4 on page 3 maps to 4 + 20 = 24.
                if(CalibrationRecord.pages == 0 || CalibrationRecord.pages == 1){

                }else{
                    // 翻页时换算为数据源中的位置（每页10条）
                    currentPosition +=  (CalibrationRecord.pages-1)*10;
                }
                 //获取标志位
                CalibrationRecord.data.get(currentPosition).put("checkBoxItem", mCheckBox
                        .isChecked());
                //赋值
                isSelected.put(currentPosition, mCheckBox.isChecked());

                // The colour follows the new tick, matching what getView paints when the row is
                // drawn again.
                if(mCheckBox.isChecked()){
                    v.setBackgroundColor(Color.parseColor("#77BAB1"));
                }else{
                    v.setBackgroundColor(Color.WHITE);
                }
            }

        });

        return view;

    }





}
