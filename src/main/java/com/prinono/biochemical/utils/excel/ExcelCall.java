/*
 * Callback through which ExcelUtil's result and calibration exports report success or a failure
 * message.
 */
package com.prinono.biochemical.utils.excel;

public interface ExcelCall {
    void exportSuccess();

    void fail(String message);
}
