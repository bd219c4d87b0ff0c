/*
 * Generic minimum, maximum and clamp over Comparable values, plus float and double clamps to the
 * range 0 to 1 that box their arguments.
 */
package com.telvetro.jean;

public class MathEx {

    @SafeVarargs
    public static <T extends Comparable<T>> T Min(T... paramArray)
    {
        // An empty argument list throws. On ties the earliest element wins, because only a
        // strictly smaller element replaces the current one.
        if(paramArray.length<=0)
        {
            throw new IllegalArgumentException("paramArray.length: "+paramArray.length);
        }

        T min=null;

        for(T i:paramArray)
        {
            if(min==null||i.compareTo(min)<0)
            {
                min=i;
            }
        }

        return min;
    }

    @SafeVarargs
    public static <T extends Comparable<T>> T Max(T... paramArray)
    {
        if(paramArray.length<=0)
        {
            throw new IllegalArgumentException("paramArray.length: "+paramArray.length);
        }

        T max=null;

        for(T i:paramArray)
        {
            if(max==null||i.compareTo(max)>0)
            {
                max=i;
            }
        }

        return max;
    }

    /**
     * The bounds may come in either order. Clamp(15, 10, 0) sorts them to 0 and 10, then Max(0,
     * 15) is 15 and Min(10, 15) is 10.
     */
    public static <T extends Comparable<T>> T Clamp(T value, T min, T max)
    {
        T sortedMin=Min(min,max);
        T sortedMax=Max(min,max);
        return Min(sortedMax,Max(sortedMin,value));//确保语义正确。
    }

    public static double Clamp01(double val)
    {
        return Clamp(val,0d,1d);
    }

    public static float Clamp01(float val)
    {
        return Clamp(val,0f,1f);
    }
}
