/*
 * Decides whether a device date has passed. When a server can be reached, its HTTP Date header
 * supplies the current date; otherwise the system clock does. isItExpir runs the check on a new
 * thread: comparisonDate picks the current date, the device date is compared with it, and the
 * outcome goes to the listener given to the constructor. All dates travel as "yyyy/MM/dd" strings.
 */
package com.prinono.biochemical.utils.time;

import android.content.Context;
import android.util.Log;

import com.prinono.biochemical.R;
import com.prinono.biochemical.utils.Language;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * TimeManage
 */
public class TimeManage {

    private static final String TAG = "TimeManage";
    // 服务器地址
    private static final String HTTP_SERVER = "https://www.baidu.com";
    // 超时时间
    private static final int TIMEOUT = 500;

    // 接口回调
    private TimeActionListener timeActionListener;

    public TimeManage(TimeActionListener timeActionListener) {
        this.timeActionListener = timeActionListener;
    }

    /**
     * 比较两个日期的先后顺序
     *
     * @param localDateStr 需要比较的日期
     * @return 返回一个String类型的日期
     */
    public static String comparisonDate(String localDateStr) {
        // 创建日期格式化器
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

        try {
            // 解析传入的日期字符串
            LocalDate localDate = LocalDate.parse(localDateStr, formatter);
            // 获取指定网站的时间
            String networkTime = getNetworkTime();

            // A network date is returned as it is, with no comparison against localDateStr.
            if (networkTime != null) {
                return networkTime;
            }

            // 获取系统当前日期
            String currentDate = getCurrentSystemDate();

            // 比较两个日期
            if (localDate.isAfter(LocalDate.parse(currentDate, formatter))) {
                return null;
            } else {
                return currentDate;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null; // 返回 null 表示出现异常
        }
    }

    /**
     * 获取系统当前日期
     *
     * @return 当前日期的字符串，格式为 "yyyy/MM/dd"
     */
    private static String getCurrentSystemDate() {
        // 获取当前系统日期并格式化为 yyyy/MM/dd
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        return dateFormat.format(new Date());
    }

    /**
     * 获取网络时间，按本机时区格式化
     *
     * @return
     */
    public static String getNetworkTime() {
        try {
            // 设置 HTTP 请求
            URL url = new URL(HTTP_SERVER);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");  // 不获取内容，仅获取头信息
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setInstanceFollowRedirects(false);

            // 获取服务器响应头中的时间
            String serverTime = connection.getHeaderField("Date");
            connection.disconnect();

            if (serverTime != null) {
                // The header carries an HTTP date in GMT. Locale.US keeps the English day and
                // month names parsable on devices with a different default locale.
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                // 将 GMT 时间转换为 Date 类型
                Date date = format.parse(serverTime);

                if (date != null) {
                    // 使用 SimpleDateFormat 进行时区转换
                    SimpleDateFormat formatBeijing = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                    // Formatting in the device time zone can move the day: a GMT time late in the
                    // evening becomes the next day in zones ahead of GMT.
                    formatBeijing.setTimeZone(TimeZone.getDefault());

                    // 格式化时间并返回
                    String beijingTimeFormatted = formatBeijing.format(date);
                    return beijingTimeFormatted; // 返回格式化时间
                }
            }
        } catch (IOException | ParseException e) {
            e.printStackTrace();
            Log.d(TAG, "获取时间失败: " + e.getMessage());
        }

        // Reached on an IO or parse failure or when the Date header is missing; comparisonDate
        // then falls back to the system clock.
        return null; // 失败时返回 null
    }

    /**
     * 时间日期比较判断是否过期
     *
     * @param deviceDate 设备的截止日期
     * @param localDate  本地记录的日期
     * @param context
     */
    public void isItExpir(String deviceDate, String localDate, Context context) {
        // The network call runs off the caller's thread, so the listener is called on this
        // background thread and must move any UI work back itself.
        new Thread(() -> {
            String date = comparisonDate(localDate);

            // null covers a malformed localDate, a failure inside comparisonDate, and a recorded
            // date later than the system date. All of them report status true with the wrong-time
            // message.
            if (date == null) {
                timeActionListener.onTimeTriggered(true, Language.timeIsWrong);
                return;
            }

            // 创建日期格式化器
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

            try {
                // 解析传入的日期字符串
                LocalDate targetDate = LocalDate.parse(deviceDate, formatter);
                LocalDate currentDate = LocalDate.parse(date, formatter);

                // 比较两个日期
                if (targetDate.isBefore(currentDate)) {
                    timeActionListener.onTimeTriggered(true, Language.deviceExpir);
                } else {
                    // Example: a device date 7 days after the current date gives days 7, so status
                    // false with the expiring-soon message. A gap of 30 days gives false and null.
                    // An equal date gives 0 and still warns.
                    long days = targetDate.toEpochDay() - currentDate.toEpochDay();
                    if (days <= 10) {
                        timeActionListener.onTimeTriggered(false, context.getString(R.string.expiringSoon, days));
                    } else {
                        timeActionListener.onTimeTriggered(false, null);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

    }

}
