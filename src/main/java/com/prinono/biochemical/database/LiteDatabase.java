/*
 * Single shared SQLite helper for the BIOCHEMICAL.db database. getInstance builds it once from the
 * application context. On first open the framework calls onCreate for a new file, which makes
 * every table in its latest layout, or onUpgrade for an older file, which adds what version 2
 * brought. The tables hold test projects, result headers and per-cup details, reference and
 * detection ranges, calibrations with their details, pet age groups, and per-language project name
 * mappings. Callers get connections through getWritableDB or getReadableDB and may close or delete
 * the database.
 */
package com.prinono.biochemical.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LiteDatabase extends SQLiteOpenHelper {

    /**
     * Lives for the whole process; getInstance is synchronized so two threads cannot build two
     * helpers.
     */
    private static LiteDatabase instance;
    private static final String DATABASE_NAME = "BIOCHEMICAL.db";
    /**
     * Raising this makes the framework call onUpgrade with the old and new versions on existing
     * files. A new install goes straight to onCreate, which must already hold the latest layout.
     */
    private static final int DATABASE_VERSION = 2;

    private LiteDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized LiteDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, not the caller's, so a passed activity is not
            // held by this static field.
            instance = new LiteDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Called once by the framework, when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建所有表
        createAllTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 1 database gets the version 2 step; a database already at version 2 skips it.
        if (oldVersion < 2) {
            upgradeToVersion2(db);
        }
    }

    /**
     * Both statements match what onCreate makes, so an upgraded database ends up with the same
     * project_correspondence table and result column as a new one.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {
        // 第二次更新时要执行的语句
        db.execSQL("create table if not exists project_correspondence(" +
                "id integer primary key autoincrement, " +
                "project_name text, " +  //项目缩写
                "corresponding_project_name text, " +  //例：中文 -> 德语
                "language integer" +
                ");");
        //向结果表中添加一个字段,由于旧的检测结果需要保留，所以        要使用ALTER语句
        try {
            // SQLite's ALTER TABLE ADD COLUMN keeps the existing result rows and gives them null
            // in the new column. An exception, such as the column already existing, is printed and
            // ignored so the upgrade still completes.
            db.execSQL("ALTER TABLE result " +
                    "ADD COLUMN reagent_disk_batch_number text;");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     *创建所有表
     */
    private void createAllTables(SQLiteDatabase db) {
        // 创建所有表
        // 项目信息表
        db.execSQL("create table if not exists project_details(" +
                "id integer primary key autoincrement, " +
                "project_number text, " +  //项目名缩写
                "project_name text," +  //项目名
                "script text, " +  //脚本
                "del integer" +
                ");");
        // 生化结果主表
        db.execSQL("create table if not exists result(" +
                "id integer primary key autoincrement, " +
                "serial_number text, " +  //流水号
                "reagent_disk_batch_number text, " +
                "sample_id text, " +  //样本ID
                "project_number text, " +  //项目名缩写
                "project_name text, " +  //项目名（主要用于搜索，判断该主记录是否包含所选项目名）
                "sample_type integer, " +  //样本类型（0：血清，1：全血...）
                "owners_name text, " +  //主人姓名
                "pet_name text, " +  //宠物名
                "pet_age text, " + //宠物年龄
                "age_group integer, " + //宠物年龄组
                "pet_sex integer, " +  //宠物性别
                "pet_species integer, " +  //宠物种类
                "test_start_time text, " +  //测试开始时间
                "test_end_time text, " +  //测试结束时间
                "del integer" +  //是否删除
                ");");
        // 生化结果中间表
        db.execSQL("create table if not exists result_details(" +
                "id integer primary key autoincrement, " +
                "serial_number text, " +  //结果主表的id
                "cup integer, " +  //杯位号
                "project_name text, " +  //项目名
                "result text, " +  //结果值/率值
                "unit text, " +  //单位
                "main_light_intensity text, " + //主光强
                "secondary_light_intensity text, " + //副光强
                "main_wavelength_absorbance text, " + //主波长吸光度
                "sub_wavelength_absorbance text, " + //副波长吸光度
                "collection_time text, " + //收集时间
                "blank_main_light_intensity text, " +  //空白主光强
                "blank_secondary_light_intensity text, " +  //空白副光强
                "test_end_time text" + //测试结束时间
                ");");
        // 参考范围表
        db.execSQL("create table if not exists reference_range(" +
                "id integer primary key autoincrement, " +
                "project_name text, " +  //项目名
                "unit text, " +  //单位
                "range_high text, " +  //高参考值
                "range_low text, " +  //低参考值
                "pet_species integer, " +  //宠物种类
                "version text" +
                ");");
        // 检测范围表
        db.execSQL("create table if not exists detection_range(" +
                "id integer primary key autoincrement, " +
                "project_name text, " +  //项目名
                "range_low text, " +  //低检测值
                "range_high text" +  //高检测值
                ");");
        // 校准主表
        db.execSQL("create table if not exists calibrator(" +
                "id integer primary key autoincrement, " +
                "project_name text, " +
                "project_number text, " +
                "calibrator_time text, " +
                "calibrator_mode integer, " + //校准模式（抽离出校准品空白值计算）
                "del integer" +
                ");");
        // 校准详情
        db.execSQL("create table if not exists calibrator_details(" +
                "id integer primary key autoincrement, " +
                "calibrator_id integer, " +
                "project_name text, " +
                "calibration_value text, " +  //校准值/标准值
                "blank_value text, " +  //校准空白值
                "calibration_concentration text, " +  //校准品浓度
                "calibration_main_light_intensity text, " +  //校准品主光强
                "calibration_secondary_light_intensity text, " + //校准品副光强
                "calibration_main_wavelength_absorbance text, " + //校准品主波长吸光度
                "calibration_sub_wavelength_absorbance text, " + //校准品副波长吸光度
                "blank_main_light_intensity text, " +  //（校准品）空白主光强
                "blank_secondary_light_intensity text, " +  //（校准品）空白副光强
                "blank_main_wavelength_absorbance text, " +  //（校准品）空白主波长吸光度
                "blank_sub_wavelength_absorbance text, " +  //（校准品）空白副波长吸光度
                "sample_blank_main_light_intensity text, " +  //样品空白主光强
                "sample_blank_secondary_light_intensity text, " +  //样品空白副光强
                "collection_time text" +  //收集时间(即第几次收集到的数据：1/2/3...)
                ");");
        // 宠物年龄组
        db.execSQL("create table if not exists pet_age_group(" +
                "id integer primary key autoincrement, " +
                "age_group text, " +  //年龄组（例：一岁）
                "pet_species integer, " +  //宠物种类
                "language integer" +
                ");");
        /**
         * 存放为了便于所有语种做出的项目对应表
         * <p>
         * 例：project_name：S， corresponding_project_name：AST(*对应时，需要将corresponding_project_name的前三个字符传入)
         *    language：0  （* 因为获取对应的功能只在开机或第一次检测时启用，json文件暂存所有的，故language在开机检测时为当前语言）
         * */
        db.execSQL("create table if not exists project_correspondence(" +
                "id integer primary key autoincrement, " +
                "project_name text, " +  //项目缩写
                "corresponding_project_name text, " +  //例：中文 -> 德语
                "language integer" +
                ");");
    }

    /**
     * 获取可写的数据库
     */
    public SQLiteDatabase getWritableDB() {
        // Opens the database on first use, running onCreate or onUpgrade as needed, and throws if
        // it cannot be opened for writing.
        return this.getWritableDatabase();
    }

    /**
     * 获取可读的数据库
     */
    public SQLiteDatabase getReadableDB() {
        // Normally returns the same writable database; it falls back to read-only only when the
        // file cannot be opened for writing.
        return this.getReadableDatabase();
    }

    /**
     * 删除数据库
     */
    public boolean deleteDB(Context context) {
        // Removes the database file through the context and returns false when nothing was
        // deleted.
        return context.deleteDatabase(DATABASE_NAME);
    }

    /**
     * 关闭数据库
     */
    public void closeDB() {
        // Closes the shared helper's open database; the instance stays, and a later getWritableDB
        // or getReadableDB reopens it.
        if (instance != null)
            instance.close();
    }
}
