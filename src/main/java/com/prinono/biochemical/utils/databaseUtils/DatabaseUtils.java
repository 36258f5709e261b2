/*
 * Reads and writes the analyzer's SQLite tables for test results and their details, calibrations,
 * imported project files, reference and detection ranges, pet age groups and project name
 * translations. Query templates are kept as static strings; methods either bind a value as a ?
 * argument or fill a '%s' slot through String.format after escapeSql has doubled its quotes. Row
 * readers walk a cursor into entities or maps and then close it, and resultShow turns a stored
 * per-species result list into shown text using the ranges that saveTestFile stored. Deleting
 * results or calibrations only sets del = 1, while importing a project replaces its project,
 * reference and detection rows outright. Generic saves go through parsingClass, which maps an
 * entity's getters to snake_case columns by reflection.
 */
package com.prinono.biochemical.utils.databaseUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.common.base.CaseFormat;
import com.prinono.biochemical.entity.Calibrator;
import com.prinono.biochemical.entity.CalibratorDetails;
import com.prinono.biochemical.entity.DetectionRange;
import com.prinono.biochemical.entity.PetAgeGroup;
import com.prinono.biochemical.entity.ProjectDetails;
import com.prinono.biochemical.entity.ReferenceRange;
import com.prinono.biochemical.entity.Result;
import com.prinono.biochemical.entity.ResultDetails;
import com.prinono.biochemical.utils.JsonUtil;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds only static members, and every method takes the database or cursor it works on. Callers
 * therefore open the database themselves and, for saveTestFile, also end the transaction.
 */
public class DatabaseUtils {
    private static final String TAG = "DatabaseUtils";
    /**
     * Counts every result row, including rows already marked del = 1.
     */
    public static String queryTestCount = "SELECT COUNT(id) FROM result";
    public static String queryLastUseTime = "SELECT test_end_time FROM result ORDER BY test_end_time DESC LIMIT 1";
    public static String queryRegistrationTime = "SELECT test_start_time FROM result LIMIT 1";
    /**
     * Ends with 'serial_number = ' so that callers append ?. Test_end_time is column 12, and
     * columns 13 and 14 repeat main_light_intensity and secondary_light_intensity; the readers
     * depend on these positions.
     */
    public static String queryTestResultDetailsBySerialNumber = "SELECT serial_number, cup, project_name, result, unit, main_wavelength_absorbance,  sub_wavelength_absorbance, main_light_intensity, secondary_light_intensity , collection_time, blank_main_light_intensity, blank_secondary_light_intensity, test_end_time, main_light_intensity, secondary_light_intensity FROM result_details WHERE serial_number = ";
    public static String queryProjectDetails = "SELECT project_number, project_name FROM project_details WHERE del = 0";
    /**
     * Ends with 'pet_species = ' so that a caller can complete it; its five columns are the ones
     * queryReferenceRange reads by position.
     */
    public static String queryReferenceRange = "SELECT project_name, unit, range_low, range_high, pet_species FROM reference_range WHERE pet_species = ";
    /**
     * Both slots are filled with ints by queryPetAgeGroup, and the ints are compared as quoted
     * text.
     */
    public static String queryPetAgeGroup = "SELECT age_group, pet_species, language FROM pet_age_group WHERE pet_species = '%s' AND language = '%s'";
    public static String queryTestResultReagentDiskBatchNumber = "SELECT id FROM result WHERE reagent_disk_batch_number = '%s'";
    public static String queryCorrespondenceProjectName = "SELECT corresponding_project_name FROM project_correspondence WHERE project_name = '%s' AND  language = '%s'";
    /**
     * This prefix ends in 'AND ', so only rows with del = 0 are read and the caller supplies the
     * remaining condition. Its 13 columns are in the order that queryTestResult,
     * queryTestResultToMap and queryUploadTestResult read.
     */
    public static String queryTestResultSql = "SELECT serial_number, sample_id, project_number, project_name, sample_type, owners_name, pet_name, pet_age, age_group, pet_sex, pet_species, test_start_time, test_end_time FROM result WHERE del = 0 AND ";
    /**
     * The %s slot takes a list already joined as a', 'b, so inside the fixed outer quotes each
     * value becomes its own literal.
     */
    public static String deleteTestResultBySerialNumber = "UPDATE result SET del = 1 WHERE serial_number IN ('%s')";
    public static String queryCalibrator = "SELECT id, project_name, project_number, calibrator_time, calibrator_mode FROM calibrator WHERE del = 0 AND ";
    /**
     * The inner query picks the id of the detail row for one calibration and project. The 17
     * columns match queryCalibratorDetailsByCalibratorId, so both queries share
     * queryCalibratorDetailsProcess.
     */
    public static String queryCalibratorById = "SELECT id, calibrator_id, project_name, calibration_value, blank_value, calibration_concentration, calibration_main_light_intensity, calibration_secondary_light_intensity, calibration_main_wavelength_absorbance, calibration_sub_wavelength_absorbance, blank_main_light_intensity, blank_secondary_light_intensity, blank_main_wavelength_absorbance, blank_sub_wavelength_absorbance, sample_blank_main_light_intensity, sample_blank_secondary_light_intensity, collection_time FROM calibrator_details WHERE id = (SELECT id FROM calibrator_details WHERE calibrator_id = '%s' AND project_name = '%s')";
    /**
     * Picks the highest id for the project number and mode, then keeps that row only if it has del
     * = 0.
     */
    public static String queryCalibratorByProjectNumber = "SELECT id, project_number, project_name, calibrator_time, calibrator_mode FROM calibrator WHERE del = 0 AND id = (SELECT MAX(id) FROM calibrator WHERE project_number = '%s' AND calibrator_mode = '%s')";
    public static String queryDetectionRangeByName = "SELECT project_name, range_low, range_high FROM detection_range WHERE project_name = '%s'";
    public static String queryCalibratorDetailsByCalibratorId = "SELECT id, calibrator_id, project_name, calibration_value, blank_value, calibration_concentration, calibration_main_light_intensity, calibration_secondary_light_intensity, calibration_main_wavelength_absorbance, calibration_sub_wavelength_absorbance, blank_main_light_intensity, blank_secondary_light_intensity, blank_main_wavelength_absorbance, blank_sub_wavelength_absorbance, sample_blank_main_light_intensity, sample_blank_secondary_light_intensity, collection_time FROM calibrator_details WHERE calibrator_id = '%s'";
    public static String deleteCalibratorById = "UPDATE calibrator SET del = 1 WHERE id IN ('%s')";
    public static String queryProjectDetailsByNumber = "SELECT project_number, project_name FROM project_details WHERE project_number = '%s'";
    public static String queryOriginalProjectName = "SELECT project_name FROM project_correspondence WHERE corresponding_project_name = '%s'";
    public static String queryReferenceRangeByName = "SELECT project_name, unit, range_low, range_high, pet_species FROM reference_range WHERE project_name = '%s' AND pet_species = '%s'";
    public static String updateReferenceRange = "UPDATE reference_range SET range_low = '%s', range_high = '%s' WHERE project_name = '%s' AND pet_species = '%s'";
    /**
     * Marks the project row deleted without removing it. QueryProjectDetails then stops listing
     * it, but queryProjectDetailsByNumber can still find the number.
     */
    public static String tombstoneProjectDetails = "UPDATE project_details SET del = 1 WHERE project_number = '%s'";
    public static String deleteTestResultAll = "UPDATE result SET del = 1";
    public static String deleteCalibratorAll = "UPDATE calibrator SET del = 1";
    /**
     * Only sample and pet fields change; the project, timing and measured columns are left as they
     * are.
     */
    public static String updateTestResult = "UPDATE result set sample_id = '%s', sample_type = '%s', owners_name = '%s', pet_name = '%s', pet_age = '%s', age_group = '%s', pet_sex = '%s', pet_species = '%s' WHERE serial_number = '%s'";

