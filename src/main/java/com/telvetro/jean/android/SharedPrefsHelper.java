/*
 * Stores strings in a named SharedPreferences file with both key and value run through DesUtil,
 * and reads them back. Every public method also uses the file name as desKey, so each file is tied
 * to its own cipher key. A value is stored as the cipher of key + desKey + value, and readers
 * strip that prefix by length. Set and Remove turn cipher errors into RuntimeException, a single
 * Get returns null, GetAll skips the failing entry, and the key-set read fails as a whole.
 */
package com.telvetro.jean.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telvetro.jean.DesUtil;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SharedPrefsHelper
{
    public static void SetSharedPrefs_WithDes(String strPrefsKey,String key,String value)
    {
        // The file name doubles as desKey.
        SetSharedPrefs_WithDes(strPrefsKey,key,value,strPrefsKey);
    }
    private static void SetSharedPrefs_WithDes(String strPrefsKey,String key,String value,String desKey)
    {
        SharedPreferences prefs = ApplicationHelper.getApp().getSharedPreferences(strPrefsKey,Context.MODE_PRIVATE);
        try
        {
            // Lookups work only if encrypting the same key with the same desKey yields the same
            // text each time, since Get and Remove re-encrypt the plain key to find the entry.
            String encryptedKey = DesUtil.encrypt_FromPlainText_ToEncryptedBase64(key, desKey);
            // Example: key "name", desKey "user" and value "Tom" give plaintext "nameuserTom";
            // readers drop the first 8 characters to get "Tom".
            String encryptedValue = DesUtil.encrypt_FromPlainText_ToEncryptedBase64(key + desKey + value, desKey); // 把key混入value中
            // commit writes synchronously before returning.
            prefs.edit().putString(encryptedKey, encryptedValue).commit();
        } catch (NoSuchPaddingException e)
        {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        } catch (BadPaddingException e)
        {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e)
        {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e)
        {
            throw new RuntimeException(e);
        }
    }
    public static String GetSharedPrefs_WithDes(String strPrefsKey,String key)
    {
        return GetSharedPrefs_WithDes(strPrefsKey,key,strPrefsKey);
    }
    private static String GetSharedPrefs_WithDes(String strPrefsKey,String key,String desKey)
    {
        SharedPreferences prefs = ApplicationHelper.getApp().getSharedPreferences(strPrefsKey, Context.MODE_PRIVATE);
        try
        {
            String encryptedKey = DesUtil.encrypt_FromPlainText_ToEncryptedBase64(key, desKey);
            String v = prefs.getString(encryptedKey, "");
            // The "" default combined with isEmpty turns a missing key into null.
            if(TextUtils.isEmpty(v))
            {
                return null;
            }
            v = DesUtil.decrypt_FromEncryptedBase64_ToPlainText(v,desKey);
            // Only the prefix length is used; its content is not compared.
            v = v.substring((key+desKey).length());
            return v;
        }
        catch(NoSuchPaddingException e)
        {
            // Each cipher or decoding failure returns null, just like a missing key.
            return null;
        } catch (NoSuchAlgorithmException e)
        {
            return null;
        } catch (BadPaddingException e)
        {
            return null;
        } catch (IllegalBlockSizeException e)
        {
            return null;
        } catch (InvalidAlgorithmParameterException e)
        {
            return null;
        } catch (InvalidKeyException e)
        {
            return null;
        } catch (IOException e)
        {
            return null;
        }
    }

    public static void RemoveSharedPrefs_WithDes(String strPrefsKey,String key)
    {
        RemoveSharedPrefs_WithDes(strPrefsKey,key,strPrefsKey);
    }
    private static void RemoveSharedPrefs_WithDes(String strPrefsKey,String key,String desKey)
    {
        SharedPreferences prefs = ApplicationHelper.getApp().getSharedPreferences(strPrefsKey,Context.MODE_PRIVATE);
        try
        {
            // Encrypted the same way as in the writer so the stored entry matches; nothing is
            // decrypted here.
            key = DesUtil.encrypt_FromPlainText_ToEncryptedBase64(key, desKey);
            prefs.edit().remove(key).commit();
        }
        catch (NoSuchPaddingException e)
        {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        } catch (BadPaddingException e)
        {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e)
        {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static Map<String,String> GetAllSharedPrefs_WithDes(String strPrefsKey)
    {
        return GetAllSharedPrefs_WithDes(strPrefsKey,strPrefsKey);

    }
    private static Map<String,String> GetAllSharedPrefs_WithDes(String strPrefsKey,String desKey)
    {
        SharedPreferences prefs = ApplicationHelper.getApp().getSharedPreferences(strPrefsKey, Context.MODE_PRIVATE);
        // Holds every entry in the file, including any not written through this class.
        Map<String,?> tempMap =prefs.getAll();
        Map<String,String> destMap = new HashMap<String,String>()
        ;
        for(Map.Entry<String,?> entry : tempMap.entrySet())
        {
            try
            {
                // An entry whose key or value fails to decrypt is skipped by the empty catches, so
                // the map can hold fewer entries than the file.
                String k = DesUtil.decrypt_FromEncryptedBase64_ToPlainText(entry.getKey(),desKey);
                // The cast expects String values; a non-string value would throw
                // ClassCastException, which is not caught.
                String v = DesUtil.decrypt_FromEncryptedBase64_ToPlainText((String)entry.getValue(),desKey);
                // The prefix length comes from the decrypted key, matching the writer's key +
                // desKey prefix.
                v = v.substring((k+desKey).length());
                destMap.put(k, v);
            }
            catch(NoSuchPaddingException e){}
            catch (NoSuchAlgorithmException e){}
            catch (BadPaddingException e){}
            catch (IllegalBlockSizeException e){}
            catch (InvalidAlgorithmParameterException e){}
            catch (InvalidKeyException e){}
            catch (IOException e){}
        }
        return destMap;
    }

    public static Set<String> GetAllSharedPrefKeySet_WithDes(String strPrefsKey)
    {
        return GetAllSharedPrefKeySet_WithDes(strPrefsKey,strPrefsKey);
    }
    private static Set<String> GetAllSharedPrefKeySet_WithDes(String strPrefsKey,String desKey)
    {
        SharedPreferences prefs = ApplicationHelper.getApp().getSharedPreferences(strPrefsKey, Context.MODE_PRIVATE);
        Map<String, ?> tempMap = prefs.getAll();
        Set<String> destSet = new HashSet<String>();
        try
        {
            // The try wraps the whole loop, so one undecryptable key aborts the call with
            // RuntimeException instead of being skipped.
            for (Map.Entry<String, ?> entry : tempMap.entrySet())
            {
                // Only keys are decrypted; values are never read.
                String k = DesUtil.decrypt_FromEncryptedBase64_ToPlainText(entry.getKey(), desKey);
                destSet.add(k);
            }
        }
        catch (NoSuchPaddingException e) {throw new RuntimeException(e);}
        catch (NoSuchAlgorithmException e) {throw new RuntimeException(e);}
        catch (BadPaddingException e){throw new RuntimeException(e);}
        catch (IllegalBlockSizeException e){throw new RuntimeException(e);}
        catch (InvalidAlgorithmParameterException e){throw new RuntimeException(e);}
        catch (InvalidKeyException e){throw new RuntimeException(e);}
        catch (IOException e) {throw new RuntimeException(e);}
        return destSet;
    }
}
