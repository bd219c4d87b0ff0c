/*
 * Keeps one temp active id, cached in memory and stored as DES-encrypted JSON in the internal
 * System directory. The first read loads the file, decrypts it and parses it. Any failure there
 * replaces the stub with a freshly generated one and saves it. Every public entry point is
 * synchronized on the class, so loading and saving do not interleave.
 */
package com.telvetro.support;

import com.telvetro.jean.DesUtil;
import com.telvetro.jean.FileHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class TempActiveHelper {
    private static final String TAG = TempActiveHelper.class.getSimpleName();

    private static final String TEMP_ACTIVE_STUB_FILE_NAME = "temp_active_stub.jdb";
    private static TempActiveStub _TempActiveStub = null;

    /**
     * Triggers the lazy load on the first call, so this call may also write the file.
     */
    public static final synchronized String GetTempActiveId() {
        return GetTempActiveStub().temp_active_id;
    }

    private static final synchronized TempActiveStub GetTempActiveStub() {
        if (null == _TempActiveStub) {
            do {
                try {
                    File file = getFile();
                    String json = FileHelper.ReadAllText_Utf8(file);
                    json = DesUtil.decrypt_FromEncryptedBase64_ToPlainText(json);
                    _TempActiveStub = new Gson().fromJson(json, TempActiveStub.class);
                    // Gson returns null for empty input, so this throw sends an empty file into
                    // the regeneration branch.
                    if (null == _TempActiveStub) {
                        throw new JsonParseException("_TempActiveStub == null");
                    }
                    break;
                } catch (IOException
                        | NoSuchPaddingException
                        | InvalidAlgorithmParameterException
                        | NoSuchAlgorithmException
                        | IllegalBlockSizeException
                        | BadPaddingException
                        | InvalidKeyException
                        | JsonParseException e) {
                    // 读取失败时重新生成并保存
                    _TempActiveStub = TempActiveStub.New();
                    // The new stub is cached before saving, so if SaveStub throws, later calls
                    // still use the in-memory stub.
                    SaveStub(_TempActiveStub);
                }
            } while (false);
        }
        return _TempActiveStub;
    }

    private static File getFile() {
        return new File(ClubHelper.GetSystemDir(ClubHelper.Type.INTERNAL_FILES) + "/" + TEMP_ACTIVE_STUB_FILE_NAME);
    }

    /**
     * Loads or creates the stub first; the id change then also refreshes last_modify_tsms and is
     * saved immediately.
     */
    public static final synchronized void SetTempActiveId(String tempActiveId) {
        TempActiveStub stub = GetTempActiveStub();
        stub.ChangeTempActiveId(tempActiveId);
        _TempActiveStub = stub;
        SaveStub(stub);
    }

    private static void SaveStub(TempActiveStub stub) {
        File file = getFile();
        // Creating the parent directories lets the save work before the System directory exists.
        file.getParentFile().mkdirs();
        String json = new Gson().toJson(stub);
        try {
            json = DesUtil.encrypt_FromPlainText_ToEncryptedBase64(json);
            FileHelper.WriteAllText_Utf8(file, json);
        } catch (NoSuchPaddingException
                | InvalidAlgorithmParameterException
                | NoSuchAlgorithmException
                | IllegalBlockSizeException
                | BadPaddingException
                | InvalidKeyException
                | JsonParseException e) {
            // Encryption failures and write failures both surface as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
