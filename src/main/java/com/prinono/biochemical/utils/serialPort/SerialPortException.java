/*
 * Checked exception for serial-port read and write failures, with or without a message.
 */
package com.prinono.biochemical.utils.serialPort;

/**
 * SerialPortException
 *
 * @Description 　串口　读写异常捕获
 */
public class SerialPortException extends Exception{

    public SerialPortException() {
    }

    public SerialPortException(String message) {
        super(message);
    }
}
