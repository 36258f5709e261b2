package android_serialport_api;

import android.os.Handler;
import android.util.Log;

import com.prinono.biochemical.utils.StringUtil;

import java.io.IOException;

/**
 * 初始化串口
 */
public class InitSerialPort extends SerialPortClass {
	private static final String TAG = "InitSerialPort";


	/**
	 * @param handlers 串口转发数据的handler
	 * @param path 串口号
	 * @param baudRate 波特率
	 * @param id 串口序号
	 */
	public InitSerialPort(Handler[] handlers, String path, int baudRate, int id) {
		// Opening happens in the constructor, so the read thread is already running before this
		// returns and the handlers must be ready.
		super(handlers);
		openSerialPort(path, baudRate, id);
	}

	/**
	 * 发送串口数据
	 */
	public void sendSerialPort(byte[] data, int id) {
		try {
			// 发送数据
			Log.i(TAG, "发送" + id + "号串口数据: " + StringUtil.byteToHexString(data, data.length));
			// id must be 0 to 3, because the streams are static and shared by every instance. A
			// port that failed to open sends nothing.
			if (outputStream[id] == null) {
				Log.e("发送串口数据", "port " + id + " is not open");
				return;
			}
			outputStream[id].write(data);
			outputStream[id].flush();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("发送串口数据", e.getMessage());
		}
	}
}
