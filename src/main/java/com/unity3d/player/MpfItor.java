/*
 * Turns a string into a stream of bits: each character's low byte is read from bit 0 up to bit 7,
 * and after the last character eight more false values follow before the iterator ends.
 */
package com.unity3d.player;

import android.util.Log;

import com.telvetro.hotso.HotSoResolver;

import java.util.Iterator;

public class MpfItor implements Iterator<Boolean> {

    protected static final String TAG = MpfItor.class.getSimpleName();
    protected HotSoResolver hotSoResovler;

    // 字符串的 index
    private int iCharIndex = 0;
    // 比特 index 位, bit
    private int iBitIndex = 0;
    private String strData;

    protected MpfItor(String strData){
        this.strData = strData;
        Log.d(TAG,"strData: "+ this.strData);
    }

    @Override
    public boolean hasNext() {
        // Allowing one index past the end means a string of length n yields (n+1)*8 values.
        return iCharIndex < strData.length()+1;
    }

    @Override
    public Boolean next() {

        boolean result = false;

        if( iCharIndex < strData.length()){

            //字符 --> byte b char
            byte bSrc = (byte) strData.charAt(iCharIndex);

            // 取出具体的 bit 0,1
            byte bitMask = (byte) ( 1 << iBitIndex );
            // Example: a character with value 5 yields true, false, true, then five false.
            byte maskedBit = (byte) (bSrc & bitMask);
            if(maskedBit != 0)
            {
                result = true;
            }
        }
        // 刚好遍历到最后一个字节，处理多余的最后一个字节时
        else if(iCharIndex==strData.length())
        {
            result = false;
        }
        else
        {
            // Reached only if next is called after hasNext has returned false.
            throw new RuntimeException("超出了边界");
        }

        // 移动到具体的bit
        ++iBitIndex;

        // 字节移动到下一个字符
        if (iBitIndex > 7) {
            ++iCharIndex;
            // 重置 bit 移动到字符的开始位置
            iBitIndex = 0;
        }

        return result;
    }
}
