/*
 * Callback that receives a lock verdict and an optional message to display.
 */
package com.prinono.biochemical.utils.lockMachineJudgment;

public interface LockMachineCall {
    void isItLock(boolean isLock, String lockInformation);
}
