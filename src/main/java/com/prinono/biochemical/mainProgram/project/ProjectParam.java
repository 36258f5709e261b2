/*
 * Lets the user view and edit the parameters stored in one project's JSON script, which holds
 * header values, a list of test items and a list of calculation items. onCreate loads the script
 * for the project number kept under "currentProject" in the "config" preferences, then lists every
 * test name followed by every calculation name in the projectName spinner. One item is shown at a
 * time: fillingParam copies an item's map into the fields, and saveData copies the fields back
 * into that same map, so testsList and calcsList are edited in place as the user switches items.
 * Save then writes the header fields into scriptMap, serialises it to JSON and stores it through
 * DatabaseUtils.
 */
package com.prinono.biochemical.mainProgram.project;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.prinono.biochemical.BaseActivity;
import com.prinono.biochemical.MyApplication;
import com.prinono.biochemical.R;
import com.prinono.biochemical.entity.ProjectDetails;
import com.prinono.biochemical.utils.JsonUtil;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.databaseUtils.DatabaseUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The views are bound once in initControl and given listeners in listening; the spinners store
 * positions in the algorithm, lightSource and gatherMode string arrays, so reordering those arrays
 * changes what stored values mean.
 */
public class ProjectParam extends BaseActivity {

    private String TAG = "ProjectParam";

    private SharedPreferences sharedPreferences;
    private SQLiteDatabase sqLiteDatabase = null;
    private Cursor cursor = null;

    private Spinner projectName, algorithm, mainLight, secondaryLight, gatherMode;
    private EditText cup, param, unit, incubationTime, gatherTime, gatherSpe, cleanCup, k, r2Cup, r2Param, r2Time;
    private EditText r2CleanCup, sample, testTime, batchNumber, reagentDisk, expdate, calculationItem1, calculationItem2, symbol, rate;
    private Button save;

    private LinearLayout testProject1, testProject2, testProject3, testProject4, calculation;

    /**
     * Starts as an empty map, so when no row is found the size checks in onCreate and in the Save
     * handler skip all their work.
     */
    private Map<String, Object> scriptMap = new HashMap<>(); // 当前项目的脚本
    /**
     * These are the same list objects held under "tests" and "calcs" in scriptMap, so saveData's
     * edits change the script directly; entries of testsList may be null.
     */
    private List<Map<String, Object>> testsList, calcsList; // 当前项目的脚本解析后的测试项、计算项

