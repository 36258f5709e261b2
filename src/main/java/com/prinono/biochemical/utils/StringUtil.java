/*
 * Static helpers for hex text, byte frames, version strings, registration codes and zero padding.
 * byteArrToHex and both byteToHexString overloads turn bytes into uppercase hex pairs;
 * hexStringToBytes (through uniteBytes) and asciiToString parse pairs back into bytes.
 * analyticalData chains these: it parses a hex frame, undoes its escapes, checks a 16-bit sum and
 * re-encodes the frame with byteToHexString. registrationCodeEncryption and
 * convertStringsToByteArray pack GBK text and numbers into fixed byte layouts. The class has no
 * fields, so calls can come in any order.
 */
package com.prinono.biochemical.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * 字符串处理
 */

public class StringUtil {
    /**
     * Appends two uppercase hex digits per byte with no separator, e.g. {-1, 10} gives "FF0A"; a
     * null array throws.
     */
    public static String byteArrToHex(byte[] arr) {
		StringBuilder r = new StringBuilder();
		for (int i = 0; i < arr.length; ++i) {
			r.append(byteToDoubleHex(arr[i]));
		}
		return r.toString();
	}

	/**
	 * 将字节转换为2位十六进制数(字符串)
	 *
	 * @param b
	 * @return
	 */
	public static String byteToDoubleHex(Byte b) {
		// Formatter prints a negative Byte with %x as its unsigned value, so -1 gives "ff", which
		// is then upper-cased to "FF".
		return String.format("%02x", b).toUpperCase();
	}

