/*
 * Builds an HL7 v2 result message as text from one sample record and a list of test results.
 * analyHL7Data chains four builders. Each builder splits a fixed segment template on "|",
 * overwrites chosen positions with values from the maps, and joins the fields back with "|". MSH,
 * PID and OBR come out one per line, followed by one OBX line per test row. Nothing is stored
 * between calls, so every call starts again from the templates.
 */
package com.prinono.biochemical.utils.networkTransmission;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HL7 {
    /**
     * The templates are split with String.split, which drops trailing empty fields. Each template
     * ends in a non-empty field, so every position survives the split and is rebuilt in order.
     */
    private static final    String MSH="MSH|^~\\&|HV-CBA 1000|Healvet|||||ORU^R01|1|P|2.3.1|||||CHN|UNICODE";
    private static final String PID="PID|1|||||||||犬";
    private static final String OBR="OBR|1||||||||||||||HM";
    private static final String OBX="OBX||NM|||||||||F";


    //解析HL7协议数据
    public static String analyHL7Data(Map<String,Object> BarcodeData,List<Map<String,Object>> TestData){
        // Segments go in MSH, PID, OBR, OBX order. The OBX part brings its own line endings, so
        // none is appended after it. With an empty TestData list the message ends with the OBR
        // line and its "\n".
        StringBuilder HL7message=new StringBuilder();
        HL7message.append(msh()).append("\n")
                .append(pid(BarcodeData)).append("\n")
                .append(obr(BarcodeData)).append("\n")
                .append(obx(TestData));
        return HL7message.toString();
    }
    private static String msh(){
        String m[]=HL7.MSH.split("\\|");
        //修改发送时间
        SimpleDateFormat format=new SimpleDateFormat("yyyyMMddHHmmss");
        // MSH-1 is the field separator itself, so split index 6 is MSH-7, the message date/time.
        // It is refilled on every call with local time as 14 digits, from year to seconds.
        m[6]= format.format(new Date());
        StringBuilder msh= new StringBuilder();
        // Putting "|" between fields, not after them, restores the template's exact field count.
        for(int i=0;i<m.length;i++){
            msh.append(m[i]);
            if(i!=m.length-1){
                msh.append("|");
            }
        }
        return msh.toString();
    }
    /**
     * Fills PID positions 5 to 10 from the barcode map while positions 0 to 4 keep the template.
     * Position 10 replaces the template's last value only when petKinds is present.
     */
    private static String pid(Map<String,Object> data){
        String p[]=HL7.PID.split("\\|");
        StringBuilder pid= new StringBuilder();
        for(int i=0;i<p.length;i++){
            switch (i){
                case 5:
                    // A missing key makes get return null, and the NullPointerException from
                    // toString is caught and printed. That field then keeps its template value and
                    // the segment is still built; the same holds for every field filled below.
                    try {
                        p[i]=data.get("petName").toString();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        p[i]=data.get("ageGroup").toString();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 7:
                    try {
                        p[i]=data.get("petAge").toString();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 8:
                    try {
                        p[i]=data.get("petSex").toString();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 9:
                    try {
                        p[i]=data.get("ownerName").toString();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 10:
                    try {
                        p[i]=data.get("petKinds").toString();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
            pid.append(p[i]);
            if(i!=p.length-1){
                pid.append("|");
            }
        }
        return pid.toString();
    }

    /**
     * Fills OBR positions 2, 3, 6, 7, 8 and 12 from the same map that pid reads. All other
     * positions, including the trailing template value, stay as they are.
     */
    private static String obr(Map<String,Object> data){
        String b[]=HL7.OBR.split("\\|");
        StringBuilder obr= new StringBuilder();
        for(int i=0;i<b.length;i++){
            switch (i){
                case 2:
                    try {
                        b[i]= data.get("barcodeValue").toString();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        b[i]=data.get("reagentDiskName").toString();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        b[i]= data.get("serialNumber").toString();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 7:
                    try {
                        b[i]= data.get("testStartTime").toString();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 8:
                    try {
                        b[i]= data.get("testEndTime").toString();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 12:
                    try {
                        b[i]=data.get("sampleNo").toString();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
            obr.append(b[i]);
            if(i!=b.length-1){
                obr.append("|");
            }
        }
        return obr.toString();
    }
    /**
     * Emits one OBX line per map, in list order, each ending in "\n". A null list throws from the
     * for loop, which no try covers.
     */
    private static String obx(List<Map<String,Object>> TestData){
        StringBuilder obx= new StringBuilder();
        // num gives the 1-based set ID: the first row gets 1 and the third gets 3. It increases
        // even when a row's other fields fail.
        int num=0;
        for(Map<String,Object> map:TestData){
            // Each row splits the template again, so a key the row lacks keeps the template's
            // empty field, not the previous row's value.
            String x[]=HL7.OBX.split("\\|");
            for(int i=0;i<x.length;i++){
                switch (i){
                    case 1:
                        try {
                            num++;
                            x[i]=String.valueOf(num);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        try {
                            // Positions 4 to 7 take projectName, result, unit and referenceRange
                            // through toString, so a numeric result appears in its default text
                            // form; for example, a Double 5.0 becomes "5.0".
                            x[i]=map.get("projectName").toString();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        try {
                            x[i]=map.get("result").toString();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case 6:
                        try {
                            x[i]=map.get("unit").toString();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case 7:
                        try {
                            x[i]=map.get("referenceRange").toString();
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                }
                obx.append(x[i]);
                if(i!=x.length-1){
                    obx.append("|");
                }
            }
            obx.append("\n");
        }
        return obx.toString();
    }

}
