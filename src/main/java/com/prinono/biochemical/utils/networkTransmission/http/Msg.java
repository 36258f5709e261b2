/*
 * Pairs a command name with its payload map, the shape HttpUtil serializes to JSON through the
 * getters.
 */
package com.prinono.biochemical.utils.networkTransmission.http;

import java.util.List;
import java.util.Map;

public class Msg {
    private  Map<String,Object> msg;
    private String cmd;

    public Msg(Map<String, Object> msg, String cmd) {
        this.msg=msg;
        this.cmd=cmd;
    }

    public Map<String, Object> getMsg() {
        return msg;
    }

    /**
     * Copies the listed keys into the existing payload, casting each value to String. A missing
     * key stores null, and the payload must be a mutable map.
     */
    public void setMsg(Map<String, Object> map,List<String> params) {
        for(int i=0;i<params.size();i++){
            String key=params.get(i);
            String value=(String) map.get(key);
            msg.put(key,value);
        }
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
}