	/**
	 * 判断空 null及""
	 *
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {

		if (str == null) {
			return true;
		}

		// A whitespace-only string also counts as empty, because the check is made on the trimmed
		// value.
		if ("".equals(str.trim())) {
			return true;
		}

		return false;
	}

	/***
	 * 十六进制转换字符串
	 * @param value Byte字符串(Byte之间无分隔符 如:[616C6B])
	 * @param type 字符编码
	 */
	public static String asciiToString(String value, String type)
	{
		if (isEmpty(value)) {
			return "";
		}

		// Each pair of characters makes one byte, and an odd last character is dropped.
		byte[] arr = new byte[value.length() / 2];

		for (int i = 0; i < value.length() / 2; i++) {
			String temp = value.substring(i * 2, (i * 2) + 2);
			arr[i] = 0x00;
			if (!isEmpty(temp)) {
				arr[i] = (byte) Integer.valueOf(temp, 16).intValue();
			}
		}

		// Stays empty if the charset name is not supported, so an unknown type yields "".
		String sb = "";
		try {
			sb = new String(arr, type);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// trim strips leading and trailing chars up to U+0020, which removes zero padding bytes as
		// well as spaces.
		return sb.trim();
	}

	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.length() == 0) {
			return null;
		}
		// Returns null for null or empty input; with an odd length the last character is ignored.
		// The bytes come from the platform charset, so only ASCII hex digits map one to one.
		byte[] ret = new byte[hexString.length() / 2];
		byte[] tmp = hexString.getBytes();
		for (int i = 0; i < tmp.length / 2; i++) {
			ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
		}
		return ret;
	}

	/**
	 * Each byte is one hex digit character that Byte.decode reads as 0x0-0xF, and the first is
	 * shifted into the high nibble. The nibbles don't overlap, so XOR acts as OR: '1','B' gives
	 * 0x10 ^ 0x0B = 0x1B. A non-hex character throws NumberFormatException.
	 */
	public static byte uniteBytes(byte src0, byte src1) {
		byte b0 = Byte.decode("0x"
				+ new String(new byte[] { src0 })).byteValue();
		b0 = (byte) (b0 << 4);
		byte b1 = Byte.decode("0x"
				+ new String(new byte[] { src1 })).byteValue();
		return (byte) (b0 ^ b1);
	}

	/**
	 * 比较两个版本号，若前者大于后者，则返回true，若前者小于或者等于后者，则返回false
	 * 
	 * @param minVersion 低版本
	 * @param maxVersion 高版本
	 * @return
	 */
	public static boolean compareAppVersion(String minVersion, String maxVersion) {
		boolean isNewVersion = false;
		// 版本号为空则直接抛出异常
		if (minVersion == null || maxVersion == null) {
			throw new RuntimeException("版本号不能为空");
		} else {
			// 按点分割版本号
			String[] minVersionArray = minVersion.split("\\.");
			String[] maxVersionArray = maxVersion.split("\\.");
			// Segments are compared pairwise up to the shorter count: the longer segment wins
			// first, then lexical order. "1.10" beats "1.9" because the lengths are 2 vs 1.
			int count = Math.min(minVersionArray.length, maxVersionArray.length);
			int diff = 0;
			for (int i = 0; i < count; i++) {
				// 获取每个点间的版本号的长度
				diff = minVersionArray[i].length() - maxVersionArray[i].length();
				if (diff != 0) {
					break;
				}
				// 长度相同时按字符串比较大小
				diff = minVersionArray[i].compareTo(maxVersionArray[i]);
				if (diff != 0) {
					break;
				}
			}
			// If every shared segment matches, more segments wins: "1.2" vs "1.2.0" gives 2 - 3 =
			// -1, so false.
			diff = (diff != 0) ? diff : (minVersionArray.length - maxVersionArray.length);
			if (diff > 0) {
				isNewVersion = true;   // 大于
			} else {
				isNewVersion = false;   // 小于或者等于
			}
		}
		return isNewVersion;
	}

	/**
	 * 字节数组转成十六进制
	 * @param data
	 * @param len
	 * @return
	 */
	public static String byteToHexString(byte[] data, int len) {
		// Reads only the first len bytes, so len must not exceed data.length; {0x0A, 0xFF} with
		// len 2 gives "0AFF".
		StringBuffer sb = new StringBuffer(len / 2 + len);
		String hv;
		for (int i = 0; i < len; i++) {
			hv = Integer.toHexString(data[i] & 0xff);
			if (hv.length() < 2) {
				sb.append(0);
			}
			sb.append(hv.toUpperCase());
		}
		return sb.toString();
	}

	/**
	 * 字节数组转成十六进制
	 * @param data
	 * @return
	 */
	public static String byteToHexString(byte[] data) {
		// Unlike the other overload, each byte gets a " 0x" prefix, so the result starts with a
		// space: {0x0A, 0xFF} gives " 0x0A 0xFF". analyticalData strips both again.
		String stringResult = "";
		for (int i = 0; i < data.length; i++) {
			String tempStr = Integer.toHexString(data[i] & 0xff);
			if (tempStr.length() == 1) { // 不足两位时左补0
				tempStr = "0" + tempStr;
			}
			stringResult += " 0x" + tempStr.toUpperCase();
		}
		return stringResult;
	}

	public static byte[] strToBytes(String str, String type) {
		byte[] bytes = null;
		try {
			// Returns null instead of throwing when the charset name is unknown, so callers must
			// check for null.
			bytes = str.getBytes(type);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 *   处理返回Byte数据
	 *   解析还原转义数据，校验通过时返回还原后的十六进制字符串，否则原样返回
	 *
	 * @param array 十六进制字符串
	 * @return
	 */
	public static String analyticalData(String array){
		//十六进制返回字节数组
		byte[] frame = hexStringToBytes(array);
		//判断转义字符
		List<Byte> decoded = new ArrayList<>();
		//  0x1b 为转义标志 需要解析 1B E7 还原成55 ，1B E8 还原成AA ，1B 00 还原成 1B
		for(int i=0;i<frame.length;i++){
			//判断数据
			if(frame[i]==27 && i+1<frame.length-1){
				// An escape is decoded when its second byte comes before the end byte, so an
				// escaped checksum byte is decoded too. A 1B followed by any other byte is kept,
				// and the next byte is then handled on its own.
				if(frame[i+1] == 0){
					decoded.add((byte)27);
					i+=1;
				}else if(frame[i+1] == -25) {
					decoded.add((byte)85);
					i+=1;
				}else if(frame[i+1] == -24){
					decoded.add((byte)-86);
					i+=1;
				}
				else{
					decoded.add(frame[i]);
				}
			}else{
				decoded.add(frame[i]);
			}
		}

		byte[] decodedBytes = new byte[decoded.size()];
		for(int i=0;i<decoded.size();i++){
			decodedBytes[i] = decoded.get(i);
		}
		//是否校验成功
		int sum=0;
		// Checked layout: the first byte is skipped, bytes from index 1 up to the fourth-last are
		// summed, the third- and second-last form a big-endian 16-bit check, and the last byte is
		// ignored. At least three decoded bytes are needed.
		for(int i=1;i<decodedBytes.length-3;i++){
			sum+=(decodedBytes[i] & 0xff);
		}
		int check = ((decodedBytes[decodedBytes.length-3] & 0xff)<<8) | (decodedBytes[decodedBytes.length-2] & 0xff);
		// Passes when check is the 16-bit two's complement of sum: for decoded AA 01 02 FF FD 55,
		// sum is 3, check is 0xFFFD, and 3 + 65533 = 0x10000 masks to 0.
		int remainder = (sum+check)&0xffff;
		String result = "";
		if(remainder == 0){
			//把byte数组转换成16进制字符串
			String outData = byteToHexString(decodedBytes).trim();
			String[] hexBytes = outData.split(" ");
			for(int i=0;i<hexBytes.length;i++){
				result += hexBytes[i];
			}

			result = result.replaceAll("0x","");

			return result;
		}
		// On a failed check the input string is returned unchanged, escapes included.
		return array;
	}

	/**
	 * 注册码加密
	 * @param inhexID 逻辑ID
	 * @param company 单位名称
	 * @param maxUnit 最大加样量
	 * @return  8位十六进制注册码，出错时返回空字符串
	 */
	public static String registrationCodeEncryption(String inhexID, String company, int maxUnit){
		String strHexID =  inhexID.toUpperCase();
		// Buffer layout: bytes 0-7 hold the upper-cased ID in the platform charset, 8-71 the
		// company in GBK, and 72-73 maxUnit big-endian (300 gives 0x01, 0x2C); unused bytes stay
		// zero. An ID over 74 bytes throws before the try, while a company reaching past index 73
		// is caught and yields "".
		byte[] tem = new byte[74];

		byte[] ID = strHexID.getBytes();
		for(int i=0;i<ID.length;i++){
			tem[i] = ID[i];
		}

		try{
			byte[] COMPANY = company.getBytes("GBK");
			for(int i=0;i<COMPANY.length;i++){
				tem[8+i] = COMPANY[i];
			}

			tem[72] = (byte) ((maxUnit >> 8) & 0xFF);
			tem[73] = (byte) (maxUnit & 0xFF);

			MessageDigest md = MessageDigest.getInstance("md5");  //摘要算法
			//计算MD5摘要
			byte[] nmd5 = md.digest(tem);

			// The code is the CRC32 of the MD5 digest, not of the buffer itself.
			CRC32 crc32 = new CRC32();  //crc32实例
			crc32.update(nmd5);  //这一步是把二进制加入
			String regCode = Long.toHexString(crc32.getValue()).toUpperCase();  //生成新指纹并转换成16进制，此时就得到注册码
			int regCodeLength = regCode.length();
			// A CRC32 fits in 32 bits, so its hex has at most 8 digits; dropped leading zeros are
			// restored, e.g. ABCDEF becomes 00ABCDEF.
			int regCodeZeroCount = 8 - regCodeLength;
			if(regCode.length() < 8){
				for(int i=0;i<regCodeZeroCount;i++){
					regCode = "0" + regCode;
				}
			}

			return regCode;
		}catch (Exception e){
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Builds [company length][company GBK][doctor length][doctor GBK][0x04][4 license bytes]. Each
	 * length is cast to one byte, so a length over 255 wraps. licenseCode needs at least 8 hex
	 * characters: "1A2B3C4D" gives 04 1A 2B 3C 4D. Shorter input throws
	 * StringIndexOutOfBoundsException, which the catch does not handle.
	 */
	public static byte[] convertStringsToByteArray(String company, String doctor, String licenseCode) {
		try {
			byte[] companyBytes = company.getBytes("GBK");
			byte[] doctorBytes = doctor.getBytes("GBK");
			byte[] licenseBytes = new byte[5];

			for (int i = 1, j = 0; i < 5; i++, j += 2) {
				String hexValue = licenseCode.substring(j, j + 2);
				licenseBytes[i] = (byte) Integer.parseInt(hexValue, 16);
			}
			licenseBytes[0] = (byte)0x04;

			byte[] result = new byte[companyBytes.length + 1 + 1 + doctorBytes.length + licenseBytes.length];
			result[0] = (byte) companyBytes.length;
			System.arraycopy(companyBytes, 0, result, 1, companyBytes.length);

			int position = companyBytes.length + 1;
			result[position] = (byte) doctorBytes.length;
			position++;

			System.arraycopy(doctorBytes, 0, result, position, doctorBytes.length);
			position += doctorBytes.length;

			System.arraycopy(licenseBytes, 0, result, position, licenseBytes.length);

			return result;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new byte[0]; // 在异常时返回一个空的字节数组
		}
	}

	/**
	 * Left-pads with zeros up to strLength, e.g. ("7", 3) gives "007"; a longer string comes back
	 * unchanged.
	 */
	public static String addZeroForNum(String str, int strLength) {
		int strLen = str.length();
		if (strLen < strLength) {
			while (strLen < strLength) {
				StringBuffer sb = new StringBuffer();
				sb.append("0").append(str);// 左补0
				str = sb.toString();
				strLen = str.length();
			}
		}

		return str;
	}

	/**
	 * 填补化为指定 位数
	 * @param paramStr
	 * @param intZeroCount
	 * @return
	 */
	public static String zeroAddzdy(String paramStr, int intZeroCount) {
		// Unlike addZeroForNum, longer input is cut to its first intZeroCount characters:
		// ("12345", 3) gives "123", while ("7", 3) gives "007".
		String numStr = "";
		int strCount = paramStr.length();
		if (strCount >= intZeroCount) {
			numStr = paramStr.substring(0, intZeroCount);
		} else {
			for (int i = 0; i < intZeroCount - strCount; i++) {
				numStr = numStr + "0";
			}
			numStr += paramStr;
		}

		return numStr;
	}

	/**
	 * Spreads array over the %s slots. One slot gets the elements joined: "a %s" with [x, y] gives
	 * "a x, y". A matching count passes them one per slot. Any other case formats Arrays.toString
	 * as one argument, so an empty array with one slot gives "[]".
	 */
	public static String formatArray(String message, String[] array) {
		// 如果数组为null，以null作为参数格式化消息
		if (array == null) {
			return String.format(message, (Object) null);
		}
		// 计算消息中的占位符数量
		int placeholders = countPlaceholders(message);
		// 如果只有一个占位符且数组长度>0，将数组元素用逗号连接
		if (placeholders == 1 && array.length > 0) {
			String joined = String.join(", ", array);
			return String.format(message, joined);
		}
		// 如果占位符数量与数组长度相同，直接传递参数
		if (placeholders == array.length) {
			return String.format(message, (Object[]) array);
		}
		// 默认处理：将整个数组转换为字符串并作为单个参数
		return String.format(message, Arrays.toString(array));
	}

	/**
	 * 计算消息中占位符的数量
	 * @param message 格式化字符串
	 * @return 占位符数量
	 */
	private static int countPlaceholders(String message) {
		// Counts only literal "%s" pairs; other conversions such as %d are not counted.
		int count = 0;
		for (int i = 0; i < message.length() - 1; i++) {
			if (message.charAt(i) == '%' && message.charAt(i + 1) == 's') {
				count++;
			}
		}
		return count;
	}

	/**
	 * 获取显示长度（汉字占2位，数字和英文字母占1位）
	 * @param input 要计算长度的字符串
	 * @return 显示长度（汉字以2位计算，数字和字母以1位计算）
	 */
	public static int getCustomStringLength(String input) {
		// Example: "ab中" gives 1 + 1 + 2 = 4, and null or empty gives 0.
		if (input == null || input.isEmpty()) {
			return 0;
		}
		int length = 0;
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (isChineseChar(c)) {
				length += 2; // 汉字占2位
			} else {
				length += 1; // 数字和英文字母占1位
			}
		}
		return length;
	}

	/**
	 * 判断字符是否为汉字
	 * @param ch 要判断的字符
	 * @return 是否为汉字
	 */
	private static boolean isChineseChar(char ch) {
		return ch >= 0x4E00 && ch <= 0x9FA5; // 汉字的Unicode范围
	}

}
