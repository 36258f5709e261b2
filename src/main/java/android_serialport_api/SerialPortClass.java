/*
 * Opens up to four serial ports by slot index, keeps their streams in static arrays shared by
 * every instance, and runs one reader thread per opened port. Each reader gathers bytes, turns
 * them into hex text and forwards it to the handler of the same index. Slot 3 forwards whatever it
 * reads. The other slots forward only text that, from its first "55", ends with "AA". The handlers
 * array needs an entry for each id used.
 */
package android_serialport_api;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.prinono.biochemical.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 串口类
 */
public abstract class SerialPortClass extends Activity {
	private static final String TAG = "SerialPortClass";
	/**
	 * Indexed by port id 0 to 3 and static, so an instance that opens an id replaces the streams
	 * any other instance was using for it.
	 */
	protected static InputStream[] inputStream = new InputStream[4];
	protected static OutputStream[] outputStream = new OutputStream[4];
	/**
	 * Message codes: sendToHandler uses index 1 for port 3 and index 0 for every other port.
	 */
	public static final int[] HANDLER_TEST = { 0x105, 0x106,0x107,0x108 };
	public static SerialPort[] serialPort = new SerialPort[4];

	/**
	 * Checked before each read, so clearing it stops every reader thread once its current read
	 * returns.
	 */
	public static boolean serialPortListening = true;// 串口监听开关
	public String[] port = new String[4];

	private String data = "";// 串口数据

	private Handler[] handlers;// 消息中转handler

	public SerialPortClass(Handler[] handlers) {
		this.handlers = handlers;// 将外部传入的handler赋给子类的变量
	}

	public Handler[] getHandler() {
		return this.handlers;
	}

	protected void openSerialPort(String path, int baudRate, int id) {
		try {
			port[id] = path;
			// A port opened again closes its earlier one, whose read thread then ends.
			if (serialPort[id] != null) {
				serialPort[id].close();
			}
			serialPort[id] = new SerialPort(new File(path), baudRate, 8, 1, 'N');// 打开串口
			inputStream[id] = serialPort[id].getInputStream();
			outputStream[id] = serialPort[id].getOutputStream();// 获得串口输入流和输出流
			startReadThread(id);
			System.out.println("进入openSerialPort方法");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}
	}

	private void startReadThread(int id) {
		new Thread(() -> {
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Keeps this port's stream so the loop can see when openSerialPort has replaced it,
			// and then end this thread.
			InputStream in = inputStream[id];
			// Runs until serialPortListening is cleared, the port is opened again or its stream fails. baos keeps
			// bytes across reads, so a frame split over several reads is joined before it is checked.
			while (serialPortListening && inputStream[id] == in) {
				try {
					int size = in.read(buffer);
					if (size > 0) {
							baos.write(buffer, 0, size);
							// 将已累积的数据转为十六进制字符串
							String fullMessage = StringUtil.byteArrToHex(baos.toByteArray());
							// Port 3 is forwarded as-is on every read, and its buffer is emptied
							// each time.
							if(id==3){
								sendToHandler(id, fullMessage);
								baos.reset();
								continue;
							}
							// 验证是否为有效消息格式，判断正确的起始结束标志
							String frame=findStringAfter55(fullMessage);
							if (frame.startsWith("55") && frame.endsWith("AA")) {
								// 有效消息
								Log.i(TAG, "接收串口数据: " + frame);
								sendToHandler(id, frame);
								baos.reset();
							}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Port-" + id + " Error: " + e.getMessage());
					// An IOException ends the thread; other exceptions are logged and reading goes
					// on.
					if (e instanceof IOException) {
						break;
					}
				}
			}
		}).start();
	}

	/**
	 * 发送串口数据给对应的Handler
	 */
	private void sendToHandler(int id, String data) {
		// Port 3 uses code 0x106 and the others 0x105; arg1 is the text length, arg2 the port id,
		// obj the text.
		int msgType = (id == 3) ? HANDLER_TEST[1] : HANDLER_TEST[0];
		Message msg = handlers[id].obtainMessage(msgType, data.length(), id, data);
		handlers[id].sendMessage(msg);
	}

	/**
	 * 在字符串中，从左往右查找第一个出现的以 "55" 开始的子字符串，并返回从这个位置到字符串末尾的子字符串
	 */
	public static String findStringAfter55(String str) {
		// 检查输入的字符串是否为null或长度不足以包含 "55"
		if (str == null || str.length() < 2) {
			// Null, or text shorter than two characters, gives an empty string, which the frame
			// check then rejects.
			return "";
		}
		// 从字符串的最左边开始向右遍历
		for (int i = 0; i <= str.length() - 2; i++) {
			// 检查当前子字符串是否为 "55"
			if("55".equals(str.substring(i, i + 2))){
				// 返回从 "55" 开始到字符串末尾的子字符串
				return str.substring(i);
			}
		}
		// 如果没有找到 "55"，返回空字符串
		return "";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
