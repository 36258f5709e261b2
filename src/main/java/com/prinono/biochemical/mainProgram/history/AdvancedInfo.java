/*
 * Shows stored test results one at a time, paging through the serial numbers passed in the intent
 * extra "list", and lets the user edit the sample and pet fields and save them back. queryResult
 * loads the row and its detail rows for the current index, and dataDisplay pushes them into the
 * views, the result list and the chart. resultDetailsList keeps the detail rows as loaded, while
 * showResultDetailsList is a copy that the adapter displays, with translated names and results
 * recomputed by resultShow from the current species and age-group positions. The confirm button
 * copies the edited views into result through saveData and writes it with
 * DatabaseUtils.updateTestResult.
 */
package com.prinono.biochemical.mainProgram.history;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.prinono.biochemical.BaseActivity;
import com.prinono.biochemical.MyApplication;
import com.prinono.biochemical.R;
import com.prinono.biochemical.entity.PetAgeGroup;
import com.prinono.biochemical.entity.Result;
import com.prinono.biochemical.entity.ResultDetails;
import com.prinono.biochemical.mainProgram.History;
import com.prinono.biochemical.utils.JsonUtil;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.adapter.TestResultAdapter;
import com.prinono.biochemical.utils.collection.ListUtil;
import com.prinono.biochemical.utils.databaseUtils.DatabaseUtils;
import com.prinono.biochemical.view.ChartUtil;
import com.prinono.biochemical.view.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvancedInfo extends BaseActivity {
    private final String TAG = "AdvancedInfo";
    /**
     * Serial numbers to page through; index selects the current one and the previous and next
     * buttons keep it between 0 and size minus 1.
     */
    private ArrayList<String> serialNumberList;
    private int index = 0;
    private TextView serialNumber, sampleNo, sampleType, reagentDisk, batchNumber, startTime, endTime;
    private EditText petName, hostName, yearsAge, month;
    private Spinner petSpecies, petSex, petAgeGroup;
    private Button previousInfo, nextInfo, cancel, confirm;
    private LineChart lineChart;
    private RecyclerView testResultItem;
    private SharedPreferences sharedPreferences;
    private SQLiteDatabase sqLiteDatabase;
    private Cursor cursor;
    private Result result;
    /**
     * resultDetailsList holds the detail rows as queried, and showResultDetailsList holds the copy
     * the adapter renders; resultShow pairs them by position.
     */
    private List<ResultDetails> resultDetailsList, showResultDetailsList = new ArrayList<>();
    private TestResultAdapter adapter;
    /**
     * Last accepted spinner positions, used both to restore a selection when position 0 is picked
     * and as inputs to resultShow.
     */
    private int petSpeciesCurrentPosition, petAgeGroupCurrentPosition;
    private List<String> ageGroupList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_info);
        MyApplication.getInstance().addActivity(this);
        sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent startingIntent = getIntent();
        serialNumberList = startingIntent.getStringArrayListExtra("list");

        // queryResult runs first because fillInViewData reads result and dataDisplay charts
        // showResultDetailsList.get(0); initControl must precede listening, which attaches to the
        // views and adapter it creates.
        queryResult();
        initControl();
        listening();
        dataDisplay();
    }

    /**
     * 实例化控件 及 其他初始化
     */
    private void initControl() {
        serialNumber = findViewById(R.id.serialNumber);
        sampleNo = findViewById(R.id.sampleNo);
        sampleType = findViewById(R.id.sampleType);
        reagentDisk = findViewById(R.id.reagentDisk);
        petName = findViewById(R.id.petName);
        hostName = findViewById(R.id.hostName);
        yearsAge = findViewById(R.id.yearsAge);
        petAgeGroup = findViewById(R.id.petAgeGroup);
        month = findViewById(R.id.month);
        batchNumber = findViewById(R.id.batchNumber);
        startTime = findViewById(R.id.startTime);
        endTime = findViewById(R.id.endTime);
        petSpecies = findViewById(R.id.petSpecies);
        petSex = findViewById(R.id.petSex);
        lineChart = findViewById(R.id.lineChart);
        testResultItem = findViewById(R.id.testResultItem);
        previousInfo = findViewById(R.id.previousInfo);
        nextInfo = findViewById(R.id.nextInfo);
        cancel = findViewById(R.id.cancel);
        confirm = findViewById(R.id.confirm);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        testResultItem.setLayoutManager(layoutManager);
        adapter = new TestResultAdapter(this, R.layout.test_result_item, showResultDetailsList);
        testResultItem.setAdapter(adapter);
    }

    private void listening() {

        petSpecies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is never kept: the selection is reverted to the last accepted
                // position, posted so that it runs after this callback returns.
                if (position == 0) {
                    petSpecies.post(() -> petSpecies.setSelection(petSpeciesCurrentPosition));
                } else {
                    petSpeciesCurrentPosition = position;
                    sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
                    // Age groups depend on the species position and the "language" preference,
                    // which defaults to 0, so the age-group spinner is rebuilt on each accepted
                    // species change.
                    List<PetAgeGroup> petAgeGroups = DatabaseUtils.queryPetAgeGroup(sqLiteDatabase, position, sharedPreferences.getInt("language", 0));
                    ageGroupList = new ArrayList<>();
                    for (PetAgeGroup p : petAgeGroups) {
                        ageGroupList.add(p.getAgeGroup());
                    }
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(AdvancedInfo.this, R.layout.spinner_item, ageGroupList);
                    petAgeGroup.setAdapter(arrayAdapter);
                    // Reselects the age group stored in result, not the one the user last picked.
                    petAgeGroup.setSelection(result.getAgeGroup());
                    // Recomputes the displayed results with the new species position and the
                    // current petAgeGroupCurrentPosition.
                    resultShow();
                    arrayAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        petAgeGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    petAgeGroup.post(() -> petAgeGroup.setSelection(petAgeGroupCurrentPosition));
                } else {
                    // Storing the position before resultShow matters because resultShow reads
                    // petAgeGroupCurrentPosition, not the spinner.
                    petAgeGroupCurrentPosition = position;
                    resultShow();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        previousInfo.setOnClickListener(v -> {
            // At the first entry the click does nothing; otherwise both the row and its details
            // are reloaded before the views are refilled.
            if (index > 0) {
                index--;
                queryResult();
                dataDisplay();
            }
        });

        nextInfo.setOnClickListener(v -> {
            // At the last entry the click does nothing, so index never passes the end of
            // serialNumberList.
            if (index < serialNumberList.size() - 1) {
                index++;
                queryResult();
                dataDisplay();
            }
        });

        // Starts History without finishing this activity, and discards the edits.
        cancel.setOnClickListener(v -> startActivity(new Intent(AdvancedInfo.this, History.class)));

        confirm.setOnClickListener(v -> {
            sqLiteDatabase = SharedData.liteDatabase.getWritableDB();
            // Copies the edited fields into result before the sample and pet columns of the row
            // with the same serial number are updated.
            saveData();

            // Only a successful update navigates to History; on an exception the Language.saveFail
            // prompt is shown and the screen stays open with the edits intact.
            try {
                DatabaseUtils.updateTestResult(sqLiteDatabase, result);
                startActivity(new Intent(AdvancedInfo.this, History.class));
            } catch (Exception e) {
                e.printStackTrace();
                ViewUtils.promptInfoView(AdvancedInfo.this, Language.saveFail, View.INVISIBLE, -1);
            }
        });

        // Tapping a result row redraws the chart with that row's absorbance curves.
        adapter.setOnItemClickListener((position, resultDetail) -> setChart(resultDetail));
    }

    private void queryResult() {
        queryResultBySerialNumber();
        // Both queries read serialNumberList.get(index), so result and the detail lists always
        // describe the same serial number.
        queryResultDetailsBySerialNumber(serialNumberList.get(index));
    }

    private void dataDisplay() {
        fillInViewData();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // There must be at least one detail row, because get(0) on an empty list throws
        // IndexOutOfBoundsException here.
        setChart(showResultDetailsList.get(0));
    }

    private void fillInViewData() {
        serialNumber.setText(result.getSerialNumber());
        sampleNo.setText(result.getSampleId());
        // The stored sample-type code is turned into display text by
        // DatabaseUtils.correspondingSampleType.
        sampleType.setText(DatabaseUtils.correspondingSampleType(result.getSampleType()));
        reagentDisk.setText(result.getProjectName());
        petName.setText(result.getPetName());
        hostName.setText(result.getOwnersName());
        batchNumber.setText(result.getProjectNumber());
        startTime.setText(result.getTestStartTime());
        endTime.setText(result.getTestEndTime());


        String[] petSpeciesValue = getResources().getStringArray(R.array.petSpecies);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, petSpeciesValue);
        petSpecies.setAdapter(arrayAdapter);
        // The stored species, sex and age-group values are used directly as spinner positions.
        petSpecies.setSelection(result.getPetSpecies());
        // Keeps the remembered position in step with result, so a later position-0 pick reverts to
        // the loaded species.
        petSpeciesCurrentPosition = result.getPetSpecies();

        String[] petSexValue = getResources().getStringArray(R.array.petSex);
        ArrayAdapter<String> petSexAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, petSexValue);
        petSex.setAdapter(petSexAdapter);
        petSex.setSelection(result.getPetSex());

        // pet age is stored in months
        if (!("".equals(result.getPetAge()))) {
            // For example, a stored age of "27" shows 2 years and 3 months. An empty string clears
            // both fields, and any other non-numeric text throws NumberFormatException.
            yearsAge.setText(String.valueOf(Integer.parseInt(result.getPetAge()) / 12));
            month.setText(String.valueOf(Integer.parseInt(result.getPetAge()) % 12));
        } else {
            yearsAge.setText("");
            month.setText("");
        }

        sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
        // After the setSelection above, the selected position is the species stored in result.
        List<PetAgeGroup> petAgeGroups = DatabaseUtils.queryPetAgeGroup(sqLiteDatabase, petSpecies.getSelectedItemPosition(), sharedPreferences.getInt("language", 0));
        ageGroupList = new ArrayList<>();
        for (PetAgeGroup p : petAgeGroups) {
            ageGroupList.add(p.getAgeGroup());
        }
        ArrayAdapter<String> ageGroupAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, ageGroupList);
        petAgeGroup.setAdapter(ageGroupAdapter);
        petAgeGroup.setSelection(result.getAgeGroup());
        // Set before resultShow, which reads this field to convert the results.
        petAgeGroupCurrentPosition = result.getAgeGroup();
        resultShow();
    }

    /**
     * Parses the main and sub absorbance and collection-time JSON arrays. Point i goes at x = i
     * and is labelled with its collection time. For example, main [0.1, 0.2], sub [] and times [0,
     * 10] give two main points labelled "0.0" and "10.0", drawn as a single series.
     */
    private void setChart(ResultDetails resultDetails) {
        try {
            String mainWavelengthAbsorbance = resultDetails.getMainWavelengthAbsorbance();
            String subWavelengthAbsorbance = resultDetails.getSubWavelengthAbsorbance();
            String collectionTime = resultDetails.getCollectionTime();

            List<Double> mainWavelengthAbsorbanceList = JsonUtil.jsonToDoubleList(mainWavelengthAbsorbance);
            List<Double> subWavelengthAbsorbanceList = JsonUtil.jsonToDoubleList(subWavelengthAbsorbance);
            List<Double> collectionTimeList = JsonUtil.jsonToDoubleList(collectionTime);

            List<Entry> main = new ArrayList<>();
            List<Entry> sub = new ArrayList<>();
            String[] xAxis = new String[mainWavelengthAbsorbanceList.size()];

            // The main list sets the point count. A shorter time list, or a non-empty sub list
            // that is shorter, throws inside the loop, and the catch then leaves the chart as it
            // was.
            for (int i = 0; i < mainWavelengthAbsorbanceList.size(); i++) {
                main.add(new Entry(i, mainWavelengthAbsorbanceList.get(i).floatValue()));
                if (subWavelengthAbsorbanceList.size() > 0) {
                    sub.add(new Entry(i, subWavelengthAbsorbanceList.get(i).floatValue()));
                }
                xAxis[i] = String.valueOf(collectionTimeList.get(i));
            }
            // The sub curve is drawn only when the sub array had values.
            if (sub.size() > 0) {
                ChartUtil.showChart(this, lineChart, xAxis, main, sub);
            } else {
                ChartUtil.showChart(this, lineChart, xAxis, main);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void queryResultBySerialNumber() {
        sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
        try {
            // The serial-number condition is appended to the base query, and the value is bound as
            // a parameter rather than concatenated.
            String sql = DatabaseUtils.queryTestResultSql + "serial_number = ?";
            cursor = sqLiteDatabase.rawQuery(sql, new String[]{serialNumberList.get(index)});
            List<Result> results = DatabaseUtils.queryTestResult(cursor);
            // If no row matches, get(0) throws; the error is logged and result keeps its previous
            // value, or stays null on the first load.
            result = results.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "查询结果失败");
        }
    }

    private void queryResultDetailsBySerialNumber(String serialNumber) {
        sqLiteDatabase = SharedData.liteDatabase.getReadableDB();

        try {
            // The details are queried by the serial number passed in, which queryResult takes from
            // the same index as the main row.
            resultDetailsList = DatabaseUtils.queryTestResultDetailsBySerialNumber(sqLiteDatabase, serialNumber);
            // Works on a deep copy so translated names and converted results never touch
            // resultDetailsList, which resultShow reads as the original. The list is refilled in
            // place, since the adapter holds it.
            showResultDetailsList.clear();
            showResultDetailsList.addAll(ListUtil.deepCopy(resultDetailsList));
            for (ResultDetails r : showResultDetailsList) {
                // Project names are translated into the preferred language; when no translation is
                // found, the name from the copy is kept.
                String correspondenceProjectName = DatabaseUtils.queryCorrespondenceProjectName(sqLiteDatabase, r.getProjectName(), sharedPreferences.getInt("language", 0));
                if (correspondenceProjectName != null) {
                    r.setProjectName(correspondenceProjectName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "查询结果详情失败");
        }
    }

    /**
     * For each detail row, the original result and project name are sent with the current species
     * and age-group positions to DatabaseUtils.resultShow, and the returned "result" is written
     * into the display copy only. Because the input is always the untouched original, repeated
     * calls never convert an already converted value.
     */
    private void resultShow() {
        sqLiteDatabase = SharedData.liteDatabase.getReadableDB();

        // This relies on both lists having the same length and order, which the deep copy in
        // queryResultDetailsBySerialNumber provides.
        for (int i = 0; i < resultDetailsList.size(); i++) {
            ResultDetails resultDetails = showResultDetailsList.get(i);
            ResultDetails originalResultDetails = resultDetailsList.get(i);

            Map<String, Object> projectValueMap = new HashMap<>();
            projectValueMap.put("result", originalResultDetails.getResult());
            projectValueMap.put("projectName", originalResultDetails.getProjectName());
            Map<String, Object> map = DatabaseUtils.resultShow(sqLiteDatabase, projectValueMap, petSpeciesCurrentPosition, petAgeGroupCurrentPosition);

            resultDetails.setResult((String) map.get("result"));
        }
    }

    /**
     * Copies the edited fields into result; it must run before DatabaseUtils.updateTestResult,
     * which writes result.
     */
    private void saveData() {
        result.setSampleId(sampleNo.getText().toString());
        result.setOwnersName(hostName.getText().toString());
        result.setPetName(petName.getText().toString());
        result.setPetSex(petSex.getSelectedItemPosition());
        result.setPetSpecies(petSpecies.getSelectedItemPosition());
        result.setAgeGroup(petAgeGroup.getSelectedItemPosition());

        // An empty field counts as 0, so 2 years and 3 months are stored as "27", and two empty
        // fields are stored as "0". Non-numeric input throws NumberFormatException here, outside
        // the try around the update.
        int ages = !("".equals(yearsAge.getText().toString())) ? Integer.parseInt(yearsAge.getText().toString()) : 0;
        int months = !("".equals(month.getText().toString())) ? Integer.parseInt(month.getText().toString()) : 0;
        int value = ages * 12 + months;
        result.setPetAge(String.valueOf(value));
    }
}
