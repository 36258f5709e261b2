/*
 * Builds and sends firmware upgrade frames over the serial port, and prepares the firmware data
 * those frames carry. Following the stage descriptions, an upgrade runs as a ready frame, then a
 * data frame for each 1024-byte slice from dataSubpackage, then a completion frame carrying an
 * MD5. Each frame goes to SerialPortUtil.writeSpeed as an address, a function code and three byte
 * arrays. getUpgradeHexStr reads the application and boot images from disk and returns their hex
 * text and MD5 strings.
 */
package com.prinono.biochemical.utils.upgrade;

import com.prinono.biochemical.utils.StringUtil;
import com.prinono.biochemical.utils.serialPort.SerialPortUtil;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HardwareUpgrade
 * @Description 　硬件固件升级包通用工具类
 */
public class HardwareUpgrade {

    /**
     * 硬件升级数据包准备阶段
     *      主板返回更新所需的
     *          uint_16 数据总包数
     *          uint_16 发送的数据包序号
     *          20个字节的md5码
     * @param address 地址
     * @param function 功能码
     */
    public static void sendReadyPackage(int address, int function) {
        // 示例参数
        byte param1 = (byte) address;
        // Address and function are cast to byte, so only their low 8 bits are sent: 0x1A5 goes out
        // as 0xA5.
        byte param2 = (byte) function;
        // The ready frame sends a zero sequence field and two empty arrays.
        byte[] param3 = {(byte) 0x00, (byte) 0x00}; // uint_16 转换为两个 byte
        byte[] param4 = {}; // byte[] 参数
        byte[] param5 = {}; // 第二个 byte[] 参数

        // 调用 writeSpeed 方法
        SerialPortUtil.writeSpeed(param1, param2, param3, param4, param5);
    }

    /**
     * 硬件升级数据包传输阶段
     *      主板返回更新所需的
     *          uint_16 数据总包数
     *          uint_16 发送的数据包序号
     *          20个字节的md5码
     * @param address 地址
     * @param function 功能码
     * @param dataPackageNumber 数据包序号
     * @param totalDataPackages 数据包总数
     * @param dataPackage 数据包
     */
    public static void sendDataPackage(int address, int function, int dataPackageNumber, int totalDataPackages, byte[] dataPackage) {
        // 示例参数
        byte param1 = (byte) address;
        byte param2 = (byte) function;
        // Both fields are sent big-endian. Values outside 0 to 65535 throw
        // IllegalArgumentException before anything is written.
        byte[] param3 = intToTwoBytes(dataPackageNumber); // uint_16 转换为两个 byte
        byte[] param4 = intToTwoBytes(totalDataPackages); // byte[] 参数
        byte[] param5 = dataPackage; // 第二个 byte[] 参数

        // 调用 writeSpeed 方法
        SerialPortUtil.writeSpeed(param1, param2, param3, param4, param5);
    }

    /**
     * 硬件升级数据包完成阶段
     *      主板返回更新所需的
     *          uint_16 数据总包数
     *          uint_16 发送的数据包序号
     *          20个字节的md5码
     * @param address 地址
     * @param function 功能码
     * @param MD5 数据包MD5
     */
    public static void sendSuccessPackage(int address, int function, byte[] MD5) {
        // 示例参数
        byte param1 = (byte) address;
        byte param2 = (byte) function;
        // The sequence field is fixed at 0xFF 0xFF, unlike the ready frame's zeros and the data
        // frames' real numbers. It is followed by a fixed second field and then the digest bytes
        // as given.
        byte[] param3 = {(byte) 0xFF, (byte) 0xFF}; // uint_16 转换为两个 byte
        byte[] param4 = {(byte) 0x00, (byte) 0x14};  // byte[] 参数

        // 调用 writeSpeed 方法
        SerialPortUtil.writeSpeed(param1, param2, param3, param4, MD5);
    }


