/*
 * Shows stored calibration records in a paged table of ten rows, filtered by a date range and
 * optionally by project name, and lets the user upload, import, export and delete them. onCreate
 * looks up the views, builds the table header, wires the listeners and loads the last seven days.
 * Every reload goes through showCalibrationRecordView, which queries the database through
 * selectCalibration, rebuilds the shared data list with an unchecked checkBoxItem flag on each
 * row, and hands one page of it to the list adapter. Checkbox state is kept both in the data maps
 * and in the adapter's isSelected map, and the action buttons read the checked rows from data.
 * Exports run on worker threads and report back through the ExcelCall callbacks and the handler,
 * while uploads and deletions go out over HTTP and their results arrive through the HttpCall
 * callbacks.
 */
package com.prinono.biochemical.mainProgram.calibration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinono.biochemical.BaseActivity;
import com.prinono.biochemical.MyApplication;
import com.prinono.biochemical.R;
import com.prinono.biochemical.entity.Calibrator;
import com.prinono.biochemical.entity.CalibratorDetails;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.StringUtil;
import com.prinono.biochemical.utils.adapter.CalibrationDetailsResultAdapter;
import com.prinono.biochemical.utils.adapter.CalibrationViewAdapter;
import com.prinono.biochemical.utils.adapter.DataAdapter;
import com.prinono.biochemical.utils.databaseUtils.DatabaseUtils;
import com.prinono.biochemical.utils.excel.ExcelCall;
import com.prinono.biochemical.utils.excel.ExcelUtil;
import com.prinono.biochemical.utils.helper.PageHelper;
import com.prinono.biochemical.utils.networkTransmission.http.HttpCall;
import com.prinono.biochemical.utils.networkTransmission.http.HttpUtil;
import com.prinono.biochemical.utils.networkTransmission.http.Msg;
import com.prinono.biochemical.utils.usb.USBUtil;
import com.prinono.biochemical.view.ViewUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The scroll callbacks have empty bodies; ExcelCall receives export results and HttpCall receives
 * upload results, and both route their prompts through the handler.
 */
public class CalibrationRecord extends BaseActivity implements AbsListView.OnScrollListener, ExcelCall, HttpCall {

    private String TAG = "CalibrationRecord";

    private Button btnBeginDate;
    private Button btnEndDate;
    private Button btnQuery;
    private Button homePage;
    private Button prePage;
    private Button nextPage;
    private Button lastPage;
    private Button uploadBtn;
    private Button uploadAllBtn;
    private Button importBtn;
    private Button exportBtn;
    private Button exportAllBtn;
    private Button deleteBtn;
    private Button deleteAllBtn;
    private Button seniorBtn;
    private Button searchBtn;
    /**
     * Page counter, written as current page, a slash, then total pages.
     */
    private TextView cut;
    private EditText editBeginDate;
    private EditText editEndDate;
    private LinearLayout uploadText;
    private LinearLayout uploadLayout;
    private LinearLayout importText;
    private LinearLayout importLayout;
    private LinearLayout exportText;
    private LinearLayout exportLayout;
    private LinearLayout deleteText;
    private LinearLayout deleteLayout;
    private LinearLayout otherText;
    private LinearLayout otherLayout;

    /**
     * Wait dialog for the running export; the handler dismisses it when a result message arrives.
     */
    private AlertDialog exportDialog;
    private CheckBox checkBox;
    /**
     * Header cells built in code by initView, not row views.
     */
    private TextView projectNumber;
    private TextView projectName;
    private TextView calibratorTime;
    private TextView calibratorMode;
    private ListView listView;
    private CalibrationViewAdapter calibrationViewAdapter;

    private SharedPreferences sharedPreferences;

    /**
     * Reassigned before each use to the readable or writable handle from SharedData, including
     * inside the export worker threads.
     */
    private SQLiteDatabase sqLiteDatabase = null;
    private Cursor cursor = null;

    /**
     * Built from pageHelper's current page and updated by the paging methods; the list view itself
     * shows calibrationViewAdapter, not this adapter.
     */
    private DataAdapter dataAdapter;
    /**
     * Tracks the current page and the page count for the counter, at ten rows per page.
     */
    private PageHelper<Object> pageHelper;
    // The project name the page helper's query searched for, which paging searches again.
    private String searchProjectName;

    /**
     * Rows of the latest query, newest calibrator_time first; each map gains a checkBoxItem
     * Boolean that obtainSelectedData and the delete and select-all handlers read. It is static,
     * so every instance of this activity shares it.
     */
    public static List<Map<String, Object>> data;
    /**
     * Set by page() to the page number it was last asked for, but only when the list is non-empty.
     */
    public static int pages;

    /**
     * Selects the field the date picker fills: 1 for the begin date, 2 for the end date. While it
     * is still 0, a picked date fills neither field.
     */
    private int dateMode = 0;
    /**
     * Stays 0 everywhere in this class, so the guard in prePage always lets paging through.
     */
    private int selectIndex = 0;

    /**
     * Set by uploadData and cleared by either HTTP callback, so only upload results show a prompt.
     * Delete notifications sent while it is false report nothing.
     */
    private boolean isUpload = false;

