/*
 * Callback fired once a split serial-port packet has finished processing.
 */
package com.prinono.biochemical.utils.serialPort;

/**
 * SerialPortCall
 *
 * @Description 　串口　拆分后包接口回调
 */
public interface SerialPortCall {

    void dataProcessingComplet();

}
