/*
 * Drives a settings screen that lists stored test projects and shows reference ranges per species
 * and age group, read from the shared SQLite database. onCreate binds the views, loads
 * projectDetailsList and referenceRangeList, and draws each into its own TableLayout. Later
 * actions (delete, set current, import JSON files from USB, download a test file over HTTP, edit a
 * range) write to the database or preferences, then reload the affected list and redraw its table.
 * Row clicks copy text into masterProjectName or into subprojectsName, referenceLowValue and
 * referenceHighValue, which the Delete, Set Current and Update buttons read. Because of this, a
 * row must be clicked before those buttons change anything. Download results come back through the
 * HttpCall callbacks, which pass them to handler for the view work.
 */
package com.prinono.biochemical.mainProgram.project;

import android.app.AlertDialog;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.prinono.biochemical.BaseActivity;
import com.prinono.biochemical.MyApplication;
import com.prinono.biochemical.R;
import com.prinono.biochemical.entity.PetAgeGroup;
import com.prinono.biochemical.entity.ReferenceRange;
import com.prinono.biochemical.utils.JsonUtil;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.databaseUtils.DatabaseUtils;
import com.prinono.biochemical.utils.file.FileUtils;
import com.prinono.biochemical.utils.networkTransmission.http.HttpCall;
import com.prinono.biochemical.utils.networkTransmission.http.HttpUtil;
import com.prinono.biochemical.utils.networkTransmission.http.Msg;
import com.prinono.biochemical.utils.usb.USBUtil;
import com.prinono.biochemical.view.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Implements HttpCall so the HttpUtil built in the download dialog can report back here. The
 * callbacks only send messages or posts to handler and do not touch views directly.
 */
public class ProjectSetting extends BaseActivity implements HttpCall {
    private String TAG = "ProjectSetting";
    private Button delete; //删除按钮
    private SQLiteDatabase sqLiteDatabase = null;
    private Cursor cursor = null;
    /**
     * Rows from DatabaseUtils.queryProjectDetails, read through the "projectNumber" and
     * "projectName" keys. queryProject replaces the whole list and showStorageProjectTable draws
     * it.
     */
    private List<Map<String,String>> projectDetailsList = new ArrayList<>();
    /**
     * Reference ranges for the selected species, after queryReferenceRange has reduced each row's
     * JSON arrays to the single value at the selected age index. Rows whose low array is too short
     * for that index are left out.
     */
    private List<Map<String,String>> referenceRangeList = new ArrayList<>();
    private Button setCurrent; //设置当前档案按钮
    private Button readHex; //读取json文件按钮
    private Button downloadHex; //下载检测文件按钮
    private Button update; //更新按钮
    private Button referenceRange; //参考范围按钮
    private Spinner petSpecies;
    private Spinner petAge;
    private TableLayout referenceRangeTab;
    private TableLayout resultIllustrateTab;
    /**
     * Labels for the age spinner. The spinner position chosen from this list is the same number
     * used as the index into each stored rangeLow/rangeHigh array.
     */
    private List<String> ageGroupList = new ArrayList<>();
    private SharedPreferences sharedPreferences;
    /**
     * Text of the last clicked project row, in the form "(number)name", possibly followed by
     * Language.current. Delete and Set Current take the number back out from between the
     * parentheses.
     */
    private String masterProjectName;
    private TableLayout tableContent;
    /**
     * Name, low value and high value copied from the last clicked reference-range row. They
     * prefill the Update dialog, and the name selects the database row to change.
     */
    private String subprojectsName;
    private String referenceLowValue;
    private String referenceHighValue;
    private List<List<Double>> referenceRangeLowList = new ArrayList<>();
    private List<List<Double>> referenceRangeHighList = new ArrayList<>();
    /**
     * Kept as a field so handler can dismiss it when the download callback arrives. It stays null
     * until the download button is first pressed.
     */
    private AlertDialog downloadDialog; //下载提示框
    /**
     * Set by the radio group listener in readHex. It stays null until a file radio button is
     * checked.
     */
    private String selectedFileName;


