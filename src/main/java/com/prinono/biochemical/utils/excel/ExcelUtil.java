/*
 * Writes test results, calibration records and temperature readings as GBK-encoded comma-separated
 * text files, and reads calibration records back from such a file. Each export first writes a
 * header row from a fixed title array. It then writes one row per record, filling the cells by
 * their position in that array and swapping any comma inside a value for a full-width comma. Last,
 * it flushes the file and tries to sync it to disk. The result and calibration exports report
 * through the ExcelCall given to the constructor, while the static import needs no instance and
 * returns null on any error.
 */
package com.prinono.biochemical.utils.excel;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.prinono.biochemical.entity.CalibratorDetails;
import com.prinono.biochemical.entity.ResultDetails;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.databaseUtils.DatabaseUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.SyncFailedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExcelUtil {
    private static final String TAG = "ExcelUtil";
    /**
     * Header for exportExcel. Each position here is the testData index filled below, so adding or
     * moving a title means moving the matching assignment, and its length fixes the field count of
     * every row.
     */
    private static final String[] TITLE = {
            Language.serialNumber,
            Language.sampleNumber,
            Language.sampleType,
            Language.batchNumber,
            Language.reagentDisk,
            Language.ownersName,
            Language.petName,
            Language.petAge,
            Language.petSex,
            Language.petSpecies,
            Language.projectName,
            Language.result,
            Language.unit,
            Language.mainLight,
            Language.secondaryLight,
            Language.mainLightIntensity,
            Language.secondaryLightIntensity,
            Language.referenceMainLightIntensity,
            Language.referenceSecondaryLightIntensity,
            Language.gatherTime};
    /**
     * Header for exportCalibrationExcel, indexed the same way; importCalibrationData reads back
     * only its first four columns.
     */
    private static final String[] CALIBRATION_TITLE = {
            Language.projectName,
            Language.calibrateAbsorbance,
            Language.blankAbsorbance,
            Language.calibrationConcentration,
            Language.calibrationMainLightIntensity,
            Language.calibrationSecondaryLightIntensity,
            Language.calibrationMainWavelengthAbsorbance,
            Language.calibrationSubWavelengthAbsorbance,
            Language.blankMainLightIntensity,
            Language.blankSecondaryLightIntensity,
            Language.blankMainWavelengthAbsorbance,
            Language.blankSubWavelengthAbsorbance,
            Language.referenceMainLightIntensity,
            Language.referenceSecondaryLightIntensity,
            Language.gatherTime
    };
    private static final String[] TEMPERATURE_TITLE = {
            "仪器温度",
            "转盘温度"
    };

    /**
     * Receives the outcome of exportExcel and exportCalibrationExcel, called on whichever thread
     * runs the export.
     */
    private ExcelCall call;
    public ExcelUtil(ExcelCall call) {
        this.call = call;
    }

    /**
     * Writes one row per ResultDetails found for each map in lists. The map supplies the sample
     * and owner columns, which repeat on every row of that serial number, and the detail supplies
     * the measurement columns. For example, two maps with three and two details give a header plus
     * five rows. Each map needs non-null values for all ten keys read below, or the
     * NullPointerException ends the export through call.fail.
     */
    public void exportExcel(File file, List<Map<String, Object>> lists, SQLiteDatabase db) {
        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStreamWriter osw = new OutputStreamWriter(fos, "GBK")) {
            StringBuilder csvData = new StringBuilder();

            // 写入标题行
            for (String title : TITLE) {
                csvData.append(title).append(",");
            }
            // Drops the comma left after the last title; TITLE is never empty, so there is always
            // one to drop.
            csvData.deleteCharAt(csvData.length() - 1).append("\n");
            osw.write(csvData.toString());

            // 写入数据行
            for (int i = 0; i < lists.size(); i++) {
                // One database query per map, keyed by its serialNumber; a map with no details
                // produces no row.
                List<ResultDetails> list = DatabaseUtils.queryTestResultDetailsBySerialNumber(db, lists.get(i).get("serialNumber").toString());
                for (ResultDetails details : list) {
                    String[] testData = new String[TITLE.length];
                    testData[0] = lists.get(i).get("serialNumber").toString();     // 结果编号
                    // A tab is appended inside the cell, so the written value is the sample id
                    // followed by a tab character; the batch number and the two reference
                    // intensities get the same treatment.
                    testData[1] = lists.get(i).get("sampleId").toString()+"\t";            // 检测编号
                    testData[2] = lists.get(i).get("sampleType").toString();
                    testData[3] = lists.get(i).get("projectNumber").toString()+"\t";  // 试剂批次
                    testData[4] = lists.get(i).get("projectName").toString();
                    testData[5] = lists.get(i).get("ownersName").toString();
                    testData[6] = lists.get(i).get("petName").toString();
                    testData[7] = lists.get(i).get("petAge").toString();
                    testData[8] = lists.get(i).get("petSex").toString();
                    testData[9] = lists.get(i).get("petSpecies").toString();
                    testData[10] = details.getProjectName();
                    testData[11] = details.getResult();
                    testData[12] = details.getUnit();
                    testData[13] = details.getMainWavelengthAbsorbance();
                    testData[14] = details.getSubWavelengthAbsorbance();
                    testData[15] = details.getMainLightIntensity();
                    testData[16] = details.getSecondaryLightIntensity();
                    testData[17] = details.getBlankMainLightIntensity()+"\t";
                    testData[18] = details.getBlankSecondaryLightIntensity()+"\t";
                    testData[19] = details.getCollectionTime();

                    // 构建CSV行
                    StringBuilder rowData = new StringBuilder();
                    for (int j = 0; j < testData.length; j++) {
                        // Replacing commas keeps each row at exactly TITLE.length fields, so a
                        // result "1,5" is written as "1，5". A null cell throws here and fails the
                        // whole export, leaving the rows written so far in the file.
                        rowData.append(testData[j].replace(",", "，")).append(",");
                    }
                    rowData.deleteCharAt(rowData.length() - 1).append("\n");
                    osw.write(rowData.toString());
                }
            }

            // 强制数据刷新到磁盘
            osw.flush();
            // The writer is flushed first so that its encoded buffer reaches fos before sync
            // forces the data out.
            fos.flush();

            // 如果需要确保数据已同步到磁盘
            try {
                fos.getFD().sync();
            } catch (SyncFailedException e) {
                Log.e(TAG, "无法强制同步到磁盘, 数据可能在缓存中");
                // After a failed sync the code waits three seconds and still reports success; an
                // interrupt during the wait is caught below and reported through fail.
                Thread.sleep(3 * 1000);
            }
            call.exportSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            // getMessage can return null, so the callback has to accept a null message.
            call.fail(e.getMessage());
        }
    }

    /**
     * Writes one row per CalibratorDetails, using the same header, escaping, flush and sync steps
     * as exportExcel; an empty list yields a file holding only the header row.
     */
    public void exportCalibrationExcel(File file, List<CalibratorDetails> lists) {
        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStreamWriter osw = new OutputStreamWriter(fos, "GBK")) {
            StringBuilder csvData = new StringBuilder();

            // 写入标题行
            for (String title : CALIBRATION_TITLE) {
                csvData.append(title).append(",");
            }
            csvData.deleteCharAt(csvData.length() - 1).append("\n");
            osw.write(csvData.toString());

            // 写入数据行
            for (CalibratorDetails details : lists) {
                String[] testData = new String[CALIBRATION_TITLE.length];
                testData[0] = details.getProjectName();
                // String.valueOf never yields null, but the String getters below can, and a null
                // there makes the replace call fail the export.
                testData[1] = String.valueOf(details.getCalibrationValue());
                testData[2] = String.valueOf(details.getBlankValue());
                testData[3] = String.valueOf(details.getCalibrationConcentration());
                testData[4] = details.getCalibrationMainLightIntensity();
                testData[5] = details.getCalibrationSecondaryLightIntensity();
                testData[6] = details.getCalibrationMainWavelengthAbsorbance();
                testData[7] = details.getCalibrationSubWavelengthAbsorbance();
                testData[8] = details.getBlankMainLightIntensity();
                testData[9] = details.getBlankSecondaryLightIntensity();
                testData[10] = details.getBlankMainWavelengthAbsorbance();
                testData[11] = details.getBlankSubWavelengthAbsorbance();
                // Concatenation turns the value into text, so a null would become the characters
                // null instead of throwing.
                testData[12] = details.getSampleBlankMainLightIntensity()+"";
                testData[13] = details.getSampleBlankSecondaryLightIntensity()+"";
                testData[14] = details.getCollectionTime();

                // 构建CSV行
                StringBuilder rowData = new StringBuilder();
                for (int j = 0; j < testData.length; j++) {
                    rowData.append(testData[j].replace(",", "，")).append(",");
                }
                rowData.deleteCharAt(rowData.length() - 1).append("\n");
                osw.write(rowData.toString());
            }

            // 强制数据刷新到磁盘
            osw.flush();
            fos.flush();

            // 如果需要确保数据已同步到磁盘
            try {
                fos.getFD().sync();
            } catch (SyncFailedException e) {
                Log.e(TAG, "无法强制同步到磁盘, 数据可能在缓存中");
                Thread.sleep(3 * 1000);
            }
            call.exportSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            call.fail(e.getMessage());
        }
    }

    /**
     * Writes one row per index of SharedData.ambientTemperatureList, paired with the same index of
     * SharedData.rotaryTemperatureList. It does not notify the ExcelCall, and any exception is
     * only printed.
     */
    public void exportTemperature(File file) {
        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStreamWriter osw = new OutputStreamWriter(fos, "GBK")) {
            StringBuilder csvData = new StringBuilder();

            // 写入标题行
            for (String title : TEMPERATURE_TITLE) {
                csvData.append(title).append(",");
            }
            csvData.deleteCharAt(csvData.length() - 1).append("\n");
            osw.write(csvData.toString());

            // 写入数据行
            for (int j = 0; j < SharedData.ambientTemperatureList.size(); j++) {
                String[] testData = new String[TEMPERATURE_TITLE.length];
                testData[0] = SharedData.ambientTemperatureList.get(j);
                // If the rotary list is shorter than the ambient one, this throws; the exception
                // is caught below and printed, and a partial file is left behind.
                testData[1] = SharedData.rotaryTemperatureList.get(j);

                // 构建CSV行
                StringBuilder rowData = new StringBuilder();
                for (int j1 = 0; j1 < testData.length; j1++) {
                    rowData.append(testData[j1].replace(",", "，")).append(",");
                }
                rowData.deleteCharAt(rowData.length() - 1).append("\n");
                osw.write(rowData.toString());
            }

            // 强制数据刷新到磁盘
            osw.flush();
            fos.flush();

            // 如果需要确保数据已同步到磁盘
            try {
                fos.getFD().sync();
            } catch (SyncFailedException e) {
                Log.e(TAG, "无法强制同步到磁盘, 数据可能在缓存中");
                Thread.sleep(3 * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads calibration records from a file laid out as exportCalibrationExcel writes it. Only the
     * project name, calibration value, blank value and concentration are taken from each row. It
     * returns an empty list when the file has no data rows, and null when the file cannot be read
     * or any row fails to parse.
     */
    public static List<CalibratorDetails> importCalibrationData(File file) {
        List<CalibratorDetails> details = new ArrayList<>();
        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fis, "GBK");
             BufferedReader br = new BufferedReader(isr)) {
            String line;
            boolean isFirstLine = true;

            while ((line = br.readLine()) != null) {
                // The first line is always treated as the header, so a file without one loses its
                // first record.
                if (isFirstLine) {
                    isFirstLine = false; // 跳过标题行
                    continue;
                }

                // split drops trailing empty fields, so "ALT,0.5,0.1," yields three values;
                // reading values[3] then throws, and the whole import returns null.
                String[] values = parseCSVLine(line);

                try {
                    CalibratorDetails calibratorDetail = new CalibratorDetails();
                    calibratorDetail.setProjectName(values[0]);
                    // Export writes commas as full-width commas; they are turned back here.
                    calibratorDetail.setCalibrationValue(values[1].replace("，", ","));
                    calibratorDetail.setBlankValue(values[2].replace("，", ","));
                    calibratorDetail.setCalibrationConcentration(values[3].replace("，", ","));

                    // Records are added in file order, but a later failure discards all of them
                    // because the method returns null rather than the partial list.
                    details.add(calibratorDetail);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "解析CSV行失败: " + line, e);
                    // 任一行解析失败则整体导入失败
                    return null;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "导入CSV文件失败", e);
            // Open and read errors, including a missing file, also end here with null.
            return null;
        }
        return details;
    }

    /**
     * Every comma separates fields and quoting is not recognized, which matches exports that never
     * leave a comma inside a value.
     */
    private static String[] parseCSVLine(String line) {
        // 简单按逗号分隔，对于简单数据可行
        return line.split(",");
    }

    // 辅助方法：字符串转双精度浮点数
    private static double parseDouble(String str) throws NumberFormatException {
        return Double.parseDouble(str);
    }

}
