package com.prinono.biochemical.mainProgram;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prinono.biochemical.BaseActivity;
import com.prinono.biochemical.MyApplication;
import com.prinono.biochemical.R;
import com.prinono.biochemical.entity.Result;
import com.prinono.biochemical.entity.ResultDetails;
import com.prinono.biochemical.mainProgram.history.AdvancedInfo;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.StringUtil;
import com.prinono.biochemical.utils.adapter.DataAdapter;
import com.prinono.biochemical.utils.adapter.ListViewAdapter;
import com.prinono.biochemical.utils.databaseUtils.DatabaseUtils;
import com.prinono.biochemical.utils.excel.ExcelCall;
import com.prinono.biochemical.utils.excel.ExcelUtil;
import com.prinono.biochemical.utils.helper.PageHelper;
import com.prinono.biochemical.utils.networkTransmission.HL7;
import com.prinono.biochemical.utils.networkTransmission.UDPClient;
import com.prinono.biochemical.utils.networkTransmission.http.HttpCall;
import com.prinono.biochemical.utils.networkTransmission.http.HttpUtil;
import com.prinono.biochemical.utils.networkTransmission.http.Msg;
import com.prinono.biochemical.utils.print.PrintUtil;
import com.prinono.biochemical.utils.serialPort.SerialPortUtil;
import com.prinono.biochemical.utils.usb.USBUtil;
import com.prinono.biochemical.view.ViewUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 检测历史
 */

public class History extends BaseActivity implements AbsListView.OnScrollListener, ExcelCall, HttpCall {

    private String TAG = "History";

    /**
     * Reassigned from SharedData.liteDatabase right before each use, both on the UI thread and on
     * the export and upload worker threads.
     */
    private SQLiteDatabase sqLiteDatabase = null;
    /**
     * Holds the cursor of the most recent query run by selectTestResults.
     */
    private Cursor cursor = null;
    private DataAdapter dataAdapter;
    /**
     * Which date field the shared date picker fills: 1 for the begin date, 2 for the end date. The
     * four date click handlers set it before calling showDialog(0).
     */
    private int dateMode = 0;
    private SharedPreferences sharedPreferences;
    private TimeThread mTimeThread = null;
    private int selectIndex = 0;
    /**
     * 0 prints the checked rows and 1 prints every row of data. It is read when the printer reply
     * arrives in handler case 262, not when a print button is pressed.
     */
    private int printMode = 0;
    /**
     * Set by onStop and cleared by onRestart; TimeThread reads it on each turn of its loop.
     */
    private boolean lb_StopThread = false;
    /**
     * Upload reply counters and failed serial numbers for one batch. They are reset once the batch
     * summary is shown.
     */
    private int uploadSuccessNumber;
    private int uploadFailNumber;
    private String uploadFailSerialNumber = "";
    /**
     * Rows of the current upload batch. onError picks failed serial numbers from it by reply
     * count, and its size is the number of replies that closes the batch.
     */
    private List<Map<String, Object>> uploadData = new ArrayList<>();
    /**
     * True while an upload batch is open; onSuccess and onError ignore HTTP replies while it is
     * false.
     */
    private boolean isUpload = false;

    private PageHelper<Object> pageHelper;
    /**
     * The search the table shows (null for none). Page moves query again with it.
     */
    private Result searchResults;
    private ListView listView;
    private CheckBox checkBox;
    private TextView serialNumber, sampleNumber, projectNumber, projectName, sampleType, ownersName;
    private TextView petName, petAge, ageGroup, petSex, petSpecies, testStartTime, testEndTime;
    private Button menu, btnBeginDate, btnEndDate, btnQuery, homePage, prePage, nextPage, lastPage,
            uploadBtn, uploadAllBtn, printBtn, printAllBtn, exportBtn, exportAllBtn, deleteBtn,
            deleteAllBtn, seniorBtn, searchBtn;
    private TextView cut, textYears, textDateTime;
    private EditText editBeginDate, editEndDate;
    private LinearLayout uploadText, uploadLayout, printText, printLayout, exportText, exportLayout,
            deleteText, deleteLayout, otherText, otherLayout;
    private ListViewAdapter listViewAdapter;
    private AlertDialog exportDialog, uploadDialog;

    /**
     * Rows of the latest query in display order, newest test start first, each row map carrying a
     * checkBoxItem flag that every selection-based action reads. It is replaced on each
     * showHistoryView call, so selection survives a re-query only through
     * ListViewAdapter.isSelected.
     */
    public static List<Map<String, Object>> data;
    /**
     * Last page index passed to page().
     */
    public static int pages;