    /**
     * The order of calls matters. initControl must bind the views and database before listening
     * registers handlers on them, and each query method fills its list before the matching show
     * method draws it. The first range query uses species 1 and age 1, matching the
     * setSelection(1) calls made in initControl.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_setting);
        MyApplication.getInstance().addActivity(this);
        // The "config" preferences hold "language", used for age-group labels, and
        // "currentProject", the number marked as current in the project table.
        sharedPreferences = getSharedPreferences("config", this.MODE_PRIVATE);
        initControl();
        listening();
        queryProject();
        showStorageProjectTable();
        queryReferenceRange(1,1);
        showReferenceRangeTable();
    }

    /**
     * Binds every view and fills both spinners. The species spinner starts on position 1, and the
     * age groups for that species are loaded at once, so the age spinner has entries before any
     * selection event fires.
     */
    private void initControl() {
        delete = findViewById(R.id.delete);
        setCurrent = findViewById(R.id.setCurrent);
        readHex = findViewById(R.id.readHex);
        downloadHex = findViewById(R.id.downloadIDCard);
        update = findViewById(R.id.update);
        referenceRange = findViewById(R.id.referenceRange);
        petSpecies = findViewById(R.id.petSpecies);
        String[] petSpeciesNames = this.getResources().getStringArray(R.array.petSpecies);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, petSpeciesNames);
        petSpecies.setAdapter(adapter);
        petSpecies.setSelection(1);
        petAge = findViewById(R.id.petAge);
        // The readable database stored here is reused by later reads. Handlers that write reassign
        // sqLiteDatabase to the writable database first.
        sqLiteDatabase = SharedData.liteDatabase.getReadableDB();

