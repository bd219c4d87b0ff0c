/*
 * Keeps typed values in one encrypted preferences file: Put turns a value into JSON with Gson and
 * Get parses it back into valueCls. Storage, encryption and key handling are left to
 * SharedPrefsHelper, and every call passes strPrefsFileName as the file name.
 */
package com.telvetro.jean.android;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PrefsMap<T> {
    private static final String TAG = PrefsMap.class.getSimpleName();
    private final String strPrefsFileName;
    /**
     * Gson needs a concrete class at runtime because T is erased; a parameterized type such as a
     * List of objects loses its element type.
     */
    private Class<T> valueCls;

    public PrefsMap(String strPrefsFileName,Class<T> valueCls)
    {
        this.strPrefsFileName = strPrefsFileName;
        this.valueCls = valueCls;
    }

    public void Put(String strKey, T value)
    {
        // A null value is stored as the JSON text null, which Get parses back to null.
        String strJsonData = new Gson().toJson(value);
        PutSharedPrefs(strKey,strJsonData);
    }

    public void Remove(String strKey)
    {
        RemoveSharedPrefs(strKey);
    }

    public Set<String> GetKeySet()
    {
        // Plain keys, as decrypted by SharedPrefsHelper.
        return GetAllSharedPrefKeySet();
    }

    public Map<String,T> GetMap()
    {
        Map<String,T> map = new HashMap<String,T>();
        // Entries SharedPrefsHelper could not decrypt are already left out of this map.
        Map<String,String> tempMap = GetAllSharedPrefs();
        for(Map.Entry<String,String> entry:tempMap.entrySet())
        {
            // A null value makes the whole method return null instead of a partial map.
            if(entry.getValue()==null){return null;}
            // Unlike Get, a value that is not valid JSON for valueCls throws JsonParseException
            // out of this method.
            T o = new Gson().fromJson(entry.getValue(), valueCls);
            map.put(entry.getKey(),o);
        }
        return map;
    }

    public T Get(String strKey)
    {
        String strJsonSrc = GetSharedPrefs(strKey);
        // null for a missing key or one SharedPrefsHelper could not read.
        if(strJsonSrc==null){return null;}
        final Gson gson = new Gson();
        try{
            return gson.fromJson(strJsonSrc,valueCls);
        }
        catch (JsonParseException e)
        {
            // Unparseable stored data is logged and treated as absent.
            Log.e(TAG,"数据被污染，废弃。e: "+e.getMessage()+", strJsonSrc: "+strJsonSrc);
            return null;
        }
    }

    private void PutSharedPrefs(String key,String value){
        ApplicationHelper.getApp();
        SharedPrefsHelper.SetSharedPrefs_WithDes(strPrefsFileName, key, value);
    }
    private void RemoveSharedPrefs(String key)
    {
        ApplicationHelper.getApp();
        SharedPrefsHelper.RemoveSharedPrefs_WithDes(strPrefsFileName, key);
    }
    private String GetSharedPrefs(String key)
    {
        ApplicationHelper.getApp();
        return SharedPrefsHelper.GetSharedPrefs_WithDes(strPrefsFileName, key);
    }

    private Map<String,String> GetAllSharedPrefs()
    {
        ApplicationHelper.getApp();
        return SharedPrefsHelper.GetAllSharedPrefs_WithDes(strPrefsFileName);
    }

    private Set<String> GetAllSharedPrefKeySet()
    {
        ApplicationHelper.getApp();
        return SharedPrefsHelper.GetAllSharedPrefKeySet_WithDes(strPrefsFileName);
    }
}
