/*
 * Builds the receipt printer byte stream for one test report in three steps over shared static
 * state. title resets the buffer, writes the printer setup commands and the header fields; center
 * appends one result row per call; end appends the footer and returns the finished array. The
 * calls must run in that order, because title picks the text encoding (way) that center and end
 * reuse and sets flag, the next write index into printData. For each piece of text the code
 * encodes it to bytes, grows the array with Arrays.copyOf, copies the bytes in at flag with
 * addByte, then moves flag past them.
 */
package com.prinono.biochemical.utils.print;

import android.content.SharedPreferences;

import com.prinono.biochemical.entity.ResultDetails;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * All state is static, so only one report can be built at a time, and a new title call discards
 * any unfinished one.
 */
public class PrintUtil {

	//初始打印数据长度
	private static final int PRINT_SIZE = 32;
	//项目名称列宽
	private static final int PROJECT_NAME_LENGTH = 21;
	//结果列宽
	private static final int RESULT_LENGTH = 8;
	//参考区间列宽
	private static final int REFERENCE_RANGE_LENGTH = 12;
	//打印数据
	private static byte[] printData;
	//打印数据起始标识
	private static int flag = 0;
	//需要添加的打印数据
	private static byte[] byteBuffer = null;
	//打印的编码格式
	private static String way;
	//分割线
	private static String separator = "- - - - - - - - - - - - - - - - - - - - - - - -";
	/**
	 * Starts a report from the language and institutionName preferences and the header values in
	 * maps. Required keys such as projectName, projectNumber, serialNumber, sampleType,
	 * testStartTime and testEndTime are joined by string concatenation, so a missing key prints as
	 * the text null rather than failing.
	 */
	public static void title(SharedPreferences setting, Map<String, Object> maps){
		//实例化打印数据
		printData =new byte[PRINT_SIZE];
		// Resetting flag, byteBuffer and way drops any earlier report. When language is 0 or 1, 26
		// fixed command bytes come before the institution name, so PRINT_SIZE of 32 leaves 6
		// unwritten bytes.
		flag = 0;
		byteBuffer = null;
		way = "";
        //打印初始化，以确保接下来的打印格式正确
        printData[flag++] = 0x1B;
        printData[flag++] = 0x2B;
        printData[flag++] = 0x00;
        //设置语言编码格式
        printData[flag++] = 0x1C;
        printData[flag++] = 0x26;
        printData[flag++] = 0x1B;
        printData[flag++] = 0x7B;
        printData[flag++] = 0x00;
        // Language 0 selects GB2312 and 1 selects cp437. Any other value writes no bytes here and
        // leaves way as the empty string, which every later strToBytes call then receives.
        switch (setting.getInt("language", 0)){
			case 0:
				printData[flag++] = 0x1c;
				printData[flag++] = 0x38;
				printData[flag++] = 0x01; //0x00--繁体 0x01--简体
                way = "GB2312";
				break;
			case 1:
				printData[flag++] = 0x1c;
				printData[flag++] = 0x38;
				printData[flag++] = 0x00; //0x00--繁体 0x01--简体
                way = "cp437";

				break;
		}
        printData[flag++] = 0x1B;
        printData[flag++] = 0x61;
        printData[flag++] = 0x01; //居中打印
        //机构名称打印
        printData[flag++] = 0x1B;
        printData[flag++] = 0x4D;
        printData[flag++] = 0x00;
        printData[flag++] = 0x1D;
        printData[flag++] = 0x21;
        printData[flag++] = 0x01;
        printData[flag++] = 0x1B;
        printData[flag++] = 0x6D;                  // 机构名称
        printData[flag++] = 0x10;
        printData[flag++] = 0x1B;
        printData[flag++] = 0x31;
        printData[flag++] = 0x10;
        // The institution line appears only when the preference exists; a stored empty string
        // still prints an empty line.
        if(setting.getString("institutionName", null) != null) {
            byteBuffer = StringUtil.strToBytes(setting.getString("institutionName", null), way);
            // Grows by the text length plus 7: one byte for the newline and six spare. Worked
            // case: with 26 bytes written and a 10-byte name, the array goes from 32 to 49 while
            // flag reaches 37.
            printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 7);
            printData = addByte(flag, byteBuffer, printData);
            flag += byteBuffer.length;
            printData[flag++] = 0x0A;
        }
        // The +4 holds this line's newline and the three left-align bytes after it. The six style
        // bytes that follow fit in the space left unwritten by PRINT_SIZE, so the writes never run
        // past the array.
        byteBuffer = StringUtil.strToBytes(maps.get("projectName") + " " + Language.report, way);
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 4);
        printData = addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        printData[flag++] = 0x0A;
        printData[flag++] = 0x1B;
        printData[flag++] = 0x61;
        printData[flag++] = 0x00; //靠左打印
        //生化项目结果打印
        printData[flag++] = 0x1B;
        printData[flag++] = 0x4D;
        printData[flag++] = 0x01;
        printData[flag++] = 0x1D;
        printData[flag++] = 0x21;
        printData[flag++] = 0x00;
        // 检测批号
        byteBuffer = StringUtil.strToBytes(Language.batchNumber + ":" + maps.get("projectNumber"), way);
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
        // addByte fills the array it is given and returns that same array, so ignoring the result
        // here behaves the same as assigning it.
        addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        printData[flag++] = 0x0A;
        // 设备序列号
        byteBuffer = StringUtil.strToBytes(Language.serialNumber + ":" + maps.get("serialNumber"), way);
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
        addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        printData[flag++] = 0x0A;
        // 样本编号
        if(maps.get("sampleId") != null && !"".equals(maps.get("sampleId"))){
            byteBuffer = StringUtil.strToBytes(Language.sampleNumber + ":" + maps.get("sampleId"), way);
            printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
            addByte(flag, byteBuffer, printData);
            flag += byteBuffer.length;
            printData[flag++] = 0x0A;
        }
        // 检测样本
        byteBuffer = StringUtil.strToBytes(Language.sampleType + ":" + maps.get("sampleType"), way);
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
        addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        printData[flag++] = 0x0A;
        // 主人姓名
        if(maps.get("ownersName") != null && !"".equals(maps.get("ownersName"))){
            byteBuffer = StringUtil.strToBytes(Language.ownersName + ":" + maps.get("ownersName"), way);
            printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
            addByte(flag, byteBuffer, printData);
            flag += byteBuffer.length;
            printData[flag++] = 0x0A;
        }
        // 宠物名称
        if(maps.get("petName") != null && !"".equals(maps.get("petName"))){
            byteBuffer = StringUtil.strToBytes(Language.petName + ":" + maps.get("petName"), way);
            printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
            addByte(flag, byteBuffer, printData);
            flag += byteBuffer.length;
            printData[flag++] = 0x0A;
        }
        // 宠物性别
        if(maps.get("petSex") != null && !"".equals(maps.get("petSex"))){
            byteBuffer = StringUtil.strToBytes(Language.petSex + ":" + maps.get("petSex"), way);
            printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
            addByte(flag, byteBuffer, printData);
            flag += byteBuffer.length;
            printData[flag++] = 0x0A;
        }
        // 宠物年龄
        if(maps.get("petAge") != null && !"".equals(maps.get("petAge"))){
            byteBuffer = StringUtil.strToBytes(Language.petAge + ":" + maps.get("petAge"), way);
            printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
            addByte(flag, byteBuffer, printData);
            flag += byteBuffer.length;
            printData[flag++] = 0x0A;
        }
        // 年龄分组
        if(maps.get("ageGroup") != null && !"".equals(maps.get("ageGroup"))){
            byteBuffer = StringUtil.strToBytes(Language.petAgeGroup + ":" + maps.get("ageGroup"), way);
            printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
            addByte(flag, byteBuffer, printData);
            flag += byteBuffer.length;
            printData[flag++] = 0x0A;
        }
        // 宠物种属
        if(maps.get("petSpecies") != null && !"".equals(maps.get("petSpecies"))){
            byteBuffer = StringUtil.strToBytes(Language.petSpecies + ":" + maps.get("petSpecies"), way);
            printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
            addByte(flag, byteBuffer, printData);
            flag += byteBuffer.length;
            printData[flag++] = 0x0A;
        }
        // 测试开始时间
        byteBuffer = StringUtil.strToBytes(Language.startTime + ":" + maps.get("testStartTime"), way);
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
        addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        printData[flag++] = 0x0A;
        // 测试完成时间
        byteBuffer = StringUtil.strToBytes(Language.endTime + ":" + maps.get("testEndTime"), way);
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
        addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        printData[flag++] = 0x0A;
        // 分割线
        byteBuffer = StringUtil.strToBytes(separator, way);
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
        addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        printData[flag++] = 0x0A;
        // 项目名称
        byteBuffer = StringUtil.strToBytes(Language.projectName+ "               ", way);
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length);
        addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        // 结果
        byteBuffer = StringUtil.strToBytes(Language.result + "    ", way);
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length);
        addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        // 参考区间
        byteBuffer = StringUtil.strToBytes(Language.referenceRange + "    ", way);
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length);
        addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        // 单位
        byteBuffer = StringUtil.strToBytes("" + Language.unit, way);
        // Only this last heading piece grows by one extra byte, for the newline that closes the
        // heading row.
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
        addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        printData[flag++] = 0x0A;
	}
	
	
	/**
	 * Appends one result row and relies on way and flag set by title. Each column is the value
	 * followed by spaces up to its width as measured by StringUtil.getCustomStringLength. A value
	 * at or over the width gets no padding, so the columns after it shift right.
	 */
	public static void center(ResultDetails resultDetails, String referenceRange){
		// 项目名称
		StringBuilder spaceBuilder = new StringBuilder();
		// Worked case: a project name measuring 5 gets 21 - 5 = 16 spaces, so the result column
		// starts at position 21.
		for (int i = 0; i < PROJECT_NAME_LENGTH - StringUtil.getCustomStringLength(resultDetails.getProjectName()); i++)
			spaceBuilder.append(" ");
		byteBuffer = StringUtil.strToBytes(resultDetails.getProjectName() + spaceBuilder, way);
		printData = Arrays.copyOf(printData, printData.length + byteBuffer.length);
		addByte(flag, byteBuffer, printData);
		flag += byteBuffer.length;
		// 结果
		StringBuilder spaceBuilder2 = new StringBuilder();
		for (int i = 0; i < RESULT_LENGTH - StringUtil.getCustomStringLength(resultDetails.getResult()); i++)
			spaceBuilder2.append(" ");
		// The result is always encoded as GB2312, whatever language title selected.
		byteBuffer = StringUtil.strToBytes(resultDetails.getResult() + spaceBuilder2, "GB2312");
		printData = Arrays.copyOf(printData, printData.length + byteBuffer.length);
		addByte(flag, byteBuffer, printData);
		flag += byteBuffer.length;
		// 参考区间
		if (null != referenceRange) {
			if (!"0.0~0.0".equals(referenceRange)) {
				StringBuilder spaceBuilder3 = new StringBuilder();
				// Worked case: a range measuring 7 gets 12 - 7 = 5 spaces to fill its column.
				for (int i = 0; i < REFERENCE_RANGE_LENGTH - StringUtil.getCustomStringLength(referenceRange); i++)
					spaceBuilder3.append(" ");
				byteBuffer = StringUtil.strToBytes(referenceRange + spaceBuilder3, way);
				printData = Arrays.copyOf(printData, printData.length + byteBuffer.length);
				printData = addByte(flag, byteBuffer, printData);
				flag += byteBuffer.length;
			}
		}
		// 单位
		byteBuffer = StringUtil.strToBytes(resultDetails.getUnit(), way);
		printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
		addByte(flag, byteBuffer, printData);
		flag += byteBuffer.length;
		printData[flag++] = 0x0A;
	}
	/**
	 * Finishes the report started by title and any center calls, and returns the assembled array,
	 * which also stays in printData. Address and device number lines appear only when those
	 * preferences exist; the separators, the two fixed statements and the print time always
	 * follow.
	 */
	public static byte[] end(SharedPreferences setting){
		
		if(setting.getString("institutionAddress", null) != null) {
            byteBuffer = StringUtil.strToBytes(Language.institutionAddress + " " + setting.getString("institutionAddress", null), way);
            printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
            printData = addByte(flag, byteBuffer, printData);
            flag += byteBuffer.length;
            printData[flag++] = 0x0A;
        }
        if(setting.getString("deviceNumber", null) != null) {
            byteBuffer = StringUtil.strToBytes(Language.deviceNumber + " " + setting.getString("deviceNumber", null), way);
            printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
            printData = addByte(flag, byteBuffer, printData);
            flag += byteBuffer.length;
            printData[flag++] = 0x0A;
        }
        // Two separators frame the beyondComputation text, and experimentStatement follows the
        // second one.
        byteBuffer = StringUtil.strToBytes(separator, way);
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
        addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        printData[flag++] = 0x0A;
        byteBuffer = StringUtil.strToBytes(Language.beyondComputation, way);
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
        addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        printData[flag++] = 0x0A;
        byteBuffer = StringUtil.strToBytes(separator, way);
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
        addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        printData[flag++] = 0x0A;
        byteBuffer = StringUtil.strToBytes(Language.experimentStatement, way);
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
        addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        printData[flag++] = 0x0A;
        // HH gives a 24-hour clock, so two in the afternoon prints as 14:00:00; the time is read
        // when end runs, not when the test ran.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(new Date());
        byteBuffer = StringUtil.strToBytes(Language.printTime + time, way);
        printData = Arrays.copyOf(printData, printData.length + byteBuffer.length + 1);
        addByte(flag, byteBuffer, printData);
        flag += byteBuffer.length;
        printData[flag++] = 0x0A;
        // newline appends the encoded \r\n \r\n and then one more 0x0A after the footer text.
        return printData = newline("\r\n \r\n",way);
	}
	/**
	 * 将打印数据拼接
	 * @param start 起始标志
	 * @param bytes 需要添加的字节
	 * @param target 目标字节数组
	 * @return 拼接后的目标字节数组
	 */
	private static byte[] addByte(int start,byte[] bytes,byte[] target){
		// Copies bytes into target starting at index start. The caller must first grow target to
		// at least start + bytes.length, otherwise an ArrayIndexOutOfBoundsException is thrown; an
		// empty bytes array copies nothing.
		for(int i = 0,j = start;j < (start+bytes.length);i++,j++){
			target[j] = bytes[i];
		}
		return target;
	}
	
	/**
	 * Appends str encoded with the given way, then a final 0x0A byte, growing the array before
	 * each write and advancing flag past both.
	 */
	private static byte[] newline(String str,String way){
		byte[] buffer  = StringUtil.strToBytes(str,way);
		printData = Arrays.copyOf(printData, printData.length + buffer.length);
		printData = addByte(flag, buffer, printData);
		flag += buffer.length;
        printData = Arrays.copyOf(printData, printData.length + 1);
        printData[flag++] = 0x0A;
		return printData;
	}
}
