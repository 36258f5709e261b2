/*
 * Callback for an expiry check's outcome: a status flag and an optional message.
 */
package com.prinono.biochemical.utils.time;

/**
 * TimeActionListener
 *
 * @Description 时间　接口回调
 */
public interface TimeActionListener {

    void onTimeTriggered(boolean status,String msg);

}