    /**
     * 将整数 (uint_16) 转换为两个字节
     * @param value 无符号16位整数，范围在 0 到 65535 之间
     * @return 包含两个字节的数组
     */
    private static byte[] intToTwoBytes(int value) {
        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException("Value must be between 0 and 65535");
        }
        byte[] bytes = new byte[2];
        // Big-endian: 1000 (0x03E8) becomes {0x03, 0xE8}, and 65535 becomes {0xFF, 0xFF}.
        bytes[0] = (byte) ((value >> 8) & 0xFF); // 高字节
        bytes[1] = (byte) (value & 0xFF);        // 低字节
        return bytes;
    }

    /**
     * 获取APP固件和底层固件的HEX格式
     * @param LPC1756Path 本地APP固件路径
     *                    例如Environment.getExternalStorageDirectory().getPath() + "/upgrade/upgrade_hex/LPC1756.bin";
     * @param LPC1756_BOOTPath 本地底层固件路径
     *                         例如Environment.getExternalStorageDirectory().getPath() + "/upgrade/upgrade_hex/LPC1756_BOOT.bin";
     * @return 含 LPC1756、LPC1756_BOOT 的HEX数据及 armMD5、bootMD5 的Map，文件缺失或出错时为null
     */
    public static Map<String, String> getUpgradeHexStr(String LPC1756Path, String LPC1756_BOOTPath) {
        try {
            // 读取APP固件
            File LPC1756File = new File(LPC1756Path);
            File LPC1756_BOOTFile = new File(LPC1756_BOOTPath);

            String LPC1756HexStr;
            String LPC1756_BOOTHexStr;
            String bootMD5;
            String armMD5;

            // A map is returned only when both files exist. A missing application file, a missing
            // boot file or any exception yields null.
            if (LPC1756File.exists()) {
                FileInputStream inputStream = new FileInputStream(LPC1756File);
                // available() is taken as the file length and a single read fills the array, so
                // the hex text covers whatever that one read returned.
                byte[] bytes = new byte[inputStream.available()];
                // 写方法需要字节数组
                inputStream.read(bytes);
                // APP
                LPC1756HexStr = StringUtil.byteArrToHex(bytes);
                if (LPC1756_BOOTFile.exists()) {
                    FileInputStream input = new FileInputStream(LPC1756_BOOTFile);
                    byte[] bootBytes = new byte[input.available()];
                    // 写方法需要字节数组
                    input.read(bootBytes);
                    // 底层
                    LPC1756_BOOTHexStr = StringUtil.byteArrToHex(bootBytes);
                    // 返回参数
                    Map<String, String> map = new HashMap<>();
                    map.put("LPC1756",LPC1756HexStr);
                    map.put("LPC1756_BOOT",LPC1756_BOOTHexStr);
                    // The MD5 strings come from reading each file a second time through
                    // getFileMD5, not from the bytes already loaded.
                    armMD5 = getFileMD5(LPC1756Path);
                    bootMD5 = getFileMD5(LPC1756_BOOTPath);
                    map.put("armMD5",armMD5);
                    map.put("bootMD5",bootMD5);
                    System.out.println("armMD5:" + armMD5);
                    System.out.println("bootMD5:" + bootMD5);
                    input.close();
                    inputStream.close();
                    return map;
                }
                // Reached when the boot file is missing: the application stream is closed and null
                // is returned.
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 计算文件的 MD5 值
     * @param filePath 文件路径
     * @return MD5 值
     * @throws Exception
     */
    private static String getFileMD5(String filePath) throws Exception {
        // The file is hashed in 1024-byte chunks, so its size does not bound memory, and
        // try-with-resources closes the stream even if a read throws.
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (FileInputStream fis = new FileInputStream(filePath)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                md.update(buffer, 0, bytesRead);
            }
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Each byte is masked to 0..255 and zero-padded to two lowercase hex digits, so 0x0A
            // gives "0a" and the 16-byte digest always becomes 32 characters.
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) sb.append('0');
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * 硬件固件升级选则指定package
     * @param dataStr
     * @return Byte 1024 list
     */
    public static List<byte[]> dataSubpackage(byte[] dataStr, int dataPackage) {
        // Byte 1024 list
        System.out.println("长度" + dataStr.length + "分段: " + dataPackage);
        // dataPackage is the slice count chosen by the caller; a count of 0 gives an empty list.
        List<byte[]> packages = new ArrayList<>();
        for (int i = 0; i < dataPackage; i++) {
            // 存储临时选取的 byte
            byte[] packageStr;
            // 分包开始下标
            int startIndex = i * 1024;
            // 判断是否为最末包
            if (i + 1 == dataPackage) {
                // 最末包长度
                int packageEndLength = dataStr.length - startIndex;
                // 临时存储数组
                packageStr = new byte[packageEndLength];
                // 拷贝数据
                System.arraycopy(dataStr, startIndex, packageStr, 0, packageEndLength);
            } else {
                // 临时存储数组
                packageStr = new byte[1024];
                // 拷贝数据
                System.arraycopy(dataStr, startIndex, packageStr, 0, 1024);
            }
            packages.add(packageStr);
        }
        return packages;
    }

}
