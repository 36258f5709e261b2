/*
 * Callbacks for serial-port function tests: card and code reads as text, board and ambient
 * temperatures, light readings, sensor status and motor faults.
 */
package com.prinono.biochemical.utils.serialPort;

/**
 * SerialPortTestCall
 *
 * @Description 串口　功能　测试
 */
public interface SerialPortTestCall {

    void readIdCard(String content);

    void scanCode(String content);

    void rotaryTemperature(float SignBoardTemperature);

    void ambientTemperature(float environmentTemperature);

    void gather(int[] light);

    void sensorIsNormal();

    void motorAbnormality(String content);

}
