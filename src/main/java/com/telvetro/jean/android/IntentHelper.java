/*
 * Stores and reads one Serializable extra per class on an Intent, using that class's fully
 * qualified name as the extra key.
 */
package com.telvetro.jean.android;

import android.content.Intent;

import java.io.Serializable;

public class IntentHelper
{
    public static <T extends Serializable> Intent New(T arg)
    {
        Intent intent = new Intent();
        PutExtra(intent,arg);
        return intent;
    }

    public static <T extends Serializable> void PutExtra(Intent intent,T arg)
    {
        // The key comes from the runtime class, so GetExtra needs that exact class, not a
        // supertype; a second value of the same class throws.
        String strKey = arg.getClass().getName();
        if(true==intent.hasExtra(strKey))
        {
            throw new IllegalArgumentException("Duplicated Key: "+strKey);
        }
        intent.putExtra(strKey,arg);
    }

    public static <T extends Serializable> T GetExtra(Intent intent,Class<T> clazz)
    {
        return (T)intent.getSerializableExtra(clazz.getName());
    }
}