    /**
     * Created during field setup on the thread that builds the activity, so work posted here runs
     * on the UI thread. The export callbacks rely on this to touch views.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message code 0x107 is handled; its obj holds the prompt text built by
            // exportSuccess, fail, or the folder-creation failure in exportCalibrationData.
            if (msg.what == 0x107) {
                String message = msg.obj.toString();
                // The wait dialog exists only after an export has started, so a message can arrive
                // while it is still null.
                if (exportDialog != null) {
                    exportDialog.dismiss();
                }
                ViewUtils.promptInfoView(CalibrationRecord.this, message, View.INVISIBLE, -1);
            }
        }
    };


    //定义一个Calendar对象
    private Calendar calendar = null;
    private String dateTime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calibration_record);
        MyApplication.getInstance().addActivity(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The config preferences supply machineCode, which every upload and delete message sends.
        sharedPreferences = getSharedPreferences("config", Activity.MODE_PRIVATE);

        // initControl must run before initView and listening, because both use the views it looks
        // up.
        initControl();

        initView();

        listening();

        //默认日期
        Date date = new Date(System.currentTimeMillis());
        //前一个星期
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Calendar.add steps back seven calendar days, carrying across month and year boundaries;
        // both ends are formatted as yyyy-MM-dd, the form selectCalibration extends to full
        // timestamps.
        c.add(Calendar.DATE, - 7);
        Date d1 = c.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String beginDate = formatter.format(d1);
        String endDate = formatter.format(date);

        editBeginDate.setText(beginDate);
        editEndDate.setText(endDate);

        // The adapter's selection map is reset before the first load; the delete and clear
        // handlers reset it the same way after removing rows.
        calibrationViewAdapter.isSelected = new HashMap<>();
        // The first load shows page 1 with no project name filter.
        showCalibrationRecordView(beginDate, endDate, null, 1);
    }

    /**
     * 校准  数据显示
     * @param beginDate
     * @param endDate
     * @param projectName
     * @param currentPage
     */
    private void showCalibrationRecordView(String beginDate, String endDate, String projectName, int currentPage) {
        // Re-queries the database on every call, even for a page change, so paging also picks up
        // new rows. The rows shown come from page(data, currentPage, 10), not from pageHelper. A
        // currentPage of 0, which headPage passes, shows the first page, because page() only
        // offsets when the number is above 1.
        try {
            List<Map<String, Object>> lists = selectCalibration(beginDate, endDate, projectName);

            // Replaces the static list instead of clearing it, so every row starts unchecked
            // before the adapter's selection map is copied back.
            data = new ArrayList<>();
            Map<String, Object> map;
            for (int i = 0; i < lists.size(); i++) {
                map = lists.get(i);
                map.put("checkBoxItem", false);
                data.add(map);
            }

            // The helper is built only while null, so it keeps the list from the query that
            // created it. Query, search, import and delete set it back to null so the next call
            // rebuilds it from fresh data.
            if (pageHelper == null) {
                pageHelper = new PageHelper<>(data, 10);
                searchProjectName = projectName;
            }

            // from and to pair by position: column key i fills view id i in each
            // calibration_table_item row.
            String[] from = {"checkBoxItem", "projectNumber", "projectName", "calibratorTime", "calibratorMode"};
            int[] to = {R.id.tableItemCheckBox, R.id.tableItem1, R.id.tableItem2, R.id.tableItem3,R.id.tableItem4};
            // Only the requested page goes to the adapter. For example, page 3 of 25 rows starts
            // at index 20 and yields rows 20 to 24, so five rows appear.
            calibrationViewAdapter = new CalibrationViewAdapter(this, page(data, currentPage, 10), R.layout.calibration_table_item, from, to);
            // init is given the full row count of the query, not the page size.
            calibrationViewAdapter.init(data.size());

            if (data.size() > 0) {
                // Copies true flags from the adapter's isSelected map into data at the same index;
                // false entries keep the default set above.
                for (int i = 0; i < calibrationViewAdapter.isSelected.size(); i++) {
                    if (calibrationViewAdapter.isSelected.get(i)) {
                        data.get(i).put("checkBoxItem", calibrationViewAdapter.isSelected.get(i));
                    }
                }

                // dataAdapter is built only once per query, so the counter is set here only on
                // that first load; the paging methods update it themselves afterwards.
                if (dataAdapter == null) {
                    dataAdapter = new DataAdapter(this, pageHelper.currentList());
                    cut.setText(pageHelper.getCurrentPage() + "/" + pageHelper.getPageNum());
                }
            } else {
                // With no rows, the adapter is rebuilt and the counter shows 1/1.
                dataAdapter = new DataAdapter(this, pageHelper.currentList());
                cut.setText("1/1");
            }

            Display display = getWindowManager().getDefaultDisplay();
            int screenWidth = display.getWidth();
            // The adapter is given the default display's width in pixels.
            calibrationViewAdapter.setScreenWidth(screenWidth);

            listView.setAdapter(calibrationViewAdapter);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "showCalibrationRecordView: " + e.getMessage());
        } finally {
            // The paging methods disable the page buttons before calling in; this finally turns
            // them back on even when the load throws, so a failed reload does not leave paging
            // locked.
            pageUpSetEnabled(true);
        }
    }

    /**
     * 校准项目查询
     * @param beginDate
     * @param endDate
     * @param projectName
     * @return
     */
    private List<Map<String, Object>> selectCalibration(String beginDate, String endDate, String projectName) {
        // Appends conditions directly after DatabaseUtils.queryCalibrator, so that query must end
        // where a condition can follow. An optional name term comes first, then the date range. If
        // anything throws, the empty list created here is returned.
        List<Map<String, Object>> list = new ArrayList<>();
        sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
        try {
            String sql = DatabaseUtils.queryCalibrator;
            List<String> args = new ArrayList<>();
            if (projectName != null && !"".equals(projectName)) {
                // The name is bound as a parameter wrapped in percent signs, so it matches
                // anywhere in project_name; for example, abc becomes %abc%. A null or empty name
                // adds no term.
                sql += " project_name like ? AND ";
                args.add("%" + projectName + "%");
            }

            sql += " calibrator_time >= ? AND calibrator_time <= ?";
            // Each date gets whole-day bounds, so an identical begin and end date covers that day
            // from 00:00:00 to 23:59:59. The comparison is on text, so it relies on
            // calibrator_time being stored in the yyyy-MM-dd HH:mm:ss form that import writes.
            args.add(beginDate + " 00:00:00");
            args.add(endDate + " 23:59:59");

            sql += " ORDER BY calibrator_time DESC";

            // The bound values follow the placeholder order: the name pattern first when present,
            // then the begin bound, then the end bound.
            cursor = sqLiteDatabase.rawQuery(sql, args.toArray(new String[0]));
            list = DatabaseUtils.queryCalibrator(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * 获取所选数据
     * @return
     */
    private List<Map<String, Object>> obtainSelectedData() {
        // Returns the same map objects held in data, not copies, so a change to a returned map
        // reaches the table rows; uploadData adds resultDetails this way. The unboxing depends on
        // showCalibrationRecordView having set checkBoxItem on every row.
        List<Map<String, Object>> selectedData = new ArrayList<>();
        for (Map<String, Object> map : data) {
            if ((Boolean) map.get("checkBoxItem")) {
                selectedData.add(map);
            }
        }

        return selectedData;
    }

    /**
     * 事件 监听
     */
    private void listening() {
        // 设置开始日期
        editBeginDate.setOnClickListener(v -> {
            // The text fields and the buttons beside them open the same picker; dateMode tells the
            // shared dialog which field to fill.
            dateMode = 1;
            // Activity.showDialog calls onCreateDialog only once per id and reuses that dialog, so
            // the picker's starting date stays the one from its first opening.
            showDialog(0);
        });

        // 设置结束日期
        editEndDate.setOnClickListener(v -> {
            dateMode = 2;
            showDialog(0);
        });

        // 设置开始日期
        btnBeginDate.setOnClickListener(v -> {
            dateMode = 1;
            showDialog(0);
        });

        // 设置结束日期
        btnEndDate.setOnClickListener(v -> {
            dateMode = 2;
            showDialog(0);
        });

        // 查询
        btnQuery.setOnClickListener(v -> {
            // Clearing the helper and the adapter makes the reload rebuild both. This query passes
            // no project name, so any earlier search filter is dropped, and paging uses no filter
            // afterwards.
            pageHelper = null;
            dataAdapter = null;
            showCalibrationRecordView(editBeginDate.getText().toString(), editEndDate.getText().toString(), null, 1);
        });

        // 选择框
        checkBox.setOnClickListener(v -> {
            // Select-all walks the adapter's selection map by index and changes a row, in both the
            // map and data, only when its flag differs from the header checkbox, which keeps the
            // two in step. data is indexed with the same counter, so the map's size bounds both.
            for (int i = 0; i < calibrationViewAdapter.isSelected.size(); i++) {
                Map<String, Object> map = data.get(i);
                if ((Boolean) map.get("checkBoxItem") && !checkBox.isChecked()) {
                    calibrationViewAdapter.isSelected.put(i, false);
                    map.put("checkBoxItem", false);
                }
                if (!(Boolean) map.get("checkBoxItem") && checkBox.isChecked()) {
                    calibrationViewAdapter.isSelected.put(i, true);
                    map.put("checkBoxItem", true);
                }

                calibrationViewAdapter.notifyDataSetChanged();
            }
        });

        // 上传所选数据
        uploadBtn.setOnClickListener(v -> {
            // uploadData is reached only when at least one row is checked.
            List<Map<String, Object>> lists = obtainSelectedData();
            if (lists == null || lists.size() == 0) {
                ViewUtils.promptInfoView(this, Language.selectData, View.INVISIBLE, -1);
                return;
            }
            uploadData(lists);
        });

        // 上传全部数据
        uploadAllBtn.setOnClickListener(v -> {
            if (data == null || data.size() == 0) {
                ViewUtils.promptInfoView(this, Language.selectData, View.INVISIBLE, -1);
                return;
            }
            // Sends every row of the current query across all pages, not just the visible page.
            uploadData(data);
        });

        // 导入数据
        importBtn.setOnClickListener(v -> {
            // The table reloads after an import whether or not it succeeded. Imported rows are
            // stamped with the current time, so they appear only if the end date reaches today.
            if (USBUtil.getUSBStatus(this)) {
                importCalibrationData();

                pageHelper = null;
                dataAdapter = null;
                showCalibrationRecordView(editBeginDate.getText().toString(), editEndDate.getText().toString(), null, 1);
            } else {
                ViewUtils.promptInfoView(this, Language.pleaseInsertUSBDrive, View.INVISIBLE, -1);
            }
        });

        // 导出数据
        exportBtn.setOnClickListener(v -> {
            List<Map<String, Object>> lists = obtainSelectedData();
            // An empty selection is rejected inside exportCalibrationData with the select-data
            // prompt.
            exportCalibrationData(lists);
        });

        // 导出全部数据
        exportAllBtn.setOnClickListener(v -> {
            // Exports every row of the current query, across all pages.
            exportCalibrationData(data);
        });

        // 删除所选数据
        deleteBtn.setOnClickListener(v -> {
            List<Map<String, Object>> lists = obtainSelectedData();
            if (lists == null || lists.size() == 0) {
                ViewUtils.promptInfoView(this, Language.selectData, View.INVISIBLE, -1);
                return;
            }

            // Collects ids from the checkBoxItem flags in data; the list built just above serves
            // only for the empty check.
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> map : data) {
                if ((Boolean) map.get("checkBoxItem")) {
                    ids.add((String) map.get("id"));
                }
            }

            // Rows are deleted locally first, then the same ids are sent to the server. That
            // message does not set isUpload, so its result shows no prompt.
            sqLiteDatabase = SharedData.liteDatabase.getWritableDB();
            DatabaseUtils.deleteCalibratorById(sqLiteDatabase, ids);

            uploadDeleteData(ids);

            // The selection map, helper and adapter are reset, so the reload starts with nothing
            // checked and on page one.
            calibrationViewAdapter.isSelected = new HashMap<>();
            pageHelper = null;
            dataAdapter = null;
            showCalibrationRecordView(editBeginDate.getText().toString(), editEndDate.getText().toString(), null, 1);
        });

        // 清空数据
        deleteAllBtn.setOnClickListener(v -> {
            if (data == null || data.size() == 0) {
                ViewUtils.promptInfoView(this, Language.selectData, View.INVISIBLE, -1);
                return;
            }
            // deleteAll asks for confirmation before anything is removed.
            deleteAll();
        });

        // 高级
        seniorBtn.setOnClickListener(v -> {
            // Only the first checked row is shown, even when several are checked.
            List<Map<String, Object>> lists = obtainSelectedData();
            if (lists == null || lists.size() == 0) {
                ViewUtils.promptInfoView(this, Language.selectData, View.INVISIBLE, -1);
                return;
            }

            advancedInfo(lists);
        });

        // 搜索
        searchBtn.setOnClickListener(v -> {
            conditionalQuery();
        });

        // 上传菜单
        uploadText.setOnClickListener(v -> {
            // Each of the five menu tabs shows its own action panel and hides the other four, so
            // exactly one panel is visible after any tab click.
            uploadLayout.setVisibility(View.VISIBLE);
            importLayout.setVisibility(View.GONE);
            exportLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            otherLayout.setVisibility(View.GONE);
        });

        // 导入菜单
        importText.setOnClickListener(v -> {
            uploadLayout.setVisibility(View.GONE);
            importLayout.setVisibility(View.VISIBLE);
            exportLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            otherLayout.setVisibility(View.GONE);
        });

        // 导出菜单
        exportText.setOnClickListener(v -> {
            uploadLayout.setVisibility(View.GONE);
            importLayout.setVisibility(View.GONE);
            exportLayout.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.GONE);
            otherLayout.setVisibility(View.GONE);
        });

        // 删除菜单
        deleteText.setOnClickListener(v -> {
            uploadLayout.setVisibility(View.GONE);
            importLayout.setVisibility(View.GONE);
            exportLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.VISIBLE);
            otherLayout.setVisibility(View.GONE);
        });

        // 其他
        otherText.setOnClickListener(v -> {
            uploadLayout.setVisibility(View.GONE);
            importLayout.setVisibility(View.GONE);
            exportLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            otherLayout.setVisibility(View.VISIBLE);
        });

        // 首页
        homePage.setOnClickListener(v -> {
            headPage();
        });

        // 上一页
        prePage.setOnClickListener(v -> {
            prePage();
        });

        // 下一页
        nextPage.setOnClickListener(v -> {
            nextPage();
        });

        // 尾页
        lastPage.setOnClickListener(v -> {
            lastPage();
        });

    }

    /**
     * 导入校准数据
     */
    private void importCalibrationData() {
        // Reads every .csv file in the calibration folder of the USB drive. Each name must have
        // the form projectNumber-projectName.csv, which exportCalibrationData writes. For example,
        // 12-Glucose.csv yields number 12 and name Glucose. A name without a dash throws at
        // names[1], and the outer catch shows the failure prompt.
        String filePath = USBUtil.getExternalPath(this) + "/calibration";
        File file = new File(filePath);
        if (!file.exists()) {
            ViewUtils.promptInfoView(this, Language.calibrationFileDoesNotExist, View.INVISIBLE, -1);
            return;
        }

        // listFiles returns null when the path cannot be listed as a directory, which leaves the
        // selection empty.
        File[] files = file.listFiles();
        List<String> selectedFiles = new ArrayList<>();
        if (files != null) {
            for (File entry : files) {
                if (entry.getName().endsWith(".csv")) {
                    selectedFiles.add(entry.getName());
                }
            }
        }

        // With no .csv files, nothing is saved and no prompt is shown.
        if (selectedFiles.size() > 0) {
            try {
                for (String fileName : selectedFiles) {
                    Calibrator calibrator = new Calibrator();
                    File selectedFile = new File(filePath + "/" + fileName);

                    // Drops the four-character .csv suffix before splitting on dashes; with more
                    // than one dash, only the first two parts are used.
                    fileName = fileName.substring(0, fileName.length() - 4);
                    String[] names = fileName.split("-");

                    calibrator.setProjectNumber(names[0]);
                    calibrator.setProjectName(names[1]);
                    // The calibration time is the moment of import, not a value from the file, and
                    // the mode is always 0.
                    calibrator.setCalibratorTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                    calibrator.setCalibratorMode(0);

                    List<CalibratorDetails> calibratorDetails = ExcelUtil.importCalibrationData(selectedFile);
                    // An empty or unreadable file stops the loop: files before it stay saved, and
                    // later ones are not read.
                    if (calibratorDetails == null || calibratorDetails.size() == 0) {
                        ViewUtils.promptInfoView(this, Language.importCalibrationFail, View.INVISIBLE, -1);
                        return;
                    }
                    sqLiteDatabase = SharedData.liteDatabase.getWritableDB();
                    // Each file gets its own transaction, so its header row and detail rows are
                    // kept or rolled back together. An exception here stops the import as an
                    // unreadable file does: earlier files stay saved and the failure is shown.
                    try {
                        sqLiteDatabase.beginTransaction();

                        // row is the id of the inserted calibrator row; it is written into every
                        // detail as its calibratorId before the details are saved.
                        long row = DatabaseUtils.saveDatabase(sqLiteDatabase, calibrator, "calibrator");
                        for (CalibratorDetails details : calibratorDetails) {
                            details.setCalibratorId((int) row);
                        }
                        DatabaseUtils.saveListDatabese(sqLiteDatabase, calibratorDetails, "calibrator_details");

                        sqLiteDatabase.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ViewUtils.promptInfoView(this, Language.importCalibrationFail, View.INVISIBLE, -1);
                        return;
                    } finally {
                        sqLiteDatabase.endTransaction();
                    }
                }

                // Success is shown only after every file has been saved.
                ViewUtils.promptInfoView(this, Language.importCalibrationSuccess, View.INVISIBLE, -1);
            } catch (Exception e) {
                e.printStackTrace();
                ViewUtils.promptInfoView(this, Language.importCalibrationFail, View.INVISIBLE, -1);
            }
        }
    }


    /**
     * 导出校准数据
     * @param lists
     */
    private void exportCalibrationData(List<Map<String, Object>> lists) {
        if (lists == null || lists.size() == 0) {
            ViewUtils.promptInfoView(this, Language.selectData, View.INVISIBLE, -1);
            return;
        }

        boolean usbInserted = USBUtil.getUSBStatus(this);
        if (usbInserted) {
            // The wait dialog is shown before any file work starts; the handler dismisses it when
            // a result message arrives.
            exportDialog = ViewUtils.promptWaitInfoView(this, Language.exporting);
            String filePath = USBUtil.getExternalPath(this) + "/calibration";
            File calibration = new File(filePath);
            if (!calibration.exists()) {
                // When the folder cannot be created, the failure goes through the handler just as
                // worker results do, which also closes the wait dialog.
                if (!calibration.mkdirs()) {
                    Message message = handler.obtainMessage(0x107, 1, 1, Language.exportFail);
                    handler.sendMessage(message);
                    return;
                }
            }

            for (Map<String, Object> record : lists) {
                // One file per record, named projectNumber-projectName.csv so that
                // importCalibrationData can parse it back. Two records with the same number and
                // name map to the same path.
                File exportFile = new File(filePath + "/" + record.get("projectNumber") + "-" + record.get("projectName") + ".csv");

                // Details are read on the UI thread before the worker starts, so the worker only
                // writes the file.
                List<CalibratorDetails> calibratorDetails = DatabaseUtils.queryCalibratorDetailsByCalibratorId(sqLiteDatabase = SharedData.liteDatabase.getReadableDB(), record.get("id").toString());

                // Each record gets its own thread, so several files may be written at once.
                // ExcelUtil is given this activity, and its ExcelCall callbacks send results to
                // the handler.
                new Thread(() -> {
                    sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
                    ExcelUtil excelUtil = new ExcelUtil(this);

                    excelUtil.exportCalibrationExcel(exportFile, calibratorDetails);
                }).start();
            }
        } else {
            ViewUtils.promptInfoView(this, Language.pleaseInsertUSBDrive, View.INVISIBLE, -1);
        }
    }

    /**
     * 上传所选数据
     * @param lists
     */
    private void uploadData(List<Map<String, Object>> lists) {
        // Sends one message per record, each carrying that record's details under resultDetails.
        // One map is reused for all records, so resultMsg and machineCode are overwritten before
        // each send.
        try {
            sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
            isUpload = true;
            Map<String, Object> map = new HashMap<>();
            for (Map<String, Object> record : lists) {
                List<CalibratorDetails> calibratorDetails = DatabaseUtils.queryCalibratorDetailsByCalibratorId(sqLiteDatabase, record.get("id").toString());
                // resultDetails is written into the record map itself, which is the same object
                // held in data.
                record.put("resultDetails", calibratorDetails);
                map.put("resultMsg", record);
                map.put("machineCode", sharedPreferences.getString("machineCode", ""));
                Msg msg = new Msg(map, "CalibrationInformation");
                HttpUtil httpUtil = new HttpUtil("https://upload.example:9091/receive/biochemistry/receiveUploadData", this);
                httpUtil.sendAgentInformation(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ViewUtils.promptInfoView(this, Language.uploadFail, View.INVISIBLE, -1);
        }
    }

    /**
     * 删除全部数据
     */
    @SuppressLint("InflateParams")
    private void deleteAll() {
        // Builds a confirmation dialog; rows leave the database only when confirm is pressed.
        View alertView = LayoutInflater.from(this).inflate(R.layout.alert_prompt, null);

        Button cancel = alertView.findViewById(R.id.cancel);
        Button confirm = alertView.findViewById(R.id.confirm);
        TextView content = alertView.findViewById(R.id.content);
        content.setText(Language.deleteAllPrompt);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertView);
        // Not cancelable, so the dialog closes only through its cancel or confirm button.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.setView(alertView, 0, 0, 0, 0);
        alertDialog.show();

        // 取消
        cancel.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        // 确定
        confirm.setOnClickListener(v -> {
            sqLiteDatabase = SharedData.liteDatabase.getWritableDB();
            DatabaseUtils.deleteCalibratorAll(sqLiteDatabase);

            // The ids sent to the server come only from the rows of the current query held in
            // data, collected before data is rebuilt by the reload below.
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> map : data) {
                ids.add((String) map.get("id"));
            }
            uploadDeleteData(ids);

            calibrationViewAdapter.isSelected = new HashMap<>();
            pageHelper = null;
            dataAdapter = null;
            showCalibrationRecordView(editBeginDate.getText().toString(), editEndDate.getText().toString(), null, 1);

            alertDialog.dismiss();
        });
    }

    /**
     * 上传要删除的数据
     * @param ids
     */
    private void uploadDeleteData(List<String> ids) {
        // Sends the ids under serialNumber together with machineCode from preferences; it does not
        // set isUpload, so the HTTP callbacks show nothing for it unless an upload is also
        // pending.
        Map<String, Object> map = new HashMap<>();
        map.put("machineCode", sharedPreferences.getString("machineCode", ""));
        map.put("serialNumber", ids);

        Msg msg = new Msg(map, "DeleteCalibration");
        HttpUtil httpUtil = new HttpUtil("https://upload.example:9091/receive/biochemistry/receiveUploadData", this);
        httpUtil.sendAgentInformation(msg);
    }

    /**
     * 查看高级
     * @param lists
     */
    @SuppressLint("InflateParams")
    private void advancedInfo(List<Map<String, Object>> lists) {
        // Callers pass a non-empty list, so the first checked row always exists.
        Map<String, Object> map = lists.get(0);

        View alertView = LayoutInflater.from(this).inflate(R.layout.alert_calibration_advanced_info, null);

        Button confirm = alertView.findViewById(R.id.confirm);
        EditText batchNumber = alertView.findViewById(R.id.batchNumber);
        EditText reagentDisk = alertView.findViewById(R.id.reagentDisk);
        EditText calibratorTime = alertView.findViewById(R.id.calibratorTime);
        EditText calibrationMode = alertView.findViewById(R.id.calibrationMode);

        // The batchNumber and reagentDisk fields are filled from projectNumber and projectName;
        // each value is converted with toString.
        batchNumber.setText(map.get("projectNumber").toString());
        reagentDisk.setText(map.get("projectName").toString());
        calibratorTime.setText(map.get("calibratorTime").toString());
        calibrationMode.setText(map.get("calibratorMode").toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertView);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.setView(alertView, 0, 0, 0, 0);
        alertDialog.show();

        // Details are queried by the record's id after the dialog is shown, then bound to the
        // dialog's RecyclerView in a vertical list.
        sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
        List<CalibratorDetails> calibratorDetails = DatabaseUtils.queryCalibratorDetailsByCalibratorId(sqLiteDatabase, (String) map.get("id"));

        RecyclerView calibrationDetailsItem = alertView.findViewById(R.id.calibrationDetailsItem);

        calibrationDetailsItem.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        calibrationDetailsItem.setAdapter(new CalibrationDetailsResultAdapter(this, R.layout.calibration_details_result_item, calibratorDetails));

        // 确定
        confirm.setOnClickListener(v -> {
            alertDialog.dismiss();
        });
    }

    /**
     * 条件查询
     */
    @SuppressLint("InflateParams")
    private void conditionalQuery() {
        View alertView = LayoutInflater.from(this).inflate(R.layout.alert_search_calibration, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertView);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        Button cancel = alertView.findViewById(R.id.cancel);
        Button confirm = alertView.findViewById(R.id.confirm);
        EditText editProjectName = alertView.findViewById(R.id.projectName);

        // 取消
        cancel.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        // 确认
        confirm.setOnClickListener(v -> {
            // The reload stores the typed name in searchProjectName, so paging keeps the filter.
            // An empty name loads with no filter.
            pageHelper = null;
            dataAdapter = null;
            showCalibrationRecordView(editBeginDate.getText().toString(), editEndDate.getText().toString(), editProjectName.getText().toString(), 1);
            alertDialog.dismiss();
        });
    }

    /**
     * 页面按钮 是否可点击
     * @param b
     */
    private void pageUpSetEnabled(boolean b) {
        // showCalibrationRecordView turns the page buttons back on after every load.
        homePage.setEnabled(b);
        prePage.setEnabled(b);
        nextPage.setEnabled(b);
        lastPage.setEnabled(b);
    }

    /**
     * 按键控制
     * @param isEnabled
     */
    private void enabled(boolean isEnabled) {
        btnBeginDate.setEnabled(isEnabled);
        btnEndDate.setEnabled(isEnabled);
        btnQuery.setEnabled(isEnabled);
        homePage.setEnabled(isEnabled);
        prePage.setEnabled(isEnabled);
        nextPage.setEnabled(isEnabled);
        lastPage.setEnabled(isEnabled);
        uploadBtn.setEnabled(isEnabled);
        uploadAllBtn.setEnabled(isEnabled);
        importBtn.setEnabled(isEnabled);
        exportBtn.setEnabled(isEnabled);
        exportAllBtn.setEnabled(isEnabled);
        deleteBtn.setEnabled(isEnabled);
        deleteAllBtn.setEnabled(isEnabled);
        seniorBtn.setEnabled(isEnabled);
        searchBtn.setEnabled(isEnabled);
        editBeginDate.setEnabled(isEnabled);
        editEndDate.setEnabled(isEnabled);
    }

    /**
     * 初始化控件
     */
    private void initControl() {
        btnBeginDate = findViewById(R.id.btnBeginDate);
        btnEndDate = findViewById(R.id.btnEndDate);
        btnQuery = findViewById(R.id.btnQuery);
        homePage = findViewById(R.id.homePage);
        prePage = findViewById(R.id.prePage);
        nextPage = findViewById(R.id.nextPage);
        lastPage = findViewById(R.id.lastPage);
        uploadBtn = findViewById(R.id.uploadBtn);
        uploadAllBtn = findViewById(R.id.uploadAllBtn);
        importBtn = findViewById(R.id.importBtn);
        exportBtn = findViewById(R.id.exportBtn);
        exportAllBtn = findViewById(R.id.exportAllBtn);
        deleteBtn = findViewById(R.id.deleteBtn);
        deleteAllBtn = findViewById(R.id.deleteAllBtn);
        seniorBtn = findViewById(R.id.seniorBtn);
        searchBtn = findViewById(R.id.searchBtn);
        cut = findViewById(R.id.cut);
        editBeginDate = findViewById(R.id.editBeginDate);
        editEndDate = findViewById(R.id.editEndDate);

        uploadText = findViewById(R.id.uploadText);
        uploadLayout = findViewById(R.id.uploadLayout);
        importText = findViewById(R.id.importText);
        importLayout = findViewById(R.id.importLayout);
        exportText = findViewById(R.id.exportText);
        exportLayout = findViewById(R.id.exportLayout);
        deleteText = findViewById(R.id.deleteText);
        deleteLayout = findViewById(R.id.deleteLayout);
        otherText = findViewById(R.id.otherText);
        otherLayout = findViewById(R.id.otherLayout);

        listView = findViewById(R.id.listView);
    }

    /**
     * 初始化 组件
     */
    private void initView() {
        // Builds the table header in code and adds it as a list header view, so data rows start at
        // list position 1.
        checkBox = new CheckBox(this);
        projectNumber = new TextView(this);
        projectName = new TextView(this);
        calibratorTime = new TextView(this);
        calibratorMode = new TextView(this);

        checkBox.setButtonDrawable(R.drawable.vector_checkbox);

        checkBox.setGravity(Gravity.CENTER);
        projectNumber.setGravity(Gravity.CENTER);
        projectName.setGravity(Gravity.CENTER);
        calibratorTime.setGravity(Gravity.CENTER);
        calibratorMode.setGravity(Gravity.CENTER);

        checkBox.setTextColor(Color.BLACK);
        projectNumber.setTextColor(Color.BLACK);
        projectName.setTextColor(Color.BLACK);
        calibratorTime.setTextColor(Color.BLACK);
        calibratorMode.setTextColor(Color.BLACK);

        checkBox.setBackgroundResource(R.drawable.table_header_style);
        projectNumber.setBackgroundResource(R.drawable.table_header_style);
        projectName.setBackgroundResource(R.drawable.table_header_style);
        calibratorTime.setBackgroundResource(R.drawable.table_header_style);
        calibratorMode.setBackgroundResource(R.drawable.table_header_style);

        checkBox.setTextSize(20);
        projectNumber.setTextSize(18);
        projectName.setTextSize(18);
        calibratorTime.setTextSize(18);
        calibratorMode.setTextSize(18);

        checkBox.setText("");
        projectNumber.setText(Language.batchNumber);
        projectName.setText(Language.projectName);
        calibratorTime.setText(Language.calibratorTime);
        calibratorMode.setText(Language.calibrationMode);

        LinearLayout linearLayout = new LinearLayout(this);
        // The sizes passed to addView are raw pixels, one width and height per header cell.
        linearLayout.addView(checkBox, 61, 50);
        linearLayout.addView(projectNumber, 215, 60);
        linearLayout.addView(projectName, 245, 60);
        linearLayout.addView(calibratorTime, 245, 60);
        linearLayout.addView(calibratorMode, 225, 60);

        listView.addHeaderView(linearLayout);

        // Resets the background of every visible child except the first, which is the header while
        // it is scrolled into view, then highlights the clicked row.
        AdapterView.OnItemClickListener onItemClickListener = (parent, view, position, id) -> {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (i == 0) {
                    continue;
                }
                child.setBackgroundResource(R.drawable.table_top_style);
            }
            view.setBackgroundColor(Color.parseColor("#77BAB1"));
            // Position 0 is the header view, which has no tableItem1.
            if (position > 0) {
                TextView projectNumberText = view.findViewById(R.id.tableItem1);
                System.out.println(projectNumberText.getText().toString());
            }
        };
        listView.setOnItemClickListener(onItemClickListener);

    }

    /**
     * 弹出 选择日期窗口
     * @param id
     * @return
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 0 returns a date picker that opens on today; id 1 returns a time picker; any other id
        // returns null.
        dateTime = "";
        switch (id) {
            case 0:
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                return new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
                    // DatePicker months are zero-based, so 1 is added, and month and day are
                    // zero-padded to two digits; for example, month 2 and day 5 become -03-05.
                    String date = year + "-" + StringUtil.addZeroForNum(String.valueOf(month + 1), 2) + "-" + StringUtil.addZeroForNum(String.valueOf(dayOfMonth), 2);
                    dateTime = date;

                    if (dateMode == 1) {
                        editBeginDate.setText(date);
                        editBeginDate.requestFocus();
                    } else if (dateMode == 2)  {
                        editEndDate.setText(date);
                        editEndDate.requestFocus();
                    }

                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            case 1:
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                int beginHour = calendar.get(Calendar.HOUR_OF_DAY);
                int beginMinute = calendar.get(Calendar.MINUTE);
                return new TimePickerDialog(this, (view, hourOfDay, minute) -> {

                }, beginHour, beginMinute, true);
        }

        return null;
    }

    /**
     * 分页
     *
     * @param list
     * @param pageNum
     * @param pageSize
     * @return
     */
    private List<Map<String, Object>> page(List<Map<String, Object>> list, Integer pageNum, Integer pageSize) {
        // Returns at most pageSize rows, starting at (pageNum - 1) * pageSize; a pageNum of 0 or 1
        // starts at index 0. For example, with 23 rows, page 3 and size 10, now is 20 and the loop
        // stops after 3 rows. A page past the end returns an empty list.
        List<Map<String, Object>> retList = new ArrayList<>();
        if (list != null && list.size() > 0) {
            pages = pageNum;
            Integer now = 0;
            if (pageNum > 1) {
                now = (pageNum - 1) * pageSize;
            }
            for (int i = 0; i < pageSize; i++) {
                if (i >= list.size() - now) {
                    break;
                }
                retList.add(list.get(now + i));
            }
        }
        return retList;
    }

    /**
     * 首页
     */
    private void headPage() {
        // Moves the helper to page one, then reloads with page 0, which page() treats as the first
        // page.
        if (pageHelper.getCurrentPage() != 1) {
            pageHelper.headPage();
        }
        if (pageHelper.currentList().size() != 0) {
            pageUpSetEnabled(false);
            dataAdapter.setData(pageHelper.currentList());
            cut.setText(pageHelper.getCurrentPage() + "/" + pageHelper.getPageNum());
            showCalibrationRecordView(editBeginDate.getText().toString(), editEndDate.getText().toString(), searchProjectName, 0);
        }

    }

    /**
     * 尾页
     */
    private void lastPage() {
        // A page count of 0 keeps an empty helper from being moved.
        if (pageHelper.getCurrentPage() != pageHelper.getPageNum() && pageHelper.getPageNum() != 0) {
            pageHelper.lastPage();
        }
        if (pageHelper.currentList().size() != 0) {
            pageUpSetEnabled(false);
            dataAdapter.setData(pageHelper.currentList());
            cut.setText(pageHelper.getCurrentPage() + "/" + pageHelper.getPageNum());
            showCalibrationRecordView(editBeginDate.getText().toString(), editEndDate.getText().toString(), searchProjectName, pageHelper.getCurrentPage());
        }
    }

    /**
     * 前一页
     */
    private void prePage() {
        // The reload uses whichever page the helper reports after stepping back, and the list
        // scrolls to that page's last row.
        if (selectIndex == 0) {
            if (pageHelper.getCurrentPage() >= 1) {
                pageHelper.prePage();
            }
            if (pageHelper.currentList().size() != 0) {
                pageUpSetEnabled(false);
                dataAdapter.setData(pageHelper.currentList());
                listView.setSelection(dataAdapter.getCount() - 1);
                cut.setText(pageHelper.getCurrentPage() + "/" + pageHelper.getPageNum());
                showCalibrationRecordView(editBeginDate.getText().toString(), editEndDate.getText().toString(), searchProjectName, pageHelper.getCurrentPage());
            }
        }

    }

    /**
     * 下一页
     */
    private void nextPage() {
        // The reload passes the helper's current page to page(), so the helper decides which page
        // number is shown and the table slice follows it.
        if (pageHelper.getCurrentPage() <= pageHelper.getPageNum()) {
            pageHelper.nextPage();
        }
        if (pageHelper.currentList().size() != 0) {
            pageUpSetEnabled(false);
            dataAdapter.setData(pageHelper.currentList());
            listView.setSelection(0);
            cut.setText(pageHelper.getCurrentPage() + "/" + pageHelper.getPageNum());
            showCalibrationRecordView(editBeginDate.getText().toString(), editEndDate.getText().toString(), searchProjectName, pageHelper.getCurrentPage());
        }
    }

    /**
     * Required by OnScrollListener; no scroll handling is done.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Sends the success text through the handler, so the dialog dismissal and the prompt run on
     * the UI thread whichever thread calls this.
     */
    @Override
    public void exportSuccess() {
        Message message = handler.obtainMessage(0x107, 1, 1, Language.exportSuccess);
        handler.sendMessage(message);
    }

    @Override
    public void fail(String msg) {
        // The reason text is appended directly after the export failure text.
        Message message = handler.obtainMessage(0x107, 1, 1, Language.exportFail + msg);
        handler.sendMessage(message);
    }

    @Override
    public void onSuccess(Map<String, Object> msg) {

    }

    @Override
    public void onSuccess() {
        // Posted to the handler so the prompt runs on the UI thread; isUpload is cleared after any
        // result, so a later delete notification stays silent.
        if (isUpload) {
            handler.post(() -> ViewUtils.promptInfoView(CalibrationRecord.this, Language.uploadSuccess, View.INVISIBLE, -1));
        }
        isUpload = false;
    }

    @Override
    public void onError(String msg) {
        if (isUpload) {
            // The error text from the HTTP call is shown on a new line below the upload failure
            // text.
            handler.post(() -> ViewUtils.promptInfoView(CalibrationRecord.this, Language.uploadFail + "\r\n" + msg, View.INVISIBLE, -1));
        }
        isUpload = false;
    }
}
