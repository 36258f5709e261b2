/*
 * Holds one chunk of received serial bytes: the port label, a copy of the first size bytes of a
 * buffer, and the local time of receipt as text.
 */
package android_serialport_api;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 自定义串口数据类，串口接收数据时用到，用于创建串口数据对象
 */
public class SerialData {
	public String serialPort;
	public byte[] rec;
	public String recTime;

	public SerialData(String serialPort, byte[] buffer, int size) {
		this.serialPort = serialPort;
		this.rec = new byte[size];
		for (int i = 0; i < size; i++) {
			this.rec[i] = buffer[i];
		}
		SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		this.recTime = formatter.format(curDate);
	}
}