    //转义SQL字符串字面量中的单引号
    private static String escapeSql(String value) {
        // Doubles each single quote, so a'b becomes a''b and stays inside one '%s' literal. Null
        // passes through, and String.format then writes the text null into the slot.
        return value == null ? null : value.replace("'", "''");
    }

    //试验结果查询
    public static List<Result> queryTestResult(Cursor cursor) {
        // Expects a cursor over the columns of queryTestResultSql, read by position, and consumes
        // and closes it; an empty cursor gives an empty list. The pet age stays as stored text and
        // the coded fields stay as their ints.
        List<Result> resultList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Result result = new Result();
            result.setSerialNumber(cursor.getString(0));
            result.setSampleId(cursor.getString(1));
            result.setProjectNumber(cursor.getString(2));
            result.setProjectName(cursor.getString(3));
            result.setSampleType(cursor.getInt(4));
            result.setOwnersName(cursor.getString(5));
            result.setPetName(cursor.getString(6));
            result.setPetAge(cursor.getString(7));
            result.setAgeGroup(cursor.getInt(8));
            result.setPetSex(cursor.getInt(9));
            result.setPetSpecies(cursor.getInt(10));
            result.setTestStartTime(cursor.getString(11));
            result.setTestEndTime(cursor.getString(12));
            resultList.add(result);
        }
        cursor.close();
        return resultList;
    }

    //试验结果查询并转换成map
    public static List<Map<String, Object>> queryTestResultToMap(Cursor cursor, SQLiteDatabase db, int language) {
        // Builds one display map per row from a cursor over the queryTestResultSql columns, then
        // closes the cursor. Each coded value is kept under an ...OriginalValue key next to its
        // translated text, so screens can show the text and still write back the code.
        List<Map<String, Object>> resultList = new ArrayList<>();
        while (cursor.moveToNext()) {
            // The try covers one row at a time. A row whose lookup fails, for example one whose
            // age group code is past the end of its species' list, is printed and left out, and
            // the other rows are kept.
            try {
                Map<String, Object> rowMap = new HashMap<>();
                rowMap.put("serialNumber", cursor.getString(0));
                rowMap.put("sampleId", cursor.getString(1));
                rowMap.put("projectNumber", cursor.getString(2));
                rowMap.put("projectName", cursor.getString(3));
                int sampleTypeOriginalValue = cursor.getInt(4);
                rowMap.put("sampleTypeOriginalValue", sampleTypeOriginalValue);
                rowMap.put("sampleType", correspondingSampleType(sampleTypeOriginalValue));
                rowMap.put("ownersName", cursor.getString(5));
                rowMap.put("petName", cursor.getString(6));
                // Pet age is stored in months and shown through calculatePetAge, so a stored 30
                // reads as 2 years and 6 months.
                int petAge = cursor.getInt(7);
                rowMap.put("petAge", calculatePetAge(petAge));
                int originalAgeGroup = cursor.getInt(8);
                int originalPetSex = cursor.getInt(9);
                int originalPetSpecies = cursor.getInt(10);
                // Age group names are fetched for each row, for that row's species and the
                // requested language, and the stored code is used as an index into them. For
                // species 1 in a language seeded with the English rows, code 2 gives Adult from
                // Please select, Puppy, Adult, Senior.
                List<PetAgeGroup> petAgeGroupList = queryPetAgeGroup(db, originalPetSpecies, language);
                rowMap.put("ageGroupOriginalValue", originalAgeGroup);
                rowMap.put("ageGroup", petAgeGroupList.get(originalAgeGroup).getAgeGroup());
                rowMap.put("petSexOriginalValue", originalPetSex);
                rowMap.put("petSpeciesOriginalValue", originalPetSpecies);
                rowMap.put("petSex", correspondingPetSex(originalPetSex));
                rowMap.put("petSpecies", correspondingPetSpecies(originalPetSpecies));
                rowMap.put("testStartTime", cursor.getString(11));
                rowMap.put("testEndTime", cursor.getString(12));
                resultList.add(rowMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return resultList;
    }

    //查询试验结果
    public static Map<String, Object> queryUploadTestResult(SQLiteDatabase db, String serialNumber, int language) {
        // Binds the serial number as an argument, reads only the first matching row, and closes
        // the cursor before returning that row's map. With no match, which includes a row marked
        // del = 1, it returns an empty map.
        String sql = queryTestResultSql + "serial_number = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{serialNumber});
        while (cursor.moveToNext()) {
            Map<String, Object> testResultMap = new HashMap<>();
            // The keys differ from queryTestResultToMap: sampleNo, barcodeValue, reagentDiskName,
            // ownerName and petKinds carry the same columns under other names.
            testResultMap.put("serialNumber", cursor.getString(0));
            testResultMap.put("sampleNo", cursor.getString(1));
            testResultMap.put("barcodeValue", cursor.getString(2));
            testResultMap.put("reagentDiskName", cursor.getString(3));
            int originalSampleType = cursor.getInt(4);
            testResultMap.put("sampleType", correspondingSampleType(originalSampleType));
            testResultMap.put("ownerName", cursor.getString(5));
            testResultMap.put("petName", cursor.getString(6));
            // Unlike queryTestResultToMap, the age is put here as the raw number of months.
            testResultMap.put("petAge", cursor.getInt(7));
            int originalAgeGroup = cursor.getInt(8);
            int originalPetSex = cursor.getInt(9);
            int originalPetSpecies = cursor.getInt(10);
            List<PetAgeGroup> petAgeGroupList = queryPetAgeGroup(db, originalPetSpecies, language);
            testResultMap.put("ageGroupOriginalValue", originalAgeGroup);
            // An age group code outside the species' list throws IndexOutOfBoundsException. There
            // is no catch in this method, so the exception reaches the caller.
            testResultMap.put("ageGroup", petAgeGroupList.get(originalAgeGroup).getAgeGroup());
            testResultMap.put("petSex", correspondingPetSex(originalPetSex));
            testResultMap.put("petSpeciesOriginalValue", originalPetSpecies);
            testResultMap.put("petKinds", correspondingPetSpecies(originalPetSpecies));
            testResultMap.put("testStartTime", cursor.getString(11));
            testResultMap.put("testEndTime", cursor.getString(12));
            cursor.close();
            return testResultMap;
        }
        cursor.close();
        return new HashMap<>();
    }

    //查询试验结果详情
    public static List<Map<String, Object>> queryUploadTestResultDetails(SQLiteDatabase db, String serialNumber, int originalPetSpeciesType, int ageGroup) {
        // Reads every detail row for the serial number and passes each map through resultShow with
        // the given species and age group. As a result, 'result' and 'referenceRange' hold display
        // text instead of the stored list. Columns 0 and 12 are not copied.
        String sql = queryTestResultDetailsBySerialNumber + "?";
        Cursor cursor = db.rawQuery(sql, new String[]{serialNumber});
        List<Map<String, Object>> testResultDetailsList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Map<String, Object> testResultDetailsMap = new HashMap<>();
            testResultDetailsMap.put("cup", cursor.getInt(1));
            testResultDetailsMap.put("projectName", cursor.getString(2));
            testResultDetailsMap.put("result", cursor.getString(3));
            testResultDetailsMap.put("unit", cursor.getString(4));
            testResultDetailsMap.put("mainWavelengthAbsorbance", cursor.getString(5));
            testResultDetailsMap.put("subWavelengthAbsorbance", cursor.getString(6));
            testResultDetailsMap.put("mainLightIntensity", cursor.getString(7));
            testResultDetailsMap.put("secondaryLightIntensity", cursor.getString(8));
            testResultDetailsMap.put("collectionTime", cursor.getString(9));
            testResultDetailsMap.put("blankMainLightIntensity", cursor.getDouble(10));
            testResultDetailsMap.put("blankSecondaryLightIntensity", cursor.getDouble(11));
            // Columns 13 and 14 select the same two intensity columns as 7 and 8, so these puts
            // replace the keys with equal values.
            testResultDetailsMap.put("mainLightIntensity", cursor.getString(13));
            testResultDetailsMap.put("secondaryLightIntensity", cursor.getString(14));
            // ResultShow changes the map it is given and returns that same map, so the
            // reassignment keeps the same object.
            testResultDetailsMap = resultShow(db, testResultDetailsMap, originalPetSpeciesType, ageGroup);
            testResultDetailsList.add(testResultDetailsMap);
        }
        cursor.close();
        return testResultDetailsList;
    }

    //查询试验结果详情
    public static List<ResultDetails> queryTestResultDetailsBySerialNumber(SQLiteDatabase db, String serialNumber) {
        // Returns entities holding the raw stored values, including the unconverted result text
        // and the test end time, in cursor order. Result_details has no del filter here.
        String sql = queryTestResultDetailsBySerialNumber + "?";
        Cursor cursor = db.rawQuery(sql, new String[]{serialNumber});
        List<ResultDetails> resultDetailsList = new ArrayList<>();
        while (cursor.moveToNext()) {
            ResultDetails resultDetails = new ResultDetails();
            resultDetails.setSerialNumber(cursor.getString(0));
            resultDetails.setCup(cursor.getInt(1));
            resultDetails.setProjectName(cursor.getString(2));
            resultDetails.setResult(cursor.getString(3));
            resultDetails.setUnit(cursor.getString(4));
            resultDetails.setMainWavelengthAbsorbance(cursor.getString(5));
            resultDetails.setSubWavelengthAbsorbance(cursor.getString(6));
            resultDetails.setMainLightIntensity(cursor.getString(7));
            resultDetails.setSecondaryLightIntensity(cursor.getString(8));
            resultDetails.setCollectionTime(cursor.getString(9));
            resultDetails.setBlankMainLightIntensity(cursor.getDouble(10));
            resultDetails.setBlankSecondaryLightIntensity(cursor.getDouble(11));
            resultDetails.setTestEndTime(cursor.getString(12));
            resultDetailsList.add(resultDetails);
        }
        cursor.close();
        return resultDetailsList;
    }

    //删除试验结果
    public static void deleteTestResultBySerialNumber(SQLiteDatabase db, List<String> serialNumberList) {
        // Each serial number is escaped and then joined with ', ' between quotes. For example,
        // [A1, B'2] becomes A1', 'B''2, and the statement ends IN ('A1', 'B''2'). Rows are only
        // marked del = 1, so queryTestCount and the batch number check still count them.
        String s = String.join("', '", serialNumberList.stream().map(DatabaseUtils::escapeSql).collect(Collectors.toList()));
        String sql = String.format(deleteTestResultBySerialNumber, s);
        Log.i(TAG, sql);
        db.execSQL(sql);
    }

    //更新试验结果（只改样本与宠物信息）
    public static void updateTestResult(SQLiteDatabase db, Result result) {
        // String fields are escaped and quoted, and the int codes are formatted straight into
        // quoted slots. The row is chosen by serial number, so every row sharing that number
        // changes.
        String sql = String.format(updateTestResult, escapeSql(result.getSampleId()), result.getSampleType(), escapeSql(result.getOwnersName()), escapeSql(result.getPetName()), escapeSql(result.getPetAge()), result.getAgeGroup(), result.getPetSex(), result.getPetSpecies(), escapeSql(result.getSerialNumber()));
        db.execSQL(sql);
    }

    //删除全部试验结果
    public static void deleteTestResultAll(SQLiteDatabase db) {
        // Marks every result row deleted in one statement; rows in result_details are not touched.
        db.execSQL(deleteTestResultAll);
    }

    //查询总使用次数
    public static int queryTestCount(SQLiteDatabase db) {
        // Returns 0 both when the table is empty and when the query fails; a failure is only
        // printed.
        int testCount = 0;
        try (Cursor cursor = db.rawQuery(queryTestCount, null)) {
            if (cursor.moveToNext()) {
                testCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return testCount;
    }

    //查询最近使用时间
    public static String queryLastUseTime(SQLiteDatabase db) {
        // Starts from an empty string, so either no rows or a failed query gives "". Otherwise it
        // returns the largest test_end_time under SQLite's ordering of the stored values.
        String lastUseTime = "";
        try (Cursor cursor = db.rawQuery(queryLastUseTime, null)) {
            if (cursor.moveToNext()) {
                lastUseTime = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastUseTime;
    }

    //查询注册时间
    public static String queryRegistrationTime(SQLiteDatabase db) {
        // Returns null when there are no rows or the query fails. Otherwise it returns the
        // test_start_time of the first row the query yields; the query has no ORDER BY and no del
        // filter.
        String registrationTime = null;
        try (Cursor cursor = db.rawQuery(queryRegistrationTime, null)) {
            if (cursor.moveToNext()) {
                registrationTime = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return registrationTime;
    }

    //删除项目数据根据项目编号
    public static void tombstoneProjectDetailsByNumber(SQLiteDatabase db, String projectNumber) {
        // The row stays in project_details with del = 1. If the same number is imported again,
        // saveProjectDetails then removes it outright.
        String sql = String.format(tombstoneProjectDetails, escapeSql(projectNumber));
        db.execSQL(sql);
    }

    //样本类型对应集合
    public static String correspondingSampleType(int originalValue) {
        // Codes 0 to 3 index the array in order, and any other code, including a negative one,
        // shows Language.other. The array is rebuilt from the current Language fields on each
        // call.
        String[] sampleType = {Language.serumPlasma, Language.wholeBlood, Language.urine, Language.qc};
        String str;
        switch (originalValue) {
            case 0: {
                str = sampleType[0];
                break;
            }
            case 1: {
                str = sampleType[1];
                break;
            }
            case 2: {
                str = sampleType[2];
                break;
            }
            case 3: {
                str = sampleType[3];
                break;
            }
            default:
                str = Language.other;
                break;
        }
        return str;
    }

    //宠物性别对应集合
    public static String correspondingPetSex(int originalValue) {
        // Codes start at 1: 1 shows female and 2 shows male. Code 0, or any other code, gives an
        // empty string.
        String[] petSex = {Language.female, Language.male};
        String str;
        switch (originalValue) {
            case 1:
                str = petSex[0];
                break;
            case 2:
                str = petSex[1];
                break;
            default:
                str = "";
                break;
        }
        return str;
    }

    //宠物种类对应集合
    public static String correspondingPetSpecies(int originalValue) {
        // Codes start at 1, so 1 is dog, 2 is cat and 3 is horse; 0 and other values give an empty
        // string. ResultShow and the range tables use these same codes.
        String[] petSpecies = {Language.dog, Language.cat, Language.horse};
        String str;
        switch (originalValue) {
            case 1:
                str = petSpecies[0];
                break;
            case 2:
                str = petSpecies[1];
                break;
            case 3:
                str = petSpecies[2];
                break;
            default:
                str = "";
                break;
        }
        return str;
    }

    //计算宠物年龄
    public static String calculatePetAge(int age) {
        // The stored age counts months. For 30 the parts are 2 and 6, returned as 2,
        // Language.year, 6, Language.moon. A negative input keeps Java's sign in both parts.
        int years = age / 12;
        int months = age % 12;
        return years + Language.year + months + Language.moon;
    }

    //结果判断状态
    public static Map<String, Object> resultShow(SQLiteDatabase db, Map<String, Object> map, int originalPetSpeciesType, int ageGroup) {
        // Builds the shown result and its reference range for one detail row. It overwrites
        // "result", adds "referenceRange", and returns the same map it was given.
        // With no species (0) there is no value to pick, so the stored result stays, as Test
        // shows it.
        if (originalPetSpeciesType < 1) {
            map.put("referenceRange", "0.0~0.0");
            return map;
        }
        try {
            // Display names from project_correspondence are mapped back to the code the ranges
            // were saved under. A name with no mapping is used as it is.
            String projectName = queryOriginalProjectName(db, map.get("projectName").toString());
            if (projectName == null) {
                projectName = map.get("projectName").toString();
            }
            DetectionRange detectionRange = queryDetectionRangeByName(db, projectName);
            // The stored result is a JSON list with one value per species, indexed from species
            // code 1. With [5.2, 6.1, 7.0] and species 2, the value is 6.1. An index past the end
            // of the list throws into the catch below.
            double result = JsonUtil.jsonToDoubleList(map.get("result").toString()).get(originalPetSpeciesType - 1);
            String resultStr;
            boolean isShowJX = true;
            // When there is no reference range row for this project and species, the plain number
            // is shown and the detection limits are not applied.
            Map<String, String> referenceRange = queryReferenceRangeByNameAndPetSpecies(db, projectName, originalPetSpeciesType);
            if (referenceRange == null) {
                map.put("result", String.valueOf(result));
                map.put("referenceRange", "0.0~0.0");
                return map;
            }
            List<Double> rangeLow = JsonUtil.jsonToDoubleList(referenceRange.get("rangeLow"));
            List<Double> rangeHigh = JsonUtil.jsonToDoubleList(referenceRange.get("rangeHigh"));
            // Each stored bound is itself a list indexed by age group. With low [10, 20, 30], high
            // [50, 60, 70] and age group 1, the shown range is 20.0~60.0.
            double dataLow = rangeLow.get(ageGroup);
            double dataHigh = rangeHigh.get(ageGroup);
            resultStr = dataLow + "~" + dataHigh;
            map.put("referenceRange", resultStr);
            // Detection limits are checked first, and a hit here suppresses the arrows. A value of
            // 0 shows blank, a value at or below the low limit shows < and the low limit, and a
            // value at or above a positive high limit shows > and the high limit.
            if (result == 0) {
                map.put("result", "");
                isShowJX = false;
            } else if (detectionRange.getRangeLow() >= result) {
                map.put("result", "<" + detectionRange.getRangeLow());
                isShowJX = false;
            } else if (detectionRange.getRangeHigh() <= result && detectionRange.getRangeHigh() > 0) {
                map.put("result", ">" + detectionRange.getRangeHigh());
                isShowJX = false;
            }
            if (!isShowJX) {
                return map;
            }
            // Inside the detection limits the value is compared with the age-group range. With
            // 20.0~60.0, a value of 65.0 shows 65.0↑ and 15.0 shows 15.0↓. A high bound of 0 or
            // less never marks a value as high.
            if (dataLow > result) {
                map.put("result", result + "↓");
            } else if (dataHigh < result && dataHigh > 0) {
                map.put("result", result + "↑");
            } else {
                map.put("result", String.valueOf(result));
            }
        } catch (Exception e) {
            // A stored list without an entry for this species (one kept from before the species
            // was added) shows blank.
            List<String> results = JsonUtil.jsonToStringList(map.get("result").toString());
            // The list is read here as strings, so an entry is shown as stored, with no range
            // applied. If this parse fails too, the exception leaves resultShow.
            map.put("result", originalPetSpeciesType <= results.size() ? results.get(originalPetSpeciesType - 1) : "");
            map.put("referenceRange", "0.0~0.0");
        }
        return map;
    }

    //查询项目
    public static List<Map<String, String>> queryProjectDetails(Cursor cursor) {
        // Reads number and name pairs by position, as queryProjectDetails selects them, and closes
        // the cursor.
        List<Map<String, String>> projectDetailsList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Map<String, String> projectDetailsMap = new HashMap<>();
            projectDetailsMap.put("projectNumber", cursor.getString(0));
            projectDetailsMap.put("projectName", cursor.getString(1));
            projectDetailsList.add(projectDetailsMap);
        }
        cursor.close();
        return projectDetailsList;
    }

    //查询参考值
    public static List<Map<String, String>> queryReferenceRange(Cursor cursor) {
        // The bounds stay as their stored JSON text; they are parsed only in resultShow.
        List<Map<String, String>> referenceRangeList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Map<String, String> referenceRangeMap = new HashMap<>();
            referenceRangeMap.put("projectName", cursor.getString(0));
            referenceRangeMap.put("unit", cursor.getString(1));
            referenceRangeMap.put("rangeLow", cursor.getString(2));
            referenceRangeMap.put("rangeHigh", cursor.getString(3));
            referenceRangeMap.put("petSpecies", cursor.getString(4));
            referenceRangeList.add(referenceRangeMap);
        }
        cursor.close();
        return referenceRangeList;
    }

    //查询参考值根据项目名称
    public static Map<String, String> queryReferenceRangeByNameAndPetSpecies(SQLiteDatabase db, String projectName, int originalPetSpeciesType) {
        // Returns the first row for the project and species, or null when none exists. The species
        // int fills a quoted slot.
        String sql = String.format(queryReferenceRangeByName, escapeSql(projectName), originalPetSpeciesType);
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            Map<String, String> referenceRangeMap = new HashMap<>();
            referenceRangeMap.put("projectName", cursor.getString(0));
            referenceRangeMap.put("unit", cursor.getString(1));
            referenceRangeMap.put("rangeLow", cursor.getString(2));
            referenceRangeMap.put("rangeHigh", cursor.getString(3));
            referenceRangeMap.put("petSpecies", cursor.getString(4));
            cursor.close();
            return referenceRangeMap;
        }
        cursor.close();
        return null;
    }

    //查询检测范围根据项目名称
    public static DetectionRange queryDetectionRangeByName(SQLiteDatabase db, String projectName) {
        // Returns the first matching row, or a new DetectionRange with nothing set when the
        // project has no row.
        String sql = String.format(queryDetectionRangeByName, escapeSql(projectName));
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            DetectionRange detectionRange = new DetectionRange();
            detectionRange.setProjectName(cursor.getString(0));
            detectionRange.setRangeLow(cursor.getDouble(1));
            detectionRange.setRangeHigh(cursor.getDouble(2));
            cursor.close();
            return detectionRange;
        }
        cursor.close();
        return new DetectionRange();
    }

    //更新数据库
    public static <T> void updateDatabase(SQLiteDatabase db, T object, String table, String whereClause, String[] whereArgs) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // Columns come from parsingClass, so every String, int or double field of the object is
        // written, not only the fields that changed.
        ContentValues values = parsingClass(object.getClass(), object);
        db.update(table, values, whereClause, whereArgs);
    }

    //保存数据库
    public static <T> long saveDatabase(SQLiteDatabase db, T object, String table) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // Returns the new row id from SQLiteDatabase.insert. On failure insert returns -1 instead
        // of throwing.
        ContentValues values = parsingClass(object.getClass(), object);
        return db.insert(table, null, values);
    }

    //保存多组数据库
    public static <T> void saveListDatabese(SQLiteDatabase db, List<T> objectList, String table) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // Inserts one row per element, in list order. A reflection failure stops the loop, and
        // rows inserted before it stay written.
        for (T object : objectList) {
            saveDatabase(db, object, table);
        }
    }

    //更新数据根据Id
    public static <T> void modifyDataByIdDatabase(SQLiteDatabase db, T object, String table, String id) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        ContentValues values = parsingClass(object.getClass(), object);
        // Matches the row whose id column equals the given text.
        db.update(table, values, "id = ?", new String[]{id});
    }

    //更新多组根据id
    public static <T> void modifyDataListByIdDatabase(SQLiteDatabase db, List<T> objectList, String table, List<String> idList) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // Pairs objects and ids by index, so idList must have at least as many entries as
        // objectList.
        for (int i = 0; i < objectList.size(); i++) {
            modifyDataByIdDatabase(db, objectList.get(i), table, idList.get(i));
        }
    }

    //解析成values
    public static ContentValues parsingClass(Class clazz, Object object) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Reads only the fields declared on the given class, not inherited ones, and only those
        // typed String, int or double. Each of these fields needs a public getter named by
        // getMethodName, or getMethod throws NoSuchMethodException.
        ContentValues values = new ContentValues();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            String methodName = getMethodName(fieldName);
            String fieldType = field.getType().getName();
            if (!String.class.getName().equals(fieldType) && !int.class.getName().equals(fieldType) && !double.class.getName().equals(fieldType)) {
                continue;
            }
            Method method = clazz.getMethod(methodName);
            Object invoke = method.invoke(object);
            // Field names become column names by converting camel case to snake case; for example,
            // calibratorTime becomes calibrator_time.
            String columnName = CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, fieldName);
            // Every value is stored as text through toString. A String field whose getter returns
            // null throws NullPointerException here.
            values.put(columnName, invoke.toString());
        }
        return values;
    }

    //将对象属性名称转换成get方法
    public static String getMethodName(String fieldName) {
        // Upper-cases the first letter after get, so projectName becomes getProjectName.
        return "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }

    //查询标定根据ID
    public static CalibratorDetails queryCalibratorById(SQLiteDatabase db, String id, String projectName) {
        // Fills one CalibratorDetails from the matching row. With no match it returns the new,
        // unfilled object, not null.
        String sql = String.format(queryCalibratorById, escapeSql(id), escapeSql(projectName));
        Cursor cursor = db.rawQuery(sql, null);
        CalibratorDetails calibratorDetails = new CalibratorDetails();
        while (cursor.moveToNext()) {
            calibratorDetails = queryCalibratorDetailsProcess(cursor, calibratorDetails);
        }
        cursor.close();
        return calibratorDetails;
    }

    //查询标定信息
    public static List<Map<String, Object>> queryCalibrator(Cursor cursor) {
        List<Map<String, Object>> calibratorList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Map<String, Object> calibratorMap = new HashMap<>();
            calibratorMap.put("id", cursor.getString(0));
            calibratorMap.put("projectName", cursor.getString(1));
            calibratorMap.put("projectNumber", cursor.getString(2));
            calibratorMap.put("calibratorTime", cursor.getString(3));
            String calibratorMode;
            // Mode 0 shows as manufacturer calibration, and any other value shows as user
            // calibration.
            if (cursor.getInt(4) == 0) {
                calibratorMode = Language.manufacturerCalibration;
            } else {
                calibratorMode = Language.userCalibration;
            }
            calibratorMap.put("calibratorMode", calibratorMode);
            calibratorList.add(calibratorMap);
        }
        cursor.close();
        return calibratorList;
    }

    //查询标定信息根据项目编号
    public static Calibrator queryCalibratorByProjectNumber(SQLiteDatabase db, String projectNumber, String calibratorMode) {
        // Returns an unfilled Calibrator when nothing matches. MAX(id) ignores del but the outer
        // row must have del = 0, so if the newest calibration is marked deleted the result is the
        // unfilled object, not an older calibration.
        String sql = String.format(queryCalibratorByProjectNumber, escapeSql(projectNumber), escapeSql(calibratorMode));
        Cursor cursor = db.rawQuery(sql, null);
        Calibrator calibrator = new Calibrator();
        while (cursor.moveToNext()) {
            calibrator.setId(cursor.getFloat(0));
            calibrator.setProjectNumber(cursor.getString(1));
            calibrator.setProjectName(cursor.getString(2));
            calibrator.setCalibratorTime(cursor.getString(3));
            calibrator.setCalibratorMode(cursor.getInt(4));
        }
        cursor.close();
        return calibrator;
    }

    //查询标定详情根据标定ID
    public static List<CalibratorDetails> queryCalibratorDetailsByCalibratorId(SQLiteDatabase db, String calibratorId) {
        // Builds one CalibratorDetails per row in cursor order; an unknown id gives an empty list.
        String sql = String.format(queryCalibratorDetailsByCalibratorId, escapeSql(calibratorId));
        Cursor cursor = db.rawQuery(sql, null);
        List<CalibratorDetails> calibratorDetailsList = new ArrayList<>();
        while (cursor.moveToNext()) {
            CalibratorDetails calibratorDetails = new CalibratorDetails();
            calibratorDetails = queryCalibratorDetailsProcess(cursor, calibratorDetails);
            calibratorDetailsList.add(calibratorDetails);
        }
        cursor.close();
        return calibratorDetailsList;
    }

    //查询标定
    private static CalibratorDetails queryCalibratorDetailsProcess(Cursor cursor, CalibratorDetails calibratorDetails) {
        // Reads the 17 columns by position, matching both calibrator_details queries. Changing
        // either select list means changing these indexes too.
        calibratorDetails.setId(cursor.getFloat(0));
        calibratorDetails.setCalibratorId(cursor.getInt(1));
        calibratorDetails.setProjectName(cursor.getString(2));
        calibratorDetails.setCalibrationValue(cursor.getString(3));
        calibratorDetails.setBlankValue(cursor.getString(4));
        calibratorDetails.setCalibrationConcentration(cursor.getString(5));
        calibratorDetails.setCalibrationMainLightIntensity(cursor.getString(6));
        calibratorDetails.setCalibrationSecondaryLightIntensity(cursor.getString(7));
        calibratorDetails.setCalibrationMainWavelengthAbsorbance(cursor.getString(8));
        calibratorDetails.setCalibrationSubWavelengthAbsorbance(cursor.getString(9));
        calibratorDetails.setBlankMainLightIntensity(cursor.getString(10));
        calibratorDetails.setBlankSecondaryLightIntensity(cursor.getString(11));
        calibratorDetails.setBlankMainWavelengthAbsorbance(cursor.getString(12));
        calibratorDetails.setBlankSubWavelengthAbsorbance(cursor.getString(13));
        calibratorDetails.setSampleBlankMainLightIntensity(cursor.getDouble(14));
        calibratorDetails.setSampleBlankSecondaryLightIntensity(cursor.getDouble(15));
        calibratorDetails.setCollectionTime(cursor.getString(16));
        return calibratorDetails;
    }

    //删除根据ID
    public static void deleteCalibratorById(SQLiteDatabase db, List<String> calibratorIdList) {
        // Uses the same quoting as deleteTestResultBySerialNumber. Only the calibrator rows are
        // marked; their calibrator_details rows stay as they are.
        String s = String.join("', '", calibratorIdList.stream().map(DatabaseUtils::escapeSql).collect(Collectors.toList()));
        String sql = String.format(deleteCalibratorById, s);
        Log.i(TAG, sql);
        db.execSQL(sql);
    }

    //删除所有的标定
    public static void deleteCalibratorAll(SQLiteDatabase db) {
        // Marks every calibration deleted in one statement.
        db.execSQL(deleteCalibratorAll);
    }

    //保存试验文件
    public static String saveTestFile(SQLiteDatabase db, Map<String, Object> map, String script) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        //1.保存项目
        ProjectDetails projectDetails = new ProjectDetails();
        // Expects the parsed project map to hold sn, name, tests and calcs. The sn and name values
        // fill both the project row and its calibration.
        projectDetails.setProjectNumber((String) map.get("sn"));
        projectDetails.setProjectName((String) map.get("name"));
        projectDetails.setScript(script);
        projectDetails.setDel(0);
        // The caller must end this transaction with endTransaction. That commits only if
        // setTransactionSuccessful was reached, so an early return or an exception rolls back
        // every write.
        db.beginTransaction();
        // Any existing project with this number is removed first, so importing it again replaces
        // it.
        saveProjectDetails(db, projectDetails);
        List<Map> tests = (List<Map>) map.get("tests");
        List<DetectionRange> detectionRangeList = new ArrayList<>();
        Calibrator calibrator = new Calibrator();
        calibrator.setProjectNumber((String) map.get("sn"));
        calibrator.setProjectName((String) map.get("name"));
        calibrator.setCalibratorTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        // Mode 0 is the mode that queryCalibrator shows as manufacturer calibration.
        calibrator.setCalibratorMode(0);
        // The returned row id links each CalibratorDetails built below to this calibration.
        long calibratorId = saveDatabase(db, calibrator, "calibrator");
        List<CalibratorDetails> calibratorDetailsList = new ArrayList<>();
        //2.保存检测项
        for (Map test : tests) {
            // These values are cast with (int), so the map must hold Integer values here or a
            // ClassCastException follows.
            int algorithm = (int) test.get("algorithm");
            int gatherSpe = (int) test.get("gatherSpe");
            // 算法为2且gatherSpe小于等于0时返回项目参数错误
            if (algorithm == 2 && gatherSpe <= 0) {
                // Returning here skips setTransactionSuccessful, so the project and calibrator
                // rows already written roll back when the caller ends the transaction.
                return Language.projectParameterError;
            }
            List<ReferenceRange> referenceRangeList = new ArrayList<>();
            List range_l = (List) test.get("range_l");
            List range_h = (List) test.get("range_h");
            // Entry i of range_l and range_h is stored under pet species i, the codes
            // correspondingPetSpecies shows, so entry 0 goes under species 0. Range_h needs at
            // least as many entries as range_l. ResultShow later parses each stored bound as a
            // list by age group.
            for (int i = 0; i < range_l.size(); i++) {
                ReferenceRange referenceRange = new ReferenceRange();
                referenceRange.setProjectName((String) test.get("name"));
                referenceRange.setUnit((String) test.get("unit"));
                referenceRange.setRangeLow(range_l.get(i).toString());
                referenceRange.setRangeHigh(range_h.get(i).toString());
                referenceRange.setPetSpecies(i);
                referenceRangeList.add(referenceRange);
            }
            //保存参考值
            saveReferenceRange(db, referenceRangeList);
            DetectionRange detectionRange = new DetectionRange();
            detectionRange.setProjectName((String) test.get("name"));
            // Every test must carry both detection limits; a missing key throws
            // NullPointerException at toString.
            detectionRange.setRangeLow(Double.parseDouble(test.get("detectionRangeLow").toString()));
            detectionRange.setRangeHigh(Double.parseDouble(test.get("detectionRangeHigh").toString()));
            detectionRangeList.add(detectionRange);
            // Each test gets one detail row under the calibration id, carrying its calibration
            // value, blank value and concentration as text.
            CalibratorDetails calibratorDetails = new CalibratorDetails();
            calibratorDetails.setCalibratorId((int) calibratorId);
            calibratorDetails.setProjectName((String) test.get("name"));
            calibratorDetails.setCalibrationValue(test.get("calibrationValue").toString());
            calibratorDetails.setBlankValue(test.get("blankValue").toString());
            calibratorDetails.setCalibrationConcentration(test.get("calibrationConcentration").toString());
            calibratorDetailsList.add(calibratorDetails);
        }
        //3.保存计算项
        List<Map> calcs = (List<Map>) map.get("calcs");
        // Calculated items have no calibration. Their reference and detection ranges are stored
        // only when both keys are present, and the reference ranges get an empty unit.
        for (Map calc : calcs) {
            List<ReferenceRange> referenceRangeList = new ArrayList<>();
            List range_l = (List) calc.get("range_l");
            List range_h = (List) calc.get("range_h");
            if (range_h != null && range_l != null) {
                for (int i = 0; i < range_l.size(); i++) {
                    ReferenceRange referenceRange = new ReferenceRange();
                    referenceRange.setProjectName((String) calc.get("name"));
                    referenceRange.setUnit("");
                    referenceRange.setRangeLow(range_l.get(i).toString());
                    referenceRange.setRangeHigh(range_h.get(i).toString());
                    referenceRange.setPetSpecies(i);
                    referenceRangeList.add(referenceRange);
                }
                //保存参考值
                saveReferenceRange(db, referenceRangeList);
            }
            if (calc.get("detectionRangeLow") != null && calc.get("detectionRangeHigh") != null) {
                DetectionRange detectionRange = new DetectionRange();
                detectionRange.setProjectName((String) calc.get("name"));
                detectionRange.setRangeLow(Double.parseDouble(calc.get("detectionRangeLow").toString()));
                detectionRange.setRangeHigh(Double.parseDouble(calc.get("detectionRangeHigh").toString()));
                detectionRangeList.add(detectionRange);
            }
        }
        //保存检测范围
        saveDetectionRange(db, detectionRangeList);
        // The detection ranges of tests and calcs are written together after both loops, and the
        // calibration details are written after them.
        saveListDatabese(db, calibratorDetailsList, "calibrator_details");
        //记录当前项目
        SharedData.sharedPreferences.edit().putString("currentProject", projectDetails.getProjectNumber()).commit();
        // Success is marked only after the current project number has been committed to shared
        // preferences. A null return tells the caller the import succeeded.
        db.setTransactionSuccessful();
        return null;
    }

    //保存项目数据
    public static void saveProjectDetails(SQLiteDatabase db, ProjectDetails projectDetails) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // The lookup by number has no del filter, so a tombstoned project with the same number is
        // also deleted outright before the new row is inserted.
        String sql = String.format(queryProjectDetailsByNumber, escapeSql(projectDetails.getProjectNumber()));
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            deleteProjectByNumber(db, cursor.getString(0));
        }
        cursor.close();
        saveDatabase(db, projectDetails, "project_details");
    }

    //删除项目根据编号
    private static void deleteProjectByNumber(SQLiteDatabase db, String projectNumber) {
        // A hard delete, unlike tombstoneProjectDetailsByNumber, which only marks the row.
        String sql = String.format("DELETE FROM project_details" + " WHERE project_number = '%s'", escapeSql(projectNumber));
        db.execSQL(sql);

    }

    //保存参考值
    private static void saveReferenceRange(SQLiteDatabase db, List<ReferenceRange> referenceRangeList) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // When an entry already has a row for its project and species, every row of that project
        // is deleted, whatever the species. The whole new list is then inserted, so a reimport
        // replaces a project's ranges instead of adding to them.
        for (ReferenceRange referenceRange : referenceRangeList) {
            String sql = String.format(queryReferenceRangeByName, escapeSql(referenceRange.getProjectName()), referenceRange.getPetSpecies());
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                deleteReferenceRangeByName(db, referenceRange.getProjectName());
            }
            cursor.close();
        }
        saveListDatabese(db, referenceRangeList, "reference_range");
    }

    //保存检测范围
    private static void saveDetectionRange(SQLiteDatabase db, List<DetectionRange> detectionRangeList) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // Uses the same replace-by-name pattern for detection ranges. After the first delete for a
        // name, later checks for that name find nothing.
        for (DetectionRange detectionRange : detectionRangeList) {
            String sql = String.format(queryDetectionRangeByName, escapeSql(detectionRange.getProjectName()));
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                deleteDetectionRangeByName(db, detectionRange.getProjectName());
            }
            cursor.close();
        }
        saveListDatabese(db, detectionRangeList, "detection_range");
    }

    //删除检测范围根据项目名称
    private static void deleteDetectionRangeByName(SQLiteDatabase db, String projectName) {
        String sql = String.format("DELETE FROM detection_range WHERE project_name = '%s'", escapeSql(projectName));
        db.execSQL(sql);
    }

    //更新参考值
    public static void updateReferenceRange(SQLiteDatabase db, ReferenceRange referenceRange) {
        // The bounds are written as text, matching the JSON lists that saveTestFile stores; the
        // species int fills a quoted slot.
        String sql = String.format(updateReferenceRange, escapeSql(referenceRange.getRangeLow()), escapeSql(referenceRange.getRangeHigh()), escapeSql(referenceRange.getProjectName()), referenceRange.getPetSpecies());
        db.execSQL(sql);
    }

    //删除参考值根据项目名称
    private static void deleteReferenceRangeByName(SQLiteDatabase db, String projectName) {
        String sql = String.format("DELETE FROM reference_range WHERE project_name = '%s'", escapeSql(projectName));
        db.execSQL(sql);
    }

    //查询宠物年龄组
    public static List<PetAgeGroup> queryPetAgeGroup(SQLiteDatabase db, int originalValue, int language) {
        // Returns the groups in the order the query yields them. Callers index this list by the
        // stored age group code, so they depend on the insertion order used in addPetAgeGroup.
        String sql = String.format(queryPetAgeGroup, originalValue, language);
        Cursor cursor = db.rawQuery(sql, null);
        List<PetAgeGroup> petAgeGroupList = new ArrayList<>();
        while (cursor.moveToNext()) {
            PetAgeGroup petAgeGroup = new PetAgeGroup();
            petAgeGroup.setAgeGroup(cursor.getString(0));
            petAgeGroup.setPetSpecies(cursor.getInt(1));
            petAgeGroup.setLanguage(cursor.getInt(2));
            petAgeGroupList.add(petAgeGroup);
        }
        cursor.close();
        return petAgeGroupList;
    }

    //查询对应项目名称
    public static String queryCorrespondenceProjectName(SQLiteDatabase db, String projectName, int language) {
        // Returns the display name for the project in the given language. If several rows match it
        // returns the last one, and if none match it returns null.
        String sql = String.format(queryCorrespondenceProjectName, escapeSql(projectName), language);
        Cursor cursor = db.rawQuery(sql, null);
        String correspondenceProjectName = null;
        while (cursor.moveToNext()) {
            correspondenceProjectName = cursor.getString(0);
        }
        cursor.close();
        return correspondenceProjectName;
    }

    //查询原项目名称
    private static String queryOriginalProjectName(SQLiteDatabase db, String correspondenceProjectName) {
        // Reverses queryCorrespondenceProjectName without a language filter, so a display name in
        // any language maps back. An unknown name gives null.
        String sql = String.format(queryOriginalProjectName, escapeSql(correspondenceProjectName));
        Cursor cursor = db.rawQuery(sql, null);
        String projectName = null;
        while (cursor.moveToNext()) {
            projectName = cursor.getString(0);
        }
        cursor.close();
        return projectName;
    }

    //根据试剂盘批号查询试验是否存在
    public static boolean queryTestResultReagentDiskBatchNumber(SQLiteDatabase db, String reagentDiskBatchNumber) {
        // Returns true when any result row, including one marked del = 1, carries the batch
        // number.
        String sql = String.format(queryTestResultReagentDiskBatchNumber, escapeSql(reagentDiskBatchNumber));
        Cursor cursor = db.rawQuery(sql, null);
        boolean isExist = false;
        while (cursor.moveToNext()) {
            isExist = true;
        }
        cursor.close();
        return isExist;
    }

    //添加宠物年龄组
    public static void addPetAgeGroup(SQLiteDatabase db) {
        // Each insert runs only when no row with that species and name exists yet, so calling this
        // on every start adds nothing twice; these language 0 checks ignore the language column.
        // Species 0 gets one empty group, and each real species starts with a placeholder so its
        // real groups begin at code 1.
        db.execSQL("insert into pet_age_group(age_group, pet_species, language) select '', 0, 0 where not exists (select * from pet_age_group where pet_species = 0 and age_group = '')");
        db.execSQL("insert into pet_age_group(age_group, pet_species, language) select '请选择', 1, 0 where not exists (select * from pet_age_group where pet_species = 1 and age_group = '请选择')");
        db.execSQL("insert into pet_age_group(age_group, pet_species, language) select '幼犬', 1, 0 where not exists (select * from pet_age_group where pet_species = 1 and age_group = '幼犬')");
        db.execSQL("insert into pet_age_group(age_group, pet_species, language) select '成年', 1, 0 where not exists (select * from pet_age_group where pet_species = 1 and age_group = '成年')");
        db.execSQL("insert into pet_age_group(age_group, pet_species, language) select '老年', 1, 0 where not exists (select * from pet_age_group where pet_species = 1 and age_group = '老年')");
        db.execSQL("insert into pet_age_group(age_group, pet_species, language) select '请选择', 2, 0 where not exists (select * from pet_age_group where pet_species = 2 and age_group = '请选择')");
        db.execSQL("insert into pet_age_group(age_group, pet_species, language) select '幼猫', 2, 0 where not exists (select * from pet_age_group where pet_species = 2 and age_group = '幼猫')");
        db.execSQL("insert into pet_age_group(age_group, pet_species, language) select '成年', 2, 0 where not exists (select * from pet_age_group where pet_species = 2 and age_group = '成年')");
        db.execSQL("insert into pet_age_group(age_group, pet_species, language) select '老年', 2, 0 where not exists (select * from pet_age_group where pet_species = 2 and age_group = '老年')");
        db.execSQL("insert into pet_age_group(age_group, pet_species, language) select '请选择', 3, 0 where not exists (select * from pet_age_group where pet_species = 3 and age_group = '请选择')");
        db.execSQL("insert into pet_age_group(age_group, pet_species, language) select '幼马', 3, 0 where not exists (select * from pet_age_group where pet_species = 3 and age_group = '幼马')");
        db.execSQL("insert into pet_age_group(age_group, pet_species, language) select '成年', 3, 0 where not exists (select * from pet_age_group where pet_species = 3 and age_group = '成年')");
        db.execSQL("insert into pet_age_group(age_group, pet_species, language) select '老年', 3, 0 where not exists (select * from pet_age_group where pet_species = 3 and age_group = '老年')");
        db.execSQL("insert into pet_age_group(age_group, pet_species, language) select '种母马', 3, 0 where not exists (select * from pet_age_group where pet_species = 3 and age_group = '种母马')");
        // The same groups in the same order, in English, for every other language the program
        // offers (Language.getLocale), since the lists are read with the current language.
        String[] english = {"", "Please select", "Puppy", "Adult", "Senior", "Please select", "Kitten", "Adult", "Senior", "Please select", "Foal", "Adult", "Senior", "Broodmare"};
        // Runs parallel to english: entry i is the species of group i, 14 entries in all.
        int[] species = {0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3};
        for (int language : new int[]{1, 2, 4, 5, 6, 8, 9, 10}) {
            for (int i = 0; i < english.length; i++) {
                // The arguments are bound, and the existence check includes the language, so each
                // listed language gets its own copy of the 14 rows.
                db.execSQL("insert into pet_age_group(age_group, pet_species, language) select ?, ?, ? where not exists (select * from pet_age_group where pet_species = ? and age_group = ? and language = ?)", new Object[]{english[i], species[i], language, species[i], english[i], language});
            }
        }
    }

    //添加项目对应
    public static void addProjectCorrespondence(SQLiteDatabase db) {
        // Adds language 0 display names for each project code. Each insert is skipped once a row
        // for that code and language exists, so repeated calls add nothing, and an existing row
        // keeps its name even if the text here changes.
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'ALT', '丙氨酸氨基转移酶', 0 where not exists (select id from project_correspondence where project_name = 'ALT' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'AST', '天门冬氨酸氨基转移酶', 0 where not exists (select id from project_correspondence where project_name = 'AST' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'ALB', '白蛋白', 0 where not exists (select id from project_correspondence where project_name = 'ALB' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'ALP', '碱性磷酸酶', 0 where not exists (select id from project_correspondence where project_name = 'ALP' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'TBA', '总胆汁酸', 0 where not exists (select id from project_correspondence where project_name = 'TBA' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'Tbil-Z', '总胆红素', 0 where not exists (select id from project_correspondence where project_name = 'Tbil-Z' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'GGT', '谷氨酰基转移酶', 0 where not exists (select id from project_correspondence where project_name = 'GGT' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'TC', '总胆固醇', 0 where not exists (select id from project_correspondence where project_name = 'TC' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'TP', '总蛋白', 0 where not exists (select id from project_correspondence where project_name = 'TP' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'GLOB', '球蛋白*', 0 where not exists (select id from project_correspondence where project_name = 'GLOB' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'A/G', '白球比*', 0 where not exists (select id from project_correspondence where project_name = 'A/G' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'GLU', '葡萄糖', 0 where not exists (select id from project_correspondence where project_name = 'GLU' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'BUN', '尿素(尿素氮)', 0 where not exists (select id from project_correspondence where project_name = 'BUN' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'Crea', '肌酐', 0 where not exists (select id from project_correspondence where project_name = 'Crea' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'B/C', '尿酐比*', 0 where not exists (select id from project_correspondence where project_name = 'B/C' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'UA', '尿酸', 0 where not exists (select id from project_correspondence where project_name = 'UA' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'AMY', '淀粉酶', 0 where not exists (select id from project_correspondence where project_name = 'AMY' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'CHE', '胆碱酯酶', 0 where not exists (select id from project_correspondence where project_name = 'CHE' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'CK', '肌酸激酶', 0 where not exists (select id from project_correspondence where project_name = 'CK' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'TG', '甘油三酯', 0 where not exists (select id from project_correspondence where project_name = 'TG' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'LDH', '乳酸脱氢酶', 0 where not exists (select id from project_correspondence where project_name = 'LDH' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'K', '钾离子', 0 where not exists (select id from project_correspondence where project_name = 'K' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'Na', '钠离子', 0 where not exists (select id from project_correspondence where project_name = 'Na' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'Cl', '氯离子', 0 where not exists (select id from project_correspondence where project_name = 'Cl' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'CO2', '总二氧化碳', 0 where not exists (select id from project_correspondence where project_name = 'CO2' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'Ca', '钙', 0 where not exists (select id from project_correspondence where project_name = 'Ca' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'P', '无机磷', 0 where not exists (select id from project_correspondence where project_name = 'P' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'Mg', '镁离子', 0 where not exists (select id from project_correspondence where project_name = 'Mg' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'LPS', '脂肪酶', 0 where not exists (select id from project_correspondence where project_name = 'LPS' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'AST/ALT', '谷草谷丙比', 0 where not exists (select id from project_correspondence where project_name = 'AST/ALT' and language = 0)");
        db.execSQL("insert into project_correspondence(project_name, corresponding_project_name, language) select 'Ca*P', '钙磷乘积', 0 where not exists (select id from project_correspondence where project_name = 'Ca*P' and language = 0)");
    }
}