    /**
     * Created while the activity is constructed, so its messages and posts run on that thread. The
     * what codes are 259 from TimeThread, 262 for serial port replies treated as printer replies,
     * and 263 from the export callbacks.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 259: // 时间
                    String cmd = msg.obj.toString();
                    // Only the message TimeThread sends, with arg1 of 1 and the text TIME, updates
                    // the clock.
                    if (msg.arg1 > 0 && cmd.equals("TIME")) {
                        try {
                            DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                            Calendar calendar = Calendar.getInstance();
                            textYears.setText(dateFormat.format(calendar.getTime()));
                            textDateTime.setText(timeFormat.format(calendar.getTime()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 262: // 打印
                    String respond = msg.obj.toString();
                    Log.i(TAG, "接收到打印数据====>" + respond);
                    // A reply of 04 starts the actual printing; any other reply just shows a
                    // prompt and re-enables the controls, 55 with the paper prompt and the rest
                    // with the error prompt.
                    if ("04".equals(respond)) {
                        try {
                            // The selection is read now, when the reply arrives, so the rows
                            // printed are those checked at that moment.
                            if (printMode == 0) {
                                List<Map<String, Object>> objectMapList = obtainSelectedData();
                                for (Map<String, Object> objectMap : objectMapList) {
                                    // Each row's detail lines are queried by its serial number and
                                    // printed with it as one report.
                                    sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
                                    List<ResultDetails> resultDetailsList =
                                            DatabaseUtils.queryTestResultDetailsBySerialNumber(sqLiteDatabase,
                                                    (String) objectMap.get("serialNumber"));
                                    printData(objectMap, resultDetailsList);
                                }
                            } else {
                                for (Map<String, Object> objectMap : data) {
                                    sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
                                    List<ResultDetails> resultDetailsList =
                                            DatabaseUtils.queryTestResultDetailsBySerialNumber(sqLiteDatabase,
                                                    (String) objectMap.get("serialNumber"));
                                    printData(objectMap, resultDetailsList);
                                }
                            }
                            ViewUtils.promptInfoView(History.this, Language.printSuccess, View.INVISIBLE, -1);
                            // Every branch ends with enable(true), so the controls come back
                            // whether printing worked or not.
                            enable(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ViewUtils.promptInfoView(History.this, Language.printFail, View.INVISIBLE, -1);
                            enable(true);
                        }
                    } else if ("55".equals(respond)) {
                        ViewUtils.promptInfoView(History.this, Language.printPaper, View.INVISIBLE, -1);
                        enable(true);
                    } else {
                        ViewUtils.promptInfoView(History.this, Language.printError, View.INVISIBLE, -1);
                        enable(true);
                    }
                    break;
                case 263: // 导出结果
                    String exportMsg = msg.obj.toString();
                    // exportDialog is the wait prompt opened by the export buttons; the null check
                    // covers a 263 message when no export dialog was opened from this screen.
                    if (exportDialog != null) {
                        exportDialog.dismiss();
                    }
                    ViewUtils.promptInfoView(History.this, exportMsg, View.INVISIBLE, -1);
                    break;
            }
            // The base handler still runs after each case.
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        MyApplication.getInstance().addActivity(this); // 将该活动添加到Activity中进行管理。

        // Shared preferences named config supply language, machine code, connection method, remote
        // address and port for the code below.
        sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        // 设置窗口启动时软键盘是否显示 SOFT_INPUT_STATE_HIDDEN 密键盘被隐藏
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // 设置打印回调类
        SerialPortUtil.initReceiveHandler(handler, null, null);
        // initControl must run first: initView adds the header to listView and listening sets
        // listeners on the controls it finds, and initControl also starts the clock thread.
        initControl();
        initView();
        listening();
        // 显示这一周的数据
        Date date = new Date(System.currentTimeMillis());
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Default range is from seven days before now through today, both as yyyy-MM-dd; the query
        // widens them to whole days.
        c.add(Calendar.DATE, -7);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String beginDate = format.format(c.getTime());
        String endDate = format.format(date);
        editBeginDate.setText(beginDate);
        editEndDate.setText(endDate);
        // The selection map is reset before the first query so showHistoryView copies no flags
        // left over from an earlier History screen into the new rows.
        ListViewAdapter.isSelected = new HashMap<Integer, Boolean>();
        showHistoryView(beginDate, endDate, null, 1);
        // Points the shared TCP client's replies at this handler, when such a client exists.
        if (SharedData.tcpClient != null) {
            SharedData.tcpClient.setHandler(handler);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // TimeThread checks this flag once per loop, so the clock stops within about a second of
        // the screen going to the background.
        lb_StopThread = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop ended the clock; a new one runs while the screen is shown again.
        lb_StopThread = false;
        mTimeThread = new TimeThread();
        mTimeThread.start();
    }

    private void listening() {
        // 返回到主页面
        menu.setOnClickListener(view ->
                startActivity(new Intent(History.this, Menu.class))
        );

        // 查询开始日期
        editBeginDate.setOnClickListener(view -> {
            dateMode = 1;
            // showDialog reuses the dialog built by onCreateDialog on its first call for id 0, so
            // one picker serves both fields and dateMode decides which one it fills.
            showDialog(0);
        });

        // 查询结束日期
        editEndDate.setOnClickListener(view -> {
            dateMode = 2;
            showDialog(0);
        });

        // 开始日期按钮
        btnBeginDate.setOnClickListener(view -> {
            dateMode = 1;
            showDialog(0);
        });

        // 结束日期按钮
        btnEndDate.setOnClickListener(view -> {
            dateMode = 2;
            showDialog(0);
        });

        // 日期查询
        btnQuery.setOnClickListener(view -> {
            // Clearing both makes showHistoryView build a new PageHelper and DataAdapter from the
            // new rows instead of keeping the old page count.
            pageHelper = null;
            dataAdapter = null;
            showHistoryView(editBeginDate.getText().toString(), editEndDate.getText().toString(), null, 1);
        });

        // 全选 / 取消全选
        checkBox.setOnClickListener(view -> {
            // Walks the selection map by position and sets both the row's flag and the map's flag
            // to the checkbox state; rows already in that state are left unchanged.
            for (int i = 0; i < ListViewAdapter.isSelected.size(); i++) {
                Map<String, Object> objectMap = data.get(i);
                if ((boolean) objectMap.get("checkBoxItem") && !checkBox.isChecked()) {
                    ListViewAdapter.isSelected.put(i, false);
                    objectMap.put("checkBoxItem", false);
                }
                if (!(boolean) objectMap.get("checkBoxItem") && checkBox.isChecked()) {
                    ListViewAdapter.isSelected.put(i, true);
                    objectMap.put("checkBoxItem", true);
                }
                listViewAdapter.notifyDataSetChanged();
            }
        });

        // 上传
        uploadBtn.setOnClickListener(view -> {
            List<Map<String, Object>> objectMapList = obtainSelectedData();
            if (objectMapList == null || objectMapList.size() == 0) {
                ViewUtils.promptInfoView(History.this, Language.selectData, View.INVISIBLE, -1);
                return;
            }
            // The batch list is stored before the upload starts because onSuccess and onError
            // compare the reply count with its size.
            uploadData = objectMapList;
            uploadData(objectMapList);
        });

        // 全部上传
        uploadAllBtn.setOnClickListener(view -> {
            // With no rows nothing happens, not even a prompt.
            if (data == null || data.size() == 0) return;
            // The batch list is data itself, so every row of the current query is uploaded, not
            // only the page shown.
            uploadData = data;
            uploadData(uploadData);
        });

        // 打印
        printBtn.setOnClickListener(view -> {
            List<Map<String, Object>> objectMapList = obtainSelectedData();
            if (objectMapList == null || objectMapList.size() == 0) {
                ViewUtils.promptInfoView(History.this, Language.selectData, View.INVISIBLE, -1);
                return;
            }
            // This command goes to the printer's serial port first; the rows print only when its
            // reply arrives in handler case 262, with printMode telling which rows.
            byte[] cmd = {0x1c, 'v', 0x00};
            SerialPortUtil.sendPrintSerialPortData(cmd);
            printMode = 0;
        });

        // 全部打印
        printAllBtn.setOnClickListener(view -> {
            if (data == null || data.size() == 0) return;
            // Print all only shows a prompt and sets printMode; the rows are printed from the 262
            // reply handling.
            ViewUtils.promptInfoView(History.this, Language.wherePrintAll, View.VISIBLE, 5);
            printMode = 1;
        });

        // 导出excel
        exportBtn.setOnClickListener(view -> {
            List<Map<String, Object>> objectMapList = obtainSelectedData();
            if (objectMapList == null || objectMapList.size() == 0) {
                ViewUtils.promptInfoView(History.this, Language.selectData, View.INVISIBLE, -1);
                return;
            }
            // Export needs a USB drive; without one only a prompt is shown and no thread starts.
            if (USBUtil.getUSBStatus(History.this)) {
                exportDialog = ViewUtils.promptWaitInfoView(History.this, Language.exporting);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
                String externalPath = USBUtil.getExternalPath(History.this);
                // The file name is the current time in the pattern yyyy-MM-dd_HH-mm-ss with a csv
                // suffix, placed at the top of the USB drive path.
                final File file = new File(externalPath + "/" + simpleDateFormat.format(new Date()) + ".csv");
                // The export runs off the UI thread; ExcelUtil reports through exportSuccess or
                // fail, which post message 263 to close the wait dialog and show the result.
                new Thread(() -> {
                    sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
                    ExcelUtil excelUtil = new ExcelUtil(History.this);
                    excelUtil.exportExcel(file, objectMapList, sqLiteDatabase);
                }).start();
            } else {
                ViewUtils.promptInfoView(History.this, Language.pleaseInsertUSBDrive, View.INVISIBLE, -1);
            }
        });

        // 导出全部的excel
        exportAllBtn.setOnClickListener(view -> {
            if (data == null || data.size() == 0) return;
            if (USBUtil.getUSBStatus(History.this)) {
                exportDialog = ViewUtils.promptWaitInfoView(History.this, Language.exporting);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
                String externalPath = USBUtil.getExternalPath(History.this);
                final File file = new File(externalPath + "/" + simpleDateFormat.format(new Date()) + ".csv");
                new Thread(() -> {
                    sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
                    ExcelUtil excelUtil = new ExcelUtil(History.this);
                    // Exports every row of the current query, not only the page shown.
                    excelUtil.exportExcel(file, data, sqLiteDatabase);
                }).start();
            } else {
                ViewUtils.promptInfoView(History.this, Language.pleaseInsertUSBDrive, View.INVISIBLE, -1);
            }
        });

        // 删除
        deleteBtn.setOnClickListener(view -> {
            List<Map<String, Object>> objectMapList = obtainSelectedData();
            if (objectMapList == null || objectMapList.size() == 0) {
                ViewUtils.promptInfoView(History.this, Language.selectData, View.INVISIBLE, -1);
                return;
            }
            // Serial numbers come from every checked row in data, across all pages, the same rows
            // obtainSelectedData returns.
            ArrayList<String> serialNumberList = new ArrayList<>();
            for (Map<String, Object> objectMap : data) {
                if ((boolean) objectMap.get("checkBoxItem")) {
                    serialNumberList.add((String) objectMap.get("serialNumber"));
                }
            }
            sqLiteDatabase = SharedData.liteDatabase.getWritableDB();
            // Local rows are deleted first, then the same serial numbers are sent to the server,
            // then the table is rebuilt from page 1 with selection cleared.
            DatabaseUtils.deleteTestResultBySerialNumber(sqLiteDatabase, serialNumberList);
            uploadDeleteData(serialNumberList);
            ListViewAdapter.isSelected = new HashMap<>();
            pageHelper = null;
            dataAdapter = null;
            showHistoryView(editBeginDate.getText().toString(), editEndDate.getText().toString(), null, 1);
        });

        // 删除全部
        deleteAllBtn.setOnClickListener(view -> deleteAll());

        // 高级信息管理
        seniorBtn.setOnClickListener(view -> {
            Intent intent = new Intent(History.this, AdvancedInfo.class);
            ArrayList<String> serialNumberList = new ArrayList<>();
            // AdvancedInfo gets the serial numbers of all checked rows as the list extra; with
            // none checked only a prompt is shown.
            for (Map<String, Object> objectMap : data) {
                if ((boolean) objectMap.get("checkBoxItem")) {
                    serialNumberList.add((String) objectMap.get("serialNumber"));
                }
            }
            if (serialNumberList.size() > 0) {
                intent.putStringArrayListExtra("list", serialNumberList);
                startActivity(intent);
            } else {
                ViewUtils.promptInfoView(History.this, Language.selectData, View.INVISIBLE, -1);
            }
        });

        // 条件查询
        searchBtn.setOnClickListener(view -> conditionalQuery());

        // 上传选项
        uploadText.setOnClickListener(view -> {
            // The five option headers act as tabs: each shows its own layout and hides the other
            // four.
            uploadLayout.setVisibility(View.VISIBLE);
            printLayout.setVisibility(View.GONE);
            exportLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            otherLayout.setVisibility(View.GONE);
        });

        // 打印机选项
        printText.setOnClickListener(view -> {
            uploadLayout.setVisibility(View.GONE);
            printLayout.setVisibility(View.VISIBLE);
            exportLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            otherLayout.setVisibility(View.GONE);
        });

        // 导出选项
        exportText.setOnClickListener(view -> {
            uploadLayout.setVisibility(View.GONE);
            printLayout.setVisibility(View.GONE);
            exportLayout.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.GONE);
            otherLayout.setVisibility(View.GONE);
        });

        // 删除选项
        deleteText.setOnClickListener(view -> {
            uploadLayout.setVisibility(View.GONE);
            printLayout.setVisibility(View.GONE);
            exportLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.VISIBLE);
            otherLayout.setVisibility(View.GONE);
        });

        // 其他选项
        otherText.setOnClickListener(view -> {
            uploadLayout.setVisibility(View.GONE);
            printLayout.setVisibility(View.GONE);
            exportLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            otherLayout.setVisibility(View.VISIBLE);
        });

        // 首页
        homePage.setOnClickListener(view -> headPage());

        // 上一页
        prePage.setOnClickListener(view -> prePage());

        // 下一页
        nextPage.setOnClickListener(view -> nextPage());

        // 最后页
        lastPage.setOnClickListener(view -> lastPage());
    }

    /**
     * 根据日期从数据库中获取历史数据
     *
     * @param beginDate 开始日期
     * @param endDate   结束日期
     */
    private void showHistoryView(String beginDate, String endDate, Result results, int mode) {
        // Stored first, so the page buttons, which pass searchResults back in, keep the same
        // filter.
        searchResults = results;
        try {
            // Every call queries the database again, page moves included; data is rebuilt with all
            // flags false, and the flags are restored from ListViewAdapter.isSelected below.
            List<Map<String, Object>> query = selectTestResults(beginDate, endDate, results);
            data = new ArrayList<>();
            for (int i = 0; i < query.size(); i++) {
                Map<String, Object> objectMap = query.get(i);
                objectMap.put("checkBoxItem", false);
                data.add(objectMap);
            }
            // pageHelper is built only while it is null, so a page move keeps the earlier one.
            // The query, search and delete handlers set it and dataAdapter to null so that the
            // next call rebuilds both from the new data.
            if (pageHelper == null) {
                /*每页显示10条*/
                pageHelper = new PageHelper<>(data, 10);
            }
            String[] from = new String[]{"checkBoxItem", "serialNumber", "sampleId", "projectNumber", "projectName", "sampleType",
                    "ownersName", "petName", "petAge", "ageGroup", "petSex", "petSpecies", "testStartTime", "testEndTime"};
            int[] to = new int[]{R.id.tableItemCheckBox, R.id.tableItem1, R.id.tableItem2, R.id.tableItem3, R.id.tableItem4,
                    R.id.tableItem5, R.id.tableItem6, R.id.tableItem7, R.id.tableItem8, R.id.tableItem9, R.id.tableItem10,
                    R.id.tableItem11, R.id.tableItem12, R.id.tableItem13};
            // The list adapter gets only the rows of page mode: with 25 rows, mode 3 gives rows 20
            // to 24, while mode 0 and mode 1 both give the first page.
            listViewAdapter = new ListViewAdapter(this, page(data, mode, 10), R.layout.table_item, from, to);
            listViewAdapter.init(data.size());
            if (data.size() > 0) {
                // Flags are copied by index into data, so a selection follows row position, not
                // serial number, across a re-query.
                for (int i = 0; i < ListViewAdapter.isSelected.size(); i++) {
                    if (ListViewAdapter.isSelected.get(i)) {
                        data.get(i).put("checkBoxItem", ListViewAdapter.isSelected.get(i));
                    }
                }
                // dataAdapter and the page label are set here only on a new query; page moves set
                // the label themselves before calling back in.
                if (dataAdapter == null) {
                    dataAdapter = new DataAdapter(History.this, pageHelper.currentList());
                    cut.setText(pageHelper.getCurrentPage() + "/" + pageHelper.getPageNum());
                }
            } else {
                // With no rows the label is fixed at 1/1.
                dataAdapter = new DataAdapter(History.this, pageHelper.currentList());
                cut.setText("1/1");
            }
            int width = getWindowManager().getDefaultDisplay().getWidth(); // 获取屏幕宽度
            listViewAdapter.setScreenWidth(width);
            listView.setAdapter(listViewAdapter);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "showHistoryView: " + e.getMessage());
        } finally {
            // Runs even on failure, re-enabling the paging buttons that headPage, prePage,
            // nextPage and lastPage disable before they call in.
            pageUpSetEnabled(true);
        }
    }

    /**
     * 根据时间从数据库中查询检测结果
     *
     * @param beginDate 开始日期
     * @param endDate   结束日期
     * @param results   查询条件
     */
    private List<Map<String, Object>> selectTestResults(String beginDate, String endDate, Result results) {
        List<Map<String, Object>> list;
        sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
        try {
            // Conditions are appended to the base SQL from DatabaseUtils, each ending in AND, so
            // the date range clause closes the chain.
            String sql = DatabaseUtils.queryTestResultSql;
            List<String> args = new ArrayList<>();
            // Empty fields add no clause; a non-empty one matches anywhere in its column, so a
            // serial number of 12 becomes the bound value %12%. Values are bound as query
            // arguments, not pasted into the SQL text.
            if (results != null) {
                if (!"".equals(results.getSerialNumber())) {
                    sql += " serial_number like ? AND ";
                    args.add("%" + results.getSerialNumber() + "%");
                }
                if (!"".equals(results.getSampleId())) {
                    sql += " sample_id like ? AND ";
                    args.add("%" + results.getSampleId() + "%");
                }
                if (!"".equals(results.getPetName())) {
                    sql += " pet_name like ? AND ";
                    args.add("%" + results.getPetName() + "%");
                }
                if (!"".equals(results.getOwnersName())) {
                    sql += " owners_name like ? AND ";
                    args.add("%" + results.getOwnersName() + "%");
                }
            }
            // The begin day counts from 00:00:00 and the end day up to 23:59:59, so both named
            // days are included in full; the start time bounds the lower end and the end time the
            // upper end.
            sql += " test_start_time >= ? AND test_end_time <= ?";
            args.add(beginDate + " 00:00:00");
            args.add(endDate + " 23:59:59");
            sql += " ORDER BY test_start_time DESC";
            cursor = sqLiteDatabase.rawQuery(sql, args.toArray(new String[0]));
            // The stored language, default 0, is passed on so the row maps are built for that
            // language.
            int language = sharedPreferences.getInt("language", 0);
            list = DatabaseUtils.queryTestResultToMap(cursor, sqLiteDatabase, language);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields an empty list, which showHistoryView shows as an empty table
            // labelled 1/1.
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * 分页函数
     */
    private List<Map<String, Object>> page(List<Map<String, Object>> list, Integer pageIndex, Integer pageSize) {
        List<Map<String, Object>> data = new ArrayList<>();
        // A null or empty input gives an empty page and leaves pages unchanged.
        if (list != null && list.size() > 0) {
            int startIndex;
            pages = pageIndex;
            if (pageIndex > 1) {
                // Page numbers start at 1, and anything 1 or below starts at row 0; with pageSize
                // 10, page 3 starts at row 20.
                startIndex = (pageIndex - 1) * pageSize;
            } else {
                startIndex = 0;
            }
            // Stops at pageSize rows or at the end of the list, so a last page can be short and a
            // start beyond the end gives no rows.
            for (int i = 0; i < pageSize && i < (list.size() - startIndex); i++) {
                data.add(list.get(startIndex + i));
            }
        }
        return data;
    }

    /**
     * 上传数据
     */
    private void uploadData(final List<Map<String, Object>> list) {
        try {
            // The wait dialog stays up until endUploadBatch closes it after every record has
            // answered, or until a failure path below closes it.
            uploadDialog = ViewUtils.promptWaitInfoView(History.this, Language.uploading);
            new Thread(() -> {
                // Records are sent one after another on this worker thread; their replies arrive
                // later through onSuccess and onError.
                sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
                for (Map<String, Object> objectMap : list) {
                    // 获取拟上传数据
                    Map<String, Object> upload = DatabaseUtils.queryUploadTestResult(sqLiteDatabase,
                            objectMap.get("serialNumber").toString(),
                            sharedPreferences.getInt("language",
                                    0));
                    if (upload != null) {
                        // 拟上传明细数据
                        List<Map<String, Object>> uploadResultDetails = DatabaseUtils.queryUploadTestResultDetails(sqLiteDatabase,
                                objectMap.get("serialNumber").toString(),
                                (Integer) upload.get("petSpeciesOriginalValue"),
                                (Integer) upload.get("ageGroupOriginalValue"));
                        upload.put("resultDetails", uploadResultDetails);
                        // Set for each record so the HTTP replies count toward this batch.
                        isUpload = true;
                        Map<String, Object> stringObjectMap = new HashMap<>();
                        stringObjectMap.put("resultMsg", upload);
                        stringObjectMap.put("machineCode", sharedPreferences.getString("machineCode", ""));
                        Msg msg = new Msg(stringObjectMap, "TestInformation");
                        // Every record goes to the HTTP endpoint whatever the connection setting;
                        // this request is the one whose reply reaches onSuccess or onError.
                        HttpUtil httpUtil =
                                new HttpUtil("https://manage.vendor.example:9091/receive/biochemistry/receiveUploadData", History.this);
                        httpUtil.sendAgentInformation(msg);
                        // 根据连接方式进行上传
                        String connection = sharedPreferences.getString("contactMethod", "UDP");
                        String msgStr = HL7.analyHL7Data(upload, uploadResultDetails);
                        if ("TCP".equals(connection) || "WIFI".equals(connection)) {
                            if (SharedData.tcpClient != null) {
                                SharedData.tcpClient.sendMessage(msgStr);
                            }
                        } else if ("UDP".equals(connection)) {
                            Log.d(TAG, "sent: " + msgStr);
                            UDPClient udpClient = new UDPClient(sharedPreferences.getString("remoteIp", "192.168.1.111"), sharedPreferences.getInt("port", 6601));
                            try {
                                // The HL7 text is sent as UTF-8 bytes; an encoding failure is only
                                // logged and the loop goes on.
                                udpClient.sendMsg(msgStr.getBytes("UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (uploadDialog != null) {
                            uploadDialog.dismiss();
                        }
                        ViewUtils.promptInfoView(History.this, Language.uploadFail, View.INVISIBLE, -1);
                        break;
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            if (uploadDialog != null) {
                uploadDialog.dismiss();
            }
            ViewUtils.promptInfoView(History.this, Language.uploadFail, View.INVISIBLE, -1);
        }
    }

    /**
     * 打印数据
     *
     * @param resultMap        检测结果
     * @param resultDetailList 检测结果明细
     */
    private void printData(Map<String, Object> resultMap, List<ResultDetails> resultDetailList) {
        // Works on a copy, so the result, projectName and referenceRange put below don't change
        // the row shown in the table.
        resultMap = new HashMap<>(resultMap);
        // 表头
        PrintUtil.title(sharedPreferences, resultMap);
        // 检测结果
        sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
        for (ResultDetails details : resultDetailList) {
            // result and projectName are put into a copy of the row map before resultShow, which
            // reads the row's species and age-group values from the same map.
            resultMap.put("result", details.getResult());
            resultMap.put("projectName", details.getProjectName());
            // resultShow returns the map used from here on; its referenceRange and result are what
            // get printed.
            resultMap = DatabaseUtils.resultShow(sqLiteDatabase,
                    resultMap,
                    (Integer) resultMap.get("petSpeciesOriginalValue"),
                    (Integer) resultMap.get("ageGroupOriginalValue"));
            String referenceRange = (String) resultMap.get("referenceRange");
            details.setResult((String) resultMap.get("result"));
            // The project name is replaced by its counterpart for the stored language when one is
            // found; otherwise the stored name prints.
            String name = DatabaseUtils.queryCorrespondenceProjectName(sqLiteDatabase, details.getProjectName(), sharedPreferences.getInt("language", 0));
            if (name != null) {
                details.setProjectName(name);
            }
            PrintUtil.center(details, referenceRange);
        }
        // 尾部
        byte[] end = PrintUtil.end(sharedPreferences);
        SerialPortUtil.sendPrintSerialPortData(end);
    }

    /**
     * 删除全部
     */
    private void deleteAll() {
        // 主视图
        View createView = LayoutInflater.from(History.this).inflate(R.layout.alert_prompt, null);
        Button cancel = createView.findViewById(R.id.cancel);
        Button confirm = createView.findViewById(R.id.confirm);
        TextView content = createView.findViewById(R.id.content);
        content.setText(Language.deleteAllPrompt);
        final AlertDialog.Builder adb = new AlertDialog.Builder(History.this);
        adb.setView(createView);
        adb.setCancelable(false);
        final AlertDialog dialog = adb.create();
        dialog.setView(createView, 0, 0, 0, 0);
        dialog.show();

        // 取消删除
        cancel.setOnClickListener(view -> {
            dialog.dismiss();
        });

        // 删除
        confirm.setOnClickListener(view -> {
            sqLiteDatabase = SharedData.liteDatabase.getWritableDB();
            // deleteTestResultAll is called without a filter, while the server notice lists the
            // serial numbers of the current query's rows held in data.
            DatabaseUtils.deleteTestResultAll(sqLiteDatabase);
            List<String> serialNumberList = new ArrayList<>();
            for (Map<String, Object> objectMap : data) {
                String serialNumber = (String) objectMap.get("serialNumber");
                serialNumberList.add(serialNumber);
            }
            uploadDeleteData(serialNumberList);
            // Same reset as the delete button: selection cleared, PageHelper and DataAdapter
            // rebuilt, page 1 shown.
            ListViewAdapter.isSelected = new HashMap<>();
            pageHelper = null;
            dataAdapter = null;
            showHistoryView(editBeginDate.getText().toString(), editEndDate.getText().toString(), null, 1);
            dialog.dismiss();
        });
    }

    /**
     * 上传删除数据
     */
    private void uploadDeleteData(List<String> serialNumberList) {
        // The server receives the machine code and the serial number list in one DeleteHistory
        // message; its reply reaches onSuccess or onError, which ignore it unless an upload batch
        // is open.
        Map<String, Object> deleteResultMap = new HashMap<>();
        deleteResultMap.put("machineCode", sharedPreferences.getString("machineCode", ""));
        deleteResultMap.put("serialNumber", serialNumberList);
        Msg msg = new Msg(deleteResultMap, "DeleteHistory");
        HttpUtil httpUtil = new HttpUtil("https://manage.vendor.example:9091/receive/biochemistry/deleteUploadData", History.this);
        httpUtil.sendAgentInformation(msg);
    }

    /**
     * 获取选中项的数据
     */
    private List<Map<String, Object>> obtainSelectedData() {
        // Returns the checked rows of data in table order across all pages; an empty list when
        // none are checked, never null.
        List<Map<String, Object>> objectMapList = new ArrayList<>();
        for (Map<String, Object> objectMap : data) {
            if ((boolean) objectMap.get("checkBoxItem")) {
                objectMapList.add(objectMap);
            }
        }
        return objectMapList;
    }

    /**
     * 条件查询
     */
    private void conditionalQuery() {
        // 主视图
        View createView = LayoutInflater.from(History.this).inflate(R.layout.alert_search, null);
        // Search dialog; on confirm the four trimmed fields form a Result that is combined with
        // AND with the date range in the date fields.
        final AlertDialog.Builder adb = new AlertDialog.Builder(History.this);
        adb.setView(createView);
        adb.setCancelable(false);
        final AlertDialog dialog = adb.create();
        dialog.show();
        Button cancel = createView.findViewById(R.id.cancel);
        Button confirm = createView.findViewById(R.id.confirm);
        final EditText serialNumber = createView.findViewById(R.id.serialNum);
        final EditText sampleNumber = createView.findViewById(R.id.sampleNum);
        final EditText ownersName = createView.findViewById(R.id.ownersName);
        final EditText petName = createView.findViewById(R.id.petName);

        // 取消查询
        cancel.setOnClickListener(view -> {
            // The keyboard is hidden before dismissing so it doesn't stay over the table.
            hideSoftKeyboard(History.this, createView);
            dialog.dismiss();
        });

        // 条件查询
        confirm.setOnClickListener(view -> {
            hideSoftKeyboard(History.this, createView);
            Result results = new Result();
            results.setSerialNumber(serialNumber.getText().toString().trim());
            results.setSampleId(sampleNumber.getText().toString().trim());
            results.setOwnersName(ownersName.getText().toString().trim());
            results.setPetName(petName.getText().toString().trim());
            // A new filter restarts paging: PageHelper and DataAdapter are rebuilt and page 1 is
            // shown.
            pageHelper = null;
            dataAdapter = null;
            showHistoryView(editBeginDate.getText().toString(), editEndDate.getText().toString(), results, 1);
            dialog.dismiss();
        });
    }

    /**
     * 翻页控件状态
     */
    private void pageUpSetEnabled(boolean mode) {
        // Covers only navigation and the menu button; enable below covers every control.
        menu.setEnabled(mode);
        homePage.setEnabled(mode);
        prePage.setEnabled(mode);
        nextPage.setEnabled(mode);
        lastPage.setEnabled(mode);
    }

    /**
     * 所有控件组
     */
    private void enable(boolean mode) {
        // Called with true after each printer reply in handler case 262.
        menu.setEnabled(mode);
        btnBeginDate.setEnabled(mode);
        btnEndDate.setEnabled(mode);
        btnQuery.setEnabled(mode);
        homePage.setEnabled(mode);
        prePage.setEnabled(mode);
        nextPage.setEnabled(mode);
        lastPage.setEnabled(mode);
        uploadBtn.setEnabled(mode);
        uploadAllBtn.setEnabled(mode);
        printBtn.setEnabled(mode);
        printAllBtn.setEnabled(mode);
        exportBtn.setEnabled(mode);
        exportAllBtn.setEnabled(mode);
        deleteBtn.setEnabled(mode);
        deleteAllBtn.setEnabled(mode);
        seniorBtn.setEnabled(mode);
        searchBtn.setEnabled(mode);
        editBeginDate.setEnabled(mode);
        editEndDate.setEnabled(mode);
    }

    /**
     * 初始化控件
     */
    private void initControl() {
        menu = findViewById(R.id.menu);
        btnBeginDate = findViewById(R.id.btnBeginDate);
        btnEndDate = findViewById(R.id.btnEndDate);
        btnQuery = findViewById(R.id.btnQuery);
        homePage = findViewById(R.id.homePage);
        prePage = findViewById(R.id.prePage);
        nextPage = findViewById(R.id.nextPage);
        lastPage = findViewById(R.id.lastPage);
        uploadBtn = findViewById(R.id.uploadBtn);
        uploadAllBtn = findViewById(R.id.uploadAllBtn);
        printBtn = findViewById(R.id.printBtn);
        printAllBtn = findViewById(R.id.printAllBtn);
        exportBtn = findViewById(R.id.exportBtn);
        exportAllBtn = findViewById(R.id.exportAllBtn);
        deleteBtn = findViewById(R.id.deleteBtn);
        deleteAllBtn = findViewById(R.id.deleteAllBtn);
        seniorBtn = findViewById(R.id.seniorBtn);
        searchBtn = findViewById(R.id.searchBtn);
        cut = findViewById(R.id.cut);
        textYears = findViewById(R.id.textYears);
        textDateTime = findViewById(R.id.textDateTime);
        editBeginDate = findViewById(R.id.editBeginDate);
        editEndDate = findViewById(R.id.editEndDate);
        uploadText = findViewById(R.id.uploadText);
        uploadLayout = findViewById(R.id.uploadLayout);
        printText = findViewById(R.id.printText);
        printLayout = findViewById(R.id.printLayout);
        exportText = findViewById(R.id.exportText);
        exportLayout = findViewById(R.id.exportLayout);
        deleteText = findViewById(R.id.deleteText);
        deleteLayout = findViewById(R.id.deleteLayout);
        otherText = findViewById(R.id.otherText);
        otherLayout = findViewById(R.id.otherLayout);
        listView = findViewById(R.id.listView);
        // The clock thread starts once the views it updates through handler have been found.
        mTimeThread = new TimeThread();
        mTimeThread.start(); // 开启实时刷新时间线程
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // These views form the table's header row, built in code rather than taken from the layout
        // file.
        checkBox = new CheckBox(History.this);
        serialNumber = new TextView(History.this);
        sampleNumber = new TextView(History.this);
        projectNumber = new TextView(History.this);
        projectName = new TextView(History.this);
        sampleType = new TextView(History.this);
        ownersName = new TextView(History.this);
        petName = new TextView(History.this);
        petAge = new TextView(History.this);
        ageGroup = new TextView(History.this);
        petSex = new TextView(History.this);
        petSpecies = new TextView(History.this);
        testStartTime = new TextView(History.this);
        testEndTime = new TextView(History.this);

        checkBox.setButtonDrawable(R.drawable.vector_checkbox);
        checkBox.setGravity(Gravity.CENTER);
        serialNumber.setGravity(Gravity.CENTER);
        sampleNumber.setGravity(Gravity.CENTER);
        projectNumber.setGravity(Gravity.CENTER);
        projectName.setGravity(Gravity.CENTER);
        sampleType.setGravity(Gravity.CENTER);
        ownersName.setGravity(Gravity.CENTER);
        petName.setGravity(Gravity.CENTER);
        petAge.setGravity(Gravity.CENTER);
        ageGroup.setGravity(Gravity.CENTER);
        petSex.setGravity(Gravity.CENTER);
        petSpecies.setGravity(Gravity.CENTER);
        testStartTime.setGravity(Gravity.CENTER);
        testEndTime.setGravity(Gravity.CENTER);

        checkBox.setTextColor(Color.BLACK);
        serialNumber.setTextColor(Color.BLACK);
        sampleNumber.setTextColor(Color.BLACK);
        projectNumber.setTextColor(Color.BLACK);
        projectName.setTextColor(Color.BLACK);
        sampleType.setTextColor(Color.BLACK);
        ownersName.setTextColor(Color.BLACK);
        petName.setTextColor(Color.BLACK);
        petAge.setTextColor(Color.BLACK);
        ageGroup.setTextColor(Color.BLACK);
        petSex.setTextColor(Color.BLACK);
        petSpecies.setTextColor(Color.BLACK);
        testStartTime.setTextColor(Color.BLACK);
        testEndTime.setTextColor(Color.BLACK);

        checkBox.setBackgroundResource(R.drawable.table_header_style);
        serialNumber.setBackgroundResource(R.drawable.table_header_style);
        sampleNumber.setBackgroundResource(R.drawable.table_header_style);
        projectNumber.setBackgroundResource(R.drawable.table_header_style);
        projectName.setBackgroundResource(R.drawable.table_header_style);
        sampleType.setBackgroundResource(R.drawable.table_header_style);
        ownersName.setBackgroundResource(R.drawable.table_header_style);
        petName.setBackgroundResource(R.drawable.table_header_style);
        petAge.setBackgroundResource(R.drawable.table_header_style);
        ageGroup.setBackgroundResource(R.drawable.table_header_style);
        petSex.setBackgroundResource(R.drawable.table_header_style);
        petSpecies.setBackgroundResource(R.drawable.table_header_style);
        testStartTime.setBackgroundResource(R.drawable.table_header_style);
        testEndTime.setBackgroundResource(R.drawable.table_header_style);

        checkBox.setTextSize(18.0F);
        serialNumber.setTextSize(16.0F);
        sampleNumber.setTextSize(16.0F);
        projectNumber.setTextSize(16.0F);
        projectName.setTextSize(16.0F);
        sampleType.setTextSize(16.0F);
        ownersName.setTextSize(16.0F);
        petName.setTextSize(16.0F);
        petAge.setTextSize(16.0F);
        ageGroup.setTextSize(16.0F);
        petSex.setTextSize(16.0F);
        petSpecies.setTextSize(16.0F);
        testStartTime.setTextSize(16.0F);
        testEndTime.setTextSize(16.0F);

        checkBox.setText("");
        serialNumber.setText(Language.serialNumber);
        sampleNumber.setText(Language.sampleNumber);
        projectNumber.setText(Language.batchNumber);
        projectName.setText(Language.projectName);
        sampleType.setText(Language.sampleType);
        ownersName.setText(Language.ownersName);
        petName.setText(Language.petName);
        petAge.setText(Language.petAge);
        ageGroup.setText(Language.petAgeGroup);
        petSex.setText(Language.petSex);
        petSpecies.setText(Language.petSpecies);
        testStartTime.setText(Language.startTime);
        testEndTime.setText(Language.endTime);

        LinearLayout linearLayout = new LinearLayout(this);
        // Widths and height are in pixels; the row is added as a list header, so list position 0
        // is the header and data rows start at 1.
        linearLayout.addView(checkBox, 51, 50);
        linearLayout.addView(serialNumber, 120, 50);
        linearLayout.addView(sampleNumber, 120, 50);
        linearLayout.addView(projectNumber, 120, 50);
        linearLayout.addView(projectName, 120, 50);
        linearLayout.addView(sampleType, 120, 50);
        linearLayout.addView(ownersName, 160, 50);
        linearLayout.addView(petName, 160, 50);
        linearLayout.addView(petAge, 160, 50);
        linearLayout.addView(ageGroup, 160, 50);
        linearLayout.addView(petSex, 160, 50);
        linearLayout.addView(petSpecies, 160, 50);
        linearLayout.addView(testStartTime, 160, 50);
        linearLayout.addView(testEndTime, 160, 50);
        listView.addHeaderView(linearLayout);
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            // 每次被点击的恢复背景色
            for (int j = 0; j < adapterView.getChildCount(); j++) {
                View v = adapterView.getChildAt(j);
                if (j != 0) {
                    v.setBackgroundResource(R.drawable.table_top_style);
                }
            }
            view.setBackgroundColor(Color.parseColor("#77BAB1"));
            // Position 0 is the header row, which has no tableItem1 cell.
            if (position > 0) {
                TextView textView = view.findViewById(R.id.tableItem1);
                System.out.println(textView.getText().toString());
            }
        });
    }

    /**
     * calendar and dateTime are rewritten each time onCreateDialog runs.
     */
    private Calendar calendar = null;
    private String dateTime = "";

    @Override
    protected Dialog onCreateDialog(int id) {
        dateTime = "";
        Dialog dialog = null;
        switch (id) {
            case 0:
                // The picker opens on the date at the time the dialog is first built; later
                // showDialog(0) calls reuse that dialog.
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                dialog = new DatePickerDialog(this, (datePicker, y, m, d) -> {
                    // DatePicker months are 0-based, so 1 is added, and month and day are padded
                    // to two digits: m of 2 and d of 5 give -03-05, matching the yyyy-MM-dd text
                    // the query expects.
                    dateTime = y + "-" + StringUtil.addZeroForNum(String.valueOf(m + 1), 2) + "-" +
                            StringUtil.addZeroForNum(String.valueOf(d), 2);
                    switch (dateMode) {
                        case 1:
                            editBeginDate.setText(dateTime);
                            editBeginDate.requestFocus();
                            break;
                        case 2:
                            editEndDate.setText(dateTime);
                            editEndDate.requestFocus();
                            break;
                    }
                }, year, month, day);
                break;
            case 1:
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                dialog = new TimePickerDialog(History.this, (timePicker, hourOfDay, minuteOfHour) -> {

                }, hour, minute, true);
                break;
        }
        return dialog;
    }

    /**
     * 首页
     */
    private void headPage() {
        // Moves only when not already on page 1; an empty current page ends here with nothing
        // changed.
        if (pageHelper.getCurrentPage() != 1) {
            pageHelper.headPage();
        }
        if (pageHelper.currentList().size() == 0) return;
        pageUpSetEnabled(false); // 防止手动连续点击翻页控件
        dataAdapter.setData(pageHelper.currentList());
        cut.setText(pageHelper.getCurrentPage() + "/" + pageHelper.getPageNum());
        // Mode 0 makes page() return the first page; this call also re-queries and rebuilds the
        // list adapter.
        showHistoryView(editBeginDate.getText().toString(), editEndDate.getText().toString(), searchResults, 0);
    }

    /**
     * 尾页
     */
    private void lastPage() {
        // A page count of 0 means there are no pages, in which case lastPage is not called.
        if (pageHelper.getCurrentPage() != pageHelper.getPageNum() && pageHelper.getPageNum() != 0) {
            pageHelper.lastPage();
        }
        if (pageHelper.currentList().size() == 0) return;
        pageUpSetEnabled(false); // 防止手动连续点击翻页控件
        dataAdapter.setData(pageHelper.currentList());
        cut.setText(pageHelper.getCurrentPage() + "/" + pageHelper.getPageNum());
        // The page number from PageHelper is passed as the mode, so page() cuts the same rows
        // PageHelper shows.
        showHistoryView(editBeginDate.getText().toString(), editEndDate.getText().toString(), searchResults, pageHelper.getCurrentPage());
    }

    /**
     * 上一页
     */
    private void prePage() {
        if (selectIndex != 0) {
            return;
        }
        if (pageHelper.getCurrentPage() >= 1) {
            pageHelper.prePage();
        }
        // An empty page list returns before the paging buttons are disabled, so they stay usable.
        if (pageHelper.currentList().size() == 0) return;
        pageUpSetEnabled(false); // 防止手动连续点击翻页控件
        dataAdapter.setData(pageHelper.currentList());
        listView.setSelection(dataAdapter.getCount() - 1);
        cut.setText(pageHelper.getCurrentPage() + "/" + pageHelper.getPageNum());
        showHistoryView(editBeginDate.getText().toString(), editEndDate.getText().toString(), searchResults, pageHelper.getCurrentPage());
    }

    /**
     * 下一页
     */
    private void nextPage() {
        if (pageHelper.getCurrentPage() <= pageHelper.getPageNum()) {
            pageHelper.nextPage();
        }
        // An empty page list returns before the paging buttons are disabled, so they stay usable.
        if (pageHelper.currentList().size() == 0) return;
        pageUpSetEnabled(false); // 防止手动连续点击翻页控件
        dataAdapter.setData(pageHelper.currentList());
        listView.setSelection(0);
        cut.setText(pageHelper.getCurrentPage() + "/" + pageHelper.getPageNum());
        showHistoryView(editBeginDate.getText().toString(), editEndDate.getText().toString(), searchResults, pageHelper.getCurrentPage());
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    public class TimeThread extends Thread {
        @Override
        public void run() {
            // onStop sets lb_StopThread and the clock ends; onRestart starts a new one, and a clock
            // that is no longer mTimeThread ends too.
            while (!lb_StopThread && mTimeThread == this) {
                if (!Thread.currentThread().isInterrupted()) {
                    // Message 259 with arg1 1 and the text TIME is the only kind handler case 259
                    // acts on.
                    Message message = handler.obtainMessage(259, 1, 1, "TIME");
                    handler.sendMessage(message);
                    try {
                        // When sleep is interrupted it clears the interrupt flag as it throws, so
                        // the check above passes again and the loop keeps running while
                        // lb_StopThread is false.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.i("History", "TimeThread: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 隐藏键盘
     */
    private void hideSoftKeyboard(Context context, View currentView) {
        // A null context or view is ignored.
        if (null == context || null == currentView) {
            return;
        }

        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != im) {
            // Hides the keyboard for the window the view belongs to, then drops focus from the
            // view.
            im.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
            currentView.clearFocus();
        }
    }

    @Override
    public void exportSuccess() {
        // Posting 263 puts the prompt and the dialog close on handler's thread, whichever thread
        // ExcelUtil calls from.
        Message message = handler.obtainMessage(263, 1, 1, Language.exportSuccess);
        handler.sendMessage(message);
    }

    @Override
    public void fail(String exception) {
        // The exception text is appended to the fail message shown by case 263.
        Message message = handler.obtainMessage(263, 1, 1, Language.exportFail + exception);
        handler.sendMessage(message);
    }

    @Override
    public void onSuccess(Map<String, Object> objectMap) {
    }

    @Override
    public synchronized void onSuccess() {
        // Synchronized with onError so two replies can't change the counters at once.
        if (isUpload) {
            uploadSuccessNumber++;
            // The summary appears once every record has answered: with 5 records, at the fifth
            // reply. It is the success prompt when no record has failed, else the failed serial
            // numbers, as onError shows them when the last reply is an error.
            if (uploadFailNumber + uploadSuccessNumber >= uploadData.size()) {
                // substring drops the trailing comma and space, so A1, B2, becomes A1, B2 before
                // the fail text is added.
                endUploadBatch(uploadFailNumber == 0 ? Language.uploadSuccess
                        : uploadFailSerialNumber.substring(0, uploadFailSerialNumber.length() - 2) + Language.uploadFail);
            }
        }
    }

    @Override
    public synchronized void onError(String exception) {
        if (isUpload) {
            // The failed record is taken by reply count: after 2 successes and 1 failure, the next
            // error names the fourth record of uploadData. Each name is followed by a comma and a
            // space.
            uploadFailSerialNumber += uploadData.get(uploadSuccessNumber + uploadFailNumber).get("serialNumber") + ", ";
            uploadFailNumber++;
            // When every record failed, the summary is the generic fail text with this error;
            // otherwise, once all records have answered, it lists the failed serial numbers with
            // this error.
            if (uploadFailNumber >= uploadData.size()) {
                endUploadBatch(Language.uploadFail + "\r\n" + exception);
            } else if ((uploadFailNumber + uploadSuccessNumber) >= uploadData.size()) {
                endUploadBatch(uploadFailSerialNumber.substring(0, uploadFailSerialNumber.length() - 2) + Language.uploadFail + "\r\n" + exception);
            }
        }
    }

    /**
     * Ends an upload batch once every record has answered. The prompt and the counter reset are
     * posted to handler, so the dialog is handled on the handler's thread. The counters and
     * isUpload go back to zero there, ready for the next batch.
     */
    private void endUploadBatch(String summary) {
        handler.post(() -> {
            if (uploadDialog != null) {
                uploadDialog.dismiss();
            }
            ViewUtils.promptInfoView(History.this, summary, View.INVISIBLE, -1);
            uploadSuccessNumber = 0;
            uploadFailNumber = 0;
            uploadFailSerialNumber = "";
            isUpload = false;
        });
    }
}