    private List<String> projectNameList = new ArrayList<>(); // 测试项 + 计算项
    /**
     * Spinner positions from this value up are calculation items; the one at position p is
     * calcsList entry p - calcsIndex.
     */
    private int calcsIndex = 0; // 计算项开始索引
    /**
     * Index of the item whose values the fields currently show; saveData writes to this item, so
     * it must change only after the fields are saved and refilled.
     */
    private int currentIndex = 0; // 当前项目索引

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_param);
        MyApplication.getInstance().addActivity(this);
        sharedPreferences = this.getSharedPreferences("config", Context.MODE_PRIVATE);
        initControl();
        listening();
        // All input fields start disabled except k, which stays editable and is stored by Save.
        // The projectName spinner and the save button stay usable, so items can still be browsed.
        enable(false);

        queryCurrentProject();
        if (scriptMap != null && scriptMap.size() >= 1) {
            // Both lists must be present in the script; a missing one makes the loops below throw
            // NullPointerException.
            testsList = (List<Map<String, Object>>) scriptMap.get("tests");
            calcsList = (List<Map<String, Object>>) scriptMap.get("calcs");
            for (Map<String, Object> testMap:testsList) {
                // A null test entry still takes a position, shown with an empty name, so spinner
                // positions stay equal to list indices.
                projectNameList.add(testMap == null ? "" : (String) testMap.get("name"));
            }
            for (Map<String, Object> calcsMap:calcsList) {
                projectNameList.add((String)calcsMap.get("name"));
            }
            // Example: with 3 tests and 2 calculations the spinner holds 5 names and calcsIndex is
            // 3, so position 4 maps to calcsList entry 1.
            calcsIndex = testsList.size();

            ArrayAdapter projectNameAdapter = new ArrayAdapter(this, R.layout.spinner_item, projectNameList);
            projectName.setAdapter(projectNameAdapter);

            sample.setText(scriptMap.get("sample") == null ? "" : scriptMap.get("sample").toString());
            testTime.setText(scriptMap.get("testTime") == null ? "" : scriptMap.get("testTime").toString());
            batchNumber.setText(scriptMap.get("sn") == null ? "" : scriptMap.get("sn").toString());
            reagentDisk.setText(scriptMap.get("name") == null ? "" : scriptMap.get("name").toString());
            expdate.setText(scriptMap.get("expdate") == null ? "" : scriptMap.get("expdate").toString());
            // The cast needs gatherMode present as an Integer; a missing key fails on unboxing.
            gatherMode.setSelection((int) scriptMap.get("gatherMode"));
            // Item 0 is filled before the spinner's first selection callback, which runs saveData
            // for currentIndex 0; the fields must already hold item 0's values or blanks would be
            // written into it.
            fillingParam(0); // 填充第一个项目的参数

        }
    }

    private void queryCurrentProject() {
        String currentProject = sharedPreferences.getString("currentProject", "");
        sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
        String selectSql = "select * from project_details where project_number = ? and del = 0";
        cursor = sqLiteDatabase.rawQuery(selectSql, new String[]{currentProject});
        // When several rows match, each script replaces the previous one, so the last row returned
        // wins; with no row scriptMap keeps its empty starting map.
        while (cursor.moveToNext()) {
            scriptMap = JsonUtil.parseJsonToMap(cursor.getString(cursor.getColumnIndex("script")));
        }
        cursor.close();
    }

    private void fillingParam(int i) {
        // i is a spinner position: positions at or past calcsIndex show the calculation panel,
        // lower ones the test panel.
        if (i-calcsIndex >= 0) {
            setTestProjectVisibility(View.GONE);
            setCalculationVisibility(View.VISIBLE);
            Map<String, Object> calcsMap = calcsList.get(i - calcsIndex);
            calculationItem1.setText(calcsMap.get("param1") == null ? "" : calcsMap.get("param1").toString());
            calculationItem2.setText(calcsMap.get("param2") == null ? "" : calcsMap.get("param2").toString());
            symbol.setText(calcsMap.get("symbol") == null ? "" : calcsMap.get("symbol").toString());
            rate.setText(calcsMap.get("rate") == null ? "" : calcsMap.get("rate").toString());
        } else {
            setTestProjectVisibility(View.VISIBLE);
            setCalculationVisibility(View.GONE);
            // A null test entry is shown as an empty map, which blanks every field and selects the
            // first entry of each spinner.
            Map<String, Object> testsMap = testsList.get(i) == null ? new HashMap<>() : testsList.get(i);
            cup.setText(testsMap.get("cup") == null ? "" : testsMap.get("cup").toString());
            param.setText(testsMap.get("param") == null ? "" : testsMap.get("param").toString());
            unit.setText(testsMap.get("unit") == null ? "" : testsMap.get("unit").toString());
            // algorithm, mainLight and secondaryLight are spinner indices. The casts require
            // Integer values in the test map; a missing one selects the first entry.
            algorithm.setSelection(testsMap.get("algorithm") == null ? 0 : (int) testsMap.get("algorithm"));
            incubationTime.setText(testsMap.get("timer") == null ? "" : testsMap.get("timer").toString());
            gatherTime.setText(testsMap.get("gatherTime") == null ? "" : testsMap.get("gatherTime").toString());
            gatherSpe.setText(testsMap.get("gatherSpe") == null ? "" : testsMap.get("gatherSpe").toString());
            cleanCup.setText(testsMap.get("clean") == null ? "" : testsMap.get("clean").toString());
            k.setText(testsMap.get("k") == null ? "" : testsMap.get("k").toString());
            mainLight.setSelection(testsMap.get("mainLight") == null ? 0 : (int) testsMap.get("mainLight"));
            secondaryLight.setSelection(testsMap.get("secondaryLight") == null ? 0 : (int) testsMap.get("secondaryLight"));
            // A test without an "r2" object shows empty reagent-2 fields; saveData will not add
            // one for it.
            Map<String, Object> r2Map = testsMap.get("r2") == null ? new HashMap<>() : (Map<String, Object>) testsMap.get("r2");
            r2Cup.setText(r2Map.get("cup") == null ? "" : r2Map.get("cup").toString());
            r2Param.setText(r2Map.get("param") == null ? "" : r2Map.get("param").toString());
            r2Time.setText(r2Map.get("timer") == null ? "" : r2Map.get("timer").toString());
            r2CleanCup.setText(r2Map.get("clean") == null ? "" : r2Map.get("clean").toString());
        }
    }

    private void saveData() {
        // Uses currentIndex, not the newly selected position, so it saves the item that was on
        // screen before a switch.
        if (currentIndex-calcsIndex >= 0) {
            Map<String, Object> calcsMap = calcsList.get(currentIndex - calcsIndex);
            // Calculation values are stored as the raw field text, so numbers entered here become
            // JSON strings.
            calcsMap.put("param1", calculationItem1.getText().toString());
            calcsMap.put("param2", calculationItem2.getText().toString());
            calcsMap.put("symbol", symbol.getText().toString());
            calcsMap.put("rate", rate.getText().toString());
            calcsList.set(currentIndex - calcsIndex, calcsMap);
        } else {
            // For a null entry a fresh map is built and set into testsList at the end of this
            // branch, replacing the null; that map has no "name" key.
            Map<String, Object> testsMap = testsList.get(currentIndex) == null ? new HashMap<>() : testsList.get(currentIndex);
            // Test fields are stored as Integer or Double, not String, so the JSON keeps numeric
            // types. An empty field, shown for a missing key, is stored as null, which the JSON
            // leaves out (see number); parseDouble throws NumberFormatException on non-numeric text.
            testsMap.put("cup", number(cup));
            testsMap.put("param", number(param));
            testsMap.put("unit", unit.getText().toString());
            // Spinner positions are stored as Integer, matching the int casts fillingParam uses to
            // read them back.
            testsMap.put("algorithm", algorithm.getSelectedItemPosition());
            testsMap.put("timer", number(incubationTime));
            testsMap.put("gatherTime", number(gatherTime));
            testsMap.put("gatherSpe", number(gatherSpe));
            testsMap.put("clean", number(cleanCup));
            // k is the only test value kept as a Double, so decimals are allowed here but not in
            // the fields read through number.
            testsMap.put("k", k.length() == 0 ? null : Double.parseDouble(k.getText().toString()));
            testsMap.put("mainLight", mainLight.getSelectedItemPosition());
            testsMap.put("secondaryLight", secondaryLight.getSelectedItemPosition());
            Map<String, Object> r2Map = testsMap.get("r2") == null ? new HashMap<>() : (Map<String, Object>) testsMap.get("r2");
            // The reagent-2 values are written only when the test already has a non-empty "r2"
            // map, so tests without one still get no r2 entry.
            if (r2Map.size() > 0) {
                r2Map.put("cup", number(r2Cup));
                r2Map.put("param", number(r2Param));
                r2Map.put("timer", number(r2Time));
                r2Map.put("clean", number(r2CleanCup));
                testsMap.put("r2", r2Map);
            }
            testsList.set(currentIndex, testsMap);
        }
    }

    /** The field's whole number, or null for an empty field; non-numeric text throws NumberFormatException. */
    private static Integer number(EditText field) {
        // Example: "12" gives 12, an empty field gives null, and "1.5" throws because only whole
        // numbers parse.
        return field.length() == 0 ? null : Integer.parseInt(field.getText().toString());
    }

    // 设置测试项部分的显示和隐藏
    private void setTestProjectVisibility(int visibility) {
        testProject1.setVisibility(visibility);
        testProject2.setVisibility(visibility);
        testProject3.setVisibility(visibility);
        // testProject4 becomes INVISIBLE instead of GONE, so it keeps its space in the layout
        // while the calculation panel is shown.
        testProject4.setVisibility(visibility == View.GONE ? View.INVISIBLE : visibility);
    }

    // 设置计算项部分的显示和隐藏
    private void setCalculationVisibility(int visibility) { calculation.setVisibility(visibility); }

    private void initControl() {
        projectName = findViewById(R.id.projectName);
        cup = findViewById(R.id.cup);
        param = findViewById(R.id.param);
        algorithm = findViewById(R.id.algorithm);
        // The items listed here set the meaning of the algorithm positions stored in each test
        // map.
        String[] algorithmList = getResources().getStringArray(R.array.algorithm);
        ArrayAdapter algorithmAdapter = new ArrayAdapter(this, R.layout.spinner_item, algorithmList);
        algorithm.setAdapter(algorithmAdapter);
        unit = findViewById(R.id.unit);
        incubationTime = findViewById(R.id.incubationTime);
        gatherTime = findViewById(R.id.gatherTime);
        gatherSpe = findViewById(R.id.gatherSpe);
        cleanCup = findViewById(R.id.cleanCup);
        k = findViewById(R.id.k);
        r2Cup = findViewById(R.id.r2Cup);
        r2Param = findViewById(R.id.r2Param);
        r2Time = findViewById(R.id.r2Time);
        r2CleanCup = findViewById(R.id.r2CleanCup);
        mainLight = findViewById(R.id.mainLight);
        String[] mainLightList = getResources().getStringArray(R.array.lightSource);
        ArrayAdapter mainLightAdapter = new ArrayAdapter(this, R.layout.spinner_item, mainLightList);
        mainLight.setAdapter(mainLightAdapter);
        secondaryLight = findViewById(R.id.secondaryLight);
        // secondaryLight shares the mainLight adapter, so both offer the same light-source entries
        // and equal positions mean the same source.
        secondaryLight.setAdapter(mainLightAdapter);
        sample = findViewById(R.id.sample);
        testTime = findViewById(R.id.testTime);
        batchNumber = findViewById(R.id.batchNumber);
        reagentDisk = findViewById(R.id.reagentDisk);
        expdate = (EditText) findViewById(R.id.expdate);
        String[] gatherModeList = getResources().getStringArray(R.array.gatherMode);
        ArrayAdapter gatherModeAdapter = new ArrayAdapter(this, R.layout.spinner_item, gatherModeList);
        gatherMode = findViewById(R.id.gatherMode);
        gatherMode.setAdapter(gatherModeAdapter);
        calculationItem1 = findViewById(R.id.calculationItem1);
        calculationItem2 = findViewById(R.id.calculationItem2);
        symbol = findViewById(R.id.symbol);
        rate = findViewById(R.id.rate);
        save = findViewById(R.id.save);

        testProject1 = findViewById(R.id.testProject1);
        testProject2 = findViewById(R.id.testProject2);
        testProject3 = findViewById(R.id.testProject3);
        testProject4 = findViewById(R.id.testProject4);
        calculation = findViewById(R.id.calculation);
    }

    private void listening() {
        // 保存按钮点击事件
        save.setOnClickListener(view -> {
            // Runs only when a script was loaded; otherwise the click does nothing, not even the
            // toast.
            if (scriptMap != null && scriptMap.size() >= 1) {
                // saveData runs first so the item on screen is in testsList or calcsList before
                // they are serialised.
                saveData();
                // sample and testTime must hold whole numbers; an empty or non-numeric field
                // throws NumberFormatException here, before anything is written to the database.
                scriptMap.put("sample", Integer.parseInt(sample.getText().toString()));
                scriptMap.put("testTime", Integer.parseInt(testTime.getText().toString()));
                scriptMap.put("sn", batchNumber.getText().toString());
                scriptMap.put("name", reagentDisk.getText().toString());
                scriptMap.put("expdate", expdate.getText().toString());
                scriptMap.put("gatherMode", gatherMode.getSelectedItemPosition());
                scriptMap.put("tests", testsList);
                scriptMap.put("calcs", calcsList);
                String script = JsonUtil.parseMapToJson(scriptMap);
                ProjectDetails projectDetails = new ProjectDetails();
                // The saved row takes its name from reagentDisk and its number from batchNumber,
                // whereas queryCurrentProject finds rows by the "currentProject" preference.
                projectDetails.setProjectName((String) scriptMap.get("name"));
                projectDetails.setProjectNumber((String) scriptMap.get("sn")); // 批号
                projectDetails.setScript(script);
                sqLiteDatabase = SharedData.liteDatabase.getWritableDB();
                // Reflection exceptions from saveProjectDetails are only printed, and the click
                // then carries on to the toast.
                try {
                    DatabaseUtils.saveProjectDetails(sqLiteDatabase, projectDetails);
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                Toast.makeText(ProjectParam.this, Language.saveSuccess, Toast.LENGTH_LONG).show();
            }
        });

        // 项目明细切换改变事件
        projectName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 切换之前 先保存
                saveData();
                // 切换项目后 重新填充数据
                fillingParam(position);
                // currentIndex changes last: saveData must write the fields to the item being
                // left, and fillingParam must load the new item before the next save reads them.
                currentIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Applies one enabled state to the header, test, reagent-2 and calculation inputs and to the
     * gatherMode, algorithm and both light spinners.
     */
    private void enable(boolean enable) {
        cup.setEnabled(enable);
        param.setEnabled(enable);
        unit.setEnabled(enable);
        incubationTime.setEnabled(enable);
        gatherTime.setEnabled(enable);
        gatherSpe.setEnabled(enable);
        cleanCup.setEnabled(enable);
        r2Cup.setEnabled(enable);
        r2Param.setEnabled(enable);
        r2Time.setEnabled(enable);
        r2CleanCup.setEnabled(enable);
        sample.setEnabled(enable);
        testTime.setEnabled(enable);
        batchNumber.setEnabled(enable);
        reagentDisk.setEnabled(enable);
        expdate.setEnabled(enable);
        calculationItem1.setEnabled(enable);
        calculationItem2.setEnabled(enable);
        symbol.setEnabled(enable);
        rate.setEnabled(enable);
        gatherMode.setEnabled(enable);
        algorithm.setEnabled(enable);
        mainLight.setEnabled(enable);
        secondaryLight.setEnabled(enable);
    }
}