        // The species spinner position is passed as the species key, and the saved language index
        // selects the language of the age-group labels.
        List<PetAgeGroup> petAgeGroups = DatabaseUtils.queryPetAgeGroup(sqLiteDatabase,petSpecies.getSelectedItemPosition(),sharedPreferences.getInt("language", 0));
        ageGroupList = new ArrayList<>();
        for (PetAgeGroup petAgeGroup : petAgeGroups){
            ageGroupList.add(petAgeGroup.getAgeGroup());
        }
        ArrayAdapter<String> ageGroupAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, ageGroupList);
        petAge.setAdapter(ageGroupAdapter);
        // Position 1 matches the age index used by the first queryReferenceRange(1,1) call in
        // onCreate.
        petAge.setSelection(1);
        referenceRangeTab = findViewById(R.id.referenceRangeTab);
        resultIllustrateTab = findViewById(R.id.resultIllustrateTab);
        tableContent = findViewById(R.id.tableContent);
    }

    /**
     * Only registers handlers; nothing here runs until the user acts or a spinner reports its
     * selection.
     */
    private void listening(){
        delete.setOnClickListener(view -> {
            if ( masterProjectName != null && !"".equals(masterProjectName)){
                // Takes the text between the first "(" and the first ")". For example, "(12)Liver"
                // gives "12". showStorageProjectTable builds every row text in this form.
                String projectNumber = masterProjectName.substring(masterProjectName.indexOf("(")+1,masterProjectName.indexOf(")"));
                sqLiteDatabase = SharedData.liteDatabase.getWritableDB();
                DatabaseUtils.tombstoneProjectDetailsByNumber(sqLiteDatabase,projectNumber);
            }
            // The list is requeried and redrawn even when no row was selected, so the table always
            // reflects the database after a press.
            queryProject();
            showStorageProjectTable();
        });
        setCurrent.setOnClickListener(view -> {
            if ( masterProjectName != null && !"".equals(masterProjectName)) {
                String projectNumber = masterProjectName.substring(masterProjectName.indexOf("(")+1,masterProjectName.indexOf(")"));
                // commit() writes synchronously, so showStorageProjectTable below already reads
                // the new number when it adds the current marker.
                sharedPreferences.edit()
                        .putString("currentProject", projectNumber)
                        .commit();
            }
            // Only redraws the table, because projectDetailsList itself is unchanged and only the
            // Language.current suffix moves. Redrawing also clears the row highlight, but
            // masterProjectName keeps its value.
            showStorageProjectTable();
        });

        readHex.setOnClickListener(view -> {
            // Importing starts only when USBUtil reports a drive; otherwise a prompt asks the user
            // to insert one.
            boolean usbStatus = USBUtil.getUSBStatus(ProjectSetting.this);
            if (usbStatus){
                readHex();
            }else {
                ViewUtils.promptInfoView(this, Language.pleaseInsertUSBDrive,View.INVISIBLE,-1);
            }
        });

        downloadHex.setOnClickListener(view -> {
            // Each press builds a new dialog and overwrites downloadDialog, so handler dismisses
            // the one most recently opened.
            View downloadView = LayoutInflater.from(ProjectSetting.this).inflate(R.layout.alert_download_id_card, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(ProjectSetting.this);
            builder.setView(downloadView);
            builder.setCancelable(false);
            downloadDialog = builder.create();
            // Setting the view again with zero spacing removes the dialog's default padding around
            // the custom layout.
            downloadDialog.setView(downloadView, 0, 0, 0, 0);
            downloadDialog.show();

            EditText edtInputId = downloadView.findViewById(R.id.edtInputId);
            Button cancel = downloadView.findViewById(R.id.cancel);
            Button save = downloadView.findViewById(R.id.save);

            cancel.setOnClickListener(v -> {
                edtInputId.setText("");
                downloadDialog.dismiss();
            });
            // Sends the typed product number as "productNo" in a "GetHexFile" message. The dialog
            // stays open; the result arrives through onSuccess or onError, and handler then
            // dismisses it.
            save.setOnClickListener(v -> {
                Map<String,Object> map = new HashMap<>();
                map.put("productNo",edtInputId.getText().toString());
                HttpUtil httpUtil = new HttpUtil("https://api.lab-vendor.example:9091/receive/biochemistry/getTestFile", this);
                httpUtil.sendAgentInformation(new Msg(map,"GetHexFile"));
            });
        });

        update.setOnClickListener(view -> {
            // Does nothing until a reference-range row has been clicked, because only that click
            // sets subprojectsName.
            if ( subprojectsName != null && !"".equals(subprojectsName)) {
                View updateItem = LayoutInflater.from(ProjectSetting.this).inflate(R.layout.alert_update_reference_range, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(ProjectSetting.this);
                builder.setView(updateItem);
                builder.setCancelable(false);
                AlertDialog updateDialog = builder.create();
                updateDialog.setView(updateItem, 0, 0, 0, 0);
                updateDialog.show();

                Button cancel = updateItem.findViewById(R.id.cancel);
                Button confirm = updateItem.findViewById(R.id.confirm);
                TextView proName = updateItem.findViewById(R.id.proNameText);
                proName.setText(subprojectsName);
                EditText referenceLow = updateItem.findViewById(R.id.referenceLow);
                EditText referenceHigh = updateItem.findViewById(R.id.referenceHigh);
                // Prefills the dialog with the values shown in the clicked row, which are the
                // values for the age group selected when the table was last drawn.
                referenceLow.setText(referenceLowValue);
                referenceHigh.setText(referenceHighValue);

                cancel.setOnClickListener(v -> updateDialog.dismiss());
                confirm.setOnClickListener(v -> {
                    String rangeLow = referenceLow.getText().toString();
                    String rangeHigh = referenceHigh.getText().toString();
                    updateDialog.dismiss();

                    // If either field is empty, the dialog closes without any change or message.
                    // Text that is not a number makes Double.parseDouble below throw
                    // NumberFormatException.
                    if(!"".equals(rangeLow) && !"".equals(rangeHigh) ){
                        // The full row for the species is read again here, because
                        // referenceRangeList keeps only one age's value per project, while
                        // rewriting the row needs the whole arrays.
                        String query = DatabaseUtils.queryReferenceRange + petSpecies.getSelectedItemPosition();
                        Cursor cursor = (sqLiteDatabase = SharedData.liteDatabase.getReadableDB()).rawQuery(query, null);
                        List<Map<String,String>> referenceRangeList =
                                DatabaseUtils.queryReferenceRange(cursor);
                        // Matches by project name; if names repeat, the first match wins.
                        Optional<Map<String, String>> rangeOptional = referenceRangeList.stream()
                                .filter(map -> subprojectsName.equals(map.get("projectName")))
                                .findFirst();

                        if (rangeOptional.isPresent()){
                            Map<String, String> range = rangeOptional.get();

                            String lowJson  =  range.get("rangeLow");
                            String highJson  =  range.get("rangeHigh");
                            List<Double> rangeLowList =  JsonUtil.jsonToDoubleList(lowJson);
                            List<Double> rangeHighList =  JsonUtil.jsonToDoubleList(highJson);
                            // Replaces only the entry at the selected age index. For example, with
                            // age position 2 and input 5.5, [1.0, 2.0, 3.0] becomes [1.0, 2.0,
                            // 5.5], and the other age groups keep their stored values. The table
                            // only lists rows whose low array reaches this index, because
                            // queryReferenceRange drops shorter ones.
                            rangeLowList.set(petAge.getSelectedItemPosition(),Double.parseDouble(rangeLow));
                            rangeHighList.set(petAge.getSelectedItemPosition(),Double.parseDouble(rangeHigh));

                            // The arrays are written back as JSON strings with fastjson2, the same
                            // format JsonUtil.jsonToDoubleList reads when the row is next loaded.
                            ReferenceRange referenceRange = new ReferenceRange();
                            referenceRange.setProjectName(range.get("projectName"));
                            referenceRange.setUnit(range.get("unit"));
                            referenceRange.setRangeLow(JSON.toJSONString(rangeLowList));
                            referenceRange.setRangeHigh(JSON.toJSONString(rangeHighList));
                            referenceRange.setPetSpecies(petSpecies.getSelectedItemPosition());

                            sqLiteDatabase = SharedData.liteDatabase.getWritableDB();
                            DatabaseUtils.updateReferenceRange(sqLiteDatabase,referenceRange);
                            Toast.makeText(this, Language.updateSuccess,Toast.LENGTH_LONG).show();
                            // Re-reads and redraws so the table shows the stored value for the
                            // current species and age.
                            queryReferenceRange(petSpecies.getSelectedItemPosition(),petAge.getSelectedItemPosition());
                            showReferenceRangeTable();

                        }else {
                            Toast.makeText(this, Language.updateFail,Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        referenceRange.setOnClickListener(view -> {
            // Disabling the button and showing referenceRangeTab while hiding resultIllustrateTab
            // marks this tab as the selected one.
            referenceRange.setEnabled(false);
            referenceRange.setTextColor(Color.BLACK);
            referenceRangeTab.setVisibility(View.VISIBLE);
            resultIllustrateTab.setVisibility(View.GONE);
            tableContent.removeAllViews();
            showReferenceRangeTable();
        });

        petSpecies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reloads the age groups for the newly chosen species, then the ranges at age
                // index 1, in the same way initControl sets up the first species.
                sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
                List<PetAgeGroup> petAgeGroups = DatabaseUtils.queryPetAgeGroup(sqLiteDatabase,
                        petSpecies.getSelectedItemPosition(),
                        sharedPreferences.getInt("language", 0));
                ageGroupList = new ArrayList<>();
                for (PetAgeGroup petAgeGroup : petAgeGroups){
                    ageGroupList.add(petAgeGroup.getAgeGroup());
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        ProjectSetting.this, R.layout.spinner_item, ageGroupList);
                petAge.setAdapter(adapter);
                // Only species other than position 0 get age position 1 selected. For position 0,
                // the new adapter's default position stays.
                if(petSpecies.getSelectedItemPosition() != 0){
                    petAge.setSelection(1);
                }
                //切换种别后，以年龄下标1重新查询表格数据
                queryReferenceRange(position,1);
                showReferenceRangeTable();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //未选中时
            }
        });

        petAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each age change picks the value at this position from the species' stored arrays
                // and redraws the table.
                queryReferenceRange(petSpecies.getSelectedItemPosition(),position);
                showReferenceRangeTable();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Replaces projectDetailsList with a fresh read. Callers follow it with
     * showStorageProjectTable so the screen changes too.
     */
    private void queryProject(){
        Cursor projectCursor = SharedData.liteDatabase.getReadableDB().rawQuery(DatabaseUtils.queryProjectDetails,null);
        projectDetailsList =  DatabaseUtils.queryProjectDetails(projectCursor);
    }

    /**
     * Reads every reference-range row for the species; each row's rangeLow and rangeHigh hold JSON
     * number arrays indexed by age group. The entry at position is written back into the same maps
     * as a plain string, so rangeLow "[3.5,4.0,5.2]" with position 1 becomes "4.0". Rows whose low
     * array has no entry at position are dropped from referenceRangeList. Only the low array's
     * length is checked.
     */
    private void queryReferenceRange(int petSpecies , int position){
        // The species number is appended directly to the query text taken from DatabaseUtils.
        String query = DatabaseUtils.queryReferenceRange + petSpecies;
        Cursor referenceRangeCursor = SharedData.liteDatabase.getReadableDB().rawQuery(query,null);
        List<Map<String,String>> selectPetReferenceRangeList =
                DatabaseUtils.queryReferenceRange(referenceRangeCursor);

        // Indexes are collected first and filtered afterwards, so the loop can keep using i as a
        // position in the list it is walking.
        Set<Integer> missingIndexes = new HashSet<>();

        for (int i = 0; i < selectPetReferenceRangeList.size(); i++) {
            Map<String, String> referenceMap = selectPetReferenceRangeList.get(i);
            String rangeLow = referenceMap.get("rangeLow");
            String rangeHigh = referenceMap.get("rangeHigh");
            List<Double> rangeLowl = JsonUtil.jsonToDoubleList(rangeLow);
            List<Double> rangeHighl = JsonUtil.jsonToDoubleList(rangeHigh);

            if(position >= rangeLowl.size()){
                missingIndexes.add(i);
            }else {
                // String.valueOf gives Java's double text, so a stored 4 is shown as "4.0".
                referenceMap.put("rangeLow", String.valueOf(rangeLowl.get(position)));
                referenceMap.put("rangeHigh", String.valueOf(rangeHighl.get(position)));
            }
        }
        referenceRangeList = IntStream.range(0, selectPetReferenceRangeList.size())
                .filter(i -> !missingIndexes.contains(i))
                .mapToObj(selectPetReferenceRangeList::get)
                .collect(Collectors.toList());
    }

    /**
     * Rebuilds the project table from projectDetailsList. A row click highlights that row and
     * copies its text into masterProjectName.
     */
    private void showStorageProjectTable(){
        TableLayout storageProjectTable = findViewById(R.id.storageProject);
        storageProjectTable.removeAllViews();

        //获取当前的档案
        String currentProjectNumber = sharedPreferences.getString("currentProject","");

        for (Map<String,String> map:projectDetailsList){
            TableRow row1 = new TableRow(getApplicationContext());
            TextView masterProject = new TextView(getApplicationContext());

            String projectNumber = map.get("projectNumber");
            String projectName = map.get("projectName");
            // The "(number)" prefix is what Delete and Set Current parse back out.
            String rowText = "(" + projectNumber + ")" + projectName;
            //如果是当前程序的项目名称就加上（当前）
            if (projectNumber.equals(currentProjectNumber)){
                // Language.current is appended after the name, so it stays outside the parentheses
                // and does not change the parsed number.
                rowText = "(" + projectNumber + ")" + projectName + Language.current;
            }
            masterProject.setText(rowText);
            masterProject.setTextSize(26);
            masterProject.setHeight(40);
            row1.addView(masterProject);
            storageProjectTable.addView(row1, new TableLayout.LayoutParams());
            //TableRow添加点击事件
            row1.setOnClickListener(view -> {
                // Every row is reset to white before the clicked one is highlighted, so only one
                // row looks selected.
                for (int i = 0;i<storageProjectTable.getChildCount();i++){
                    storageProjectTable.getChildAt(i).setBackgroundColor(Color.WHITE);
                }
                view.setBackgroundColor(Color.parseColor("#77BAB1"));
                ViewGroup children = (ViewGroup) view;
                // The whole row text is stored, including any current marker.
                masterProjectName = ((TextView) children.getChildAt(0)).getText().toString();
            });
        }
    }

    /**
     * Clears tableContent and adds one row for each distinct project name in referenceRangeList.
     * Each row has name, unit, low and high cells, plus a zero-size copy of the name.
     */
    private void showReferenceRangeTable(){
        tableContent.removeAllViews();//删除所有数据行
        // Rows with the same projectName are merged, keeping the first one seen, and the TreeSet
        // returns them sorted by name.
        ArrayList<Map<String,String>> selectReferenceRange = removeDuplicate(referenceRangeList);

        for (Map<String,String> map : selectReferenceRange){
            TableRow row1 = new TableRow(getApplicationContext());
            TextView projectName = new TextView(getApplicationContext());
            TextView unit = new TextView(getApplicationContext());
            TextView refRangeLow = new TextView(getApplicationContext());
            TextView refRangeTall = new TextView(getApplicationContext());
            TextView projectNameTemp = new TextView(getApplicationContext());

            projectName.setWidth(105);
            projectName.setTextSize(20);
            projectName.setGravity(Gravity.CENTER);
            projectName.setTextColor(Color.BLACK);
            projectName.setBackgroundResource(R.drawable.shapes);
            projectName.setText(map.get("projectName"));

            unit.setWidth(100);
            unit.setTextSize(20);
            unit.setGravity(Gravity.CENTER);
            unit.setTextColor(Color.BLACK);
            unit.setBackgroundResource(R.drawable.shapes);
            unit.setText(map.get("unit"));

            refRangeLow.setWidth(205);
            refRangeLow.setTextSize(20);
            refRangeLow.setGravity(Gravity.CENTER);
            refRangeLow.setTextColor(Color.BLACK);
            refRangeLow.setBackgroundResource(R.drawable.shapes);
            refRangeLow.setText(map.get("rangeLow"));


            refRangeTall.setWidth(205);
            refRangeTall.setTextSize(20);
            refRangeTall.setGravity(Gravity.CENTER);
            refRangeTall.setTextColor(Color.BLACK);
            refRangeTall.setBackgroundResource(R.drawable.shapes);
            refRangeTall.setText(map.get("rangeHigh"));

            //隐藏控件
            projectNameTemp.setWidth(0);
            // The fifth cell has zero width and height, so it takes no space. The click handler
            // reads cells 0, 2 and 3, not this one.
            projectNameTemp.setHeight(0);
            projectNameTemp.setText(map.get("projectName"));

            // The order of these addView calls fixes child indexes 0 to 3, which the click handler
            // below reads.
            row1.addView(projectName);
            row1.addView(unit);
            row1.addView(refRangeLow);
            row1.addView(refRangeTall);
            row1.addView(projectNameTemp);
            tableContent.addView(row1, new TableLayout.LayoutParams());
            //TableRow添加点击事件
            row1.setOnClickListener(view -> {
                for (int i = 0;i<tableContent.getChildCount();i++){
                    tableContent.getChildAt(i).setBackgroundColor(Color.WHITE);
                }
                view.setBackgroundColor(Color.parseColor("#77BAB1"));
                ViewGroup children = (ViewGroup) view;
                // These three values feed the Update dialog.
                subprojectsName = ((TextView) children.getChildAt(0)).getText().toString();
                referenceLowValue = ((TextView) children.getChildAt(2)).getText().toString();
                referenceHighValue = ((TextView) children.getChildAt(3)).getText().toString();
            });
        }
    }
    /**
     * Uses a TreeSet ordered by the "projectName" value, so two maps with equal names count as one
     * element, and addAll keeps the earlier one. A null projectName makes Comparator.comparing
     * throw NullPointerException.
     */
    private ArrayList removeDuplicate(List list) {
        Set set = new TreeSet<>(Comparator.comparing(map -> ((Map<String, String>) map).get("projectName")));
        set.addAll(list);
        return new ArrayList<>(set);
    }

    /**
     * Lists the .json files in the USB drive's json folder as radio buttons in a dialog. Confirm
     * imports the checked file and Read All imports every .json file, both through saveData. Both
     * then reload and redraw the project and range tables.
     */
    private void readHex(){
        String externalPath = USBUtil.getExternalPath(ProjectSetting.this) + "/json";
        Log.i(TAG,"读取json路径====>" + externalPath);
        File dir = new File(externalPath);
        File[] files = dir.listFiles();
        List<String> filenames = new ArrayList<>();

        View jsonFileView = LayoutInflater.from(ProjectSetting.this).inflate(R.layout.alert_jsonfile, null);
        RadioGroup group = jsonFileView.findViewById(R.id.radioGroupId);

        // listFiles returns null when the folder is missing or cannot be read. The dialog is still
        // shown, just with no choices.
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                if (fileName.endsWith(".json")) {
                    filenames.add(file.getName());
                    RadioButton radioButton = new RadioButton(ProjectSetting.this);
                    radioButton.setTextColor(Color.BLACK);
                    radioButton.setText(file.getName());
                    radioButton.setHeight(40);
                    radioButton.setTextSize(24);
                    group.addView(radioButton);
                }
            }
        }

        // Scans every button instead of using checkedId, and keeps the name of the checked one in
        // the field so the confirm handler can read it.
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                if (radioButton.isChecked()) {
                    System.out.println(radioButton.getText().toString());
                    this.selectedFileName = radioButton.getText().toString();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(ProjectSetting.this);
        builder.setView(jsonFileView);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.setView(jsonFileView, 0, 0, 0, 0);
        alertDialog.show();

        Button confirm = jsonFileView.findViewById(R.id.confirm);
        Button cancel = jsonFileView.findViewById(R.id.cancel);
        //读取全部按钮
        Button readAll = jsonFileView.findViewById(R.id.readAll);

        cancel.setOnClickListener(v -> alertDialog.dismiss());
        // With no file listing, only Cancel gets a handler, so Confirm and Read All do nothing.
        if (files == null){return;}

        confirm.setOnClickListener(v -> {
            try {
                // this.selectedFileName is set by the radio listener, not the local list. It
                // keeps the last checked name.
                String readPath = externalPath + "/" + this.selectedFileName;

                // Any exception, including one rethrown by saveData, reaches the catch and shows
                // readFail instead of readSuccess. The dialog is closed in both cases. With
                // nothing checked, string concatenation makes the path end in "/null".
                saveData(new File(readPath));

                Toast.makeText(ProjectSetting.this, Language.readSuccess, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(ProjectSetting.this, Language.readFail, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }finally {
                alertDialog.dismiss();
            }
            // Runs after success or failure, so the screen shows whatever the database now holds.
            queryProject();
            showStorageProjectTable();
            queryReferenceRange(petSpecies.getSelectedItemPosition(),petAge.getSelectedItemPosition());
            showReferenceRangeTable();
        });

    readAll.setOnClickListener(v -> {
        try {
            // Files are imported one at a time, and an exception on one file stops the loop,
            // leaving the remaining files unread.
            for (File file : files) {
                String fileName = file.getName();
                if (fileName.endsWith(".json")) {
                    saveData(file);
                }
            }

            Toast.makeText(ProjectSetting.this, Language.readSuccess, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ProjectSetting.this, Language.readFail, Toast.LENGTH_LONG).show();
        }finally {
            alertDialog.dismiss();
        }
        queryProject();
        showStorageProjectTable();
        queryReferenceRange(petSpecies.getSelectedItemPosition(),petAge.getSelectedItemPosition());
        showReferenceRangeTable();
    });
}

    /**
     * Reads the file into a map, turns the map back into a JSON string, and passes both to
     * DatabaseUtils.saveTestFile on the writable database. A non-null return is a message shown in
     * a prompt rather than an exception, so the caller still reports success for that file.
     * endTransaction runs in finally, whether saving succeeded, returned an error or threw.
     */
    private void saveData(File file) {
        sqLiteDatabase = SharedData.liteDatabase.getWritableDB();

        Map<String, Object> mapForJson = FileUtils.readJsonFromFile(file);
        String jsonStr = JsonUtil.parseMapToJson(mapForJson);
        try {
            String error = DatabaseUtils.saveTestFile(sqLiteDatabase, mapForJson, jsonStr);
            if (error != null) {
                ViewUtils.promptInfoView(ProjectSetting.this,  error,View.INVISIBLE,-1);
            }
        } catch (Exception e) {
            // The caller shows the read failure and skips its read-success prompt.
            throw new RuntimeException(e);
        }finally {
            sqLiteDatabase.endTransaction();
        }
    }

    @Override
    public void onSuccess() {
        // Message 261 is handled below as a download success.
        Message obtainMessage = handler.obtainMessage(261, 0, 0, null);
        handler.sendMessage(obtainMessage);
    }

    @Override
    public void onSuccess(Map<String, Object> map) {
        // Stores the returned "sn" as the current project before signalling success, and commit
        // writes it at once, so the redraw marks that project as current.
        sharedPreferences.edit()
                .putString("currentProject", (String) map.get("sn"))
                .commit();
        Message obtainMessage = handler.obtainMessage(261, 0, 0, null);
        handler.sendMessage(obtainMessage);
        //刷新界面数据
        handler.post(() -> {
            queryProject();
            showStorageProjectTable();
            queryReferenceRange(petSpecies.getSelectedItemPosition(),petAge.getSelectedItemPosition());
            showReferenceRangeTable();
        });
    }

    @Override
    public void onError(String errorMessage) {
        // Message 262 carries the error text as msg.obj. handler dismisses the download dialog and
        // shows that text.
        Message obtainMessage = handler.obtainMessage(262, 0, 0, errorMessage);
        handler.sendMessage(obtainMessage);
    }

    //处理下载结果的 handler
    Handler handler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that creates it, here the
        // thread building the activity, so these cases can update views.
        @Override
        public void handleMessage(Message msg) {
            // Case 261 reloads projects and closes the dialog with a success toast. Case 262
            // closes the dialog and shows msg.obj. Other codes are ignored.
            switch (msg.what) {
                case 261: {
                    queryProject();
                    showStorageProjectTable();
                    if (downloadDialog != null){
                        downloadDialog.dismiss();
                    }
                    Toast.makeText(ProjectSetting.this, Language.downloadSuccess, Toast.LENGTH_LONG).show();
                }break;
                case 262: {
                    if (downloadDialog != null){
                        downloadDialog.dismiss();
                    }
                    ViewUtils.promptInfoView(ProjectSetting.this,  msg.obj.toString(),View.INVISIBLE,-1);
                }break;
            }
        }
    };

}
