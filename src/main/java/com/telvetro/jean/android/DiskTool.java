/*
 * Reads size figures for a file-system path through StatFs and can render them as readable text.
 * QueryStorage fills a DiskStatInfo, and QueryStorage_AsCompressNumber turns that into a Gson
 * tree, rewrites each numeric field with MakeCompressNumber and serializes the result back to
 * JSON.
 */
package com.telvetro.jean.android;

import android.os.Build;
import android.os.StatFs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class DiskTool
{
    /**
     * Field names become the JSON keys in QueryStorage_AsCompressNumber; sizes are bytes, or -1
     * when the platform lacks the byte-count calls.
     */
    public static class DiskStatInfo
    {
        public String path;
        public long total_size;
        public long free_size;
        public long available_size;
    }
    /**
     * Each index is one more division by 1024 in MakeCompressNumber; TB is the largest unit.
     */
    private static final String[] units = {"B", "KB", "MB", "GB", "TB" };

    public static String QueryStorage_AsCompressNumber(String strPath)
    {
        DiskStatInfo diskStatInfo = QueryStorage(strPath);
        JsonObject diskStatInfoJson = new Gson().toJsonTree(diskStatInfo).getAsJsonObject();
        Map map = new HashMap();
        for(Map.Entry<String, JsonElement> entry:diskStatInfoJson.entrySet())
        {
            Object o;
            String k = entry.getKey();
            try
            {
                o = MakeCompressNumber(entry.getValue().getAsLong());
            }
            catch (NumberFormatException nfe)
            {
                // The path text makes getAsLong throw NumberFormatException, so it is kept as a
                // string; a path made only of digits would instead be formatted as a size.
                o = entry.getValue().getAsString();
            }
            map.put(k,o);
        }
        return new Gson().toJson(map);
    }

    public static DiskStatInfo QueryStorage(String strPath)
    {
        StatFs stat = new StatFs(strPath);
        DiskStatInfo result = new DiskStatInfo();
        result.path = strPath;
        // getTotalBytes, getFreeBytes and getAvailableBytes exist only from API 18
        // (JELLY_BEAN_MR2).
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            result.total_size = stat.getTotalBytes();
            result.free_size = stat.getFreeBytes();
            result.available_size = stat.getAvailableBytes();
        }
        else
        {
            result.total_size = -1;
            result.free_size = -1;
            result.available_size = -1;
        }
        return result;
    }

    public static String MakeCompressNumber(long iNum)
    {
        float scaledNum = iNum;
        int unitIndex = 0; // 记录单位下标
        // Divides while the value is above 1024 and a larger unit remains. Example: 1536 becomes
        // 1.5 after one step, giving " 1.50 KB"; exactly 1024 stays " 1024.00 B", and -1 gives "
        // -1.00 B".
        while(scaledNum>1024f&& unitIndex<units.length-1)
        {
            scaledNum /= 1024f;
            unitIndex++;
        }
        // The output starts with a space and uses the default locale's decimal mark.
        return String.format(" %.2f %s",scaledNum,units[unitIndex]);
    }
}
