package com.telvetro.support;

import android.util.Log;

import com.telvetro.jean.DesUtil;
import com.telvetro.jean.FileHelper;
import com.google.gson.Gson;

import java.io.File;

/**
 * Keeps one DeviceStub, DES-encrypted as Base64 text in the external Share directory, so the id
 * outlives a reinstall and is shared by the club's apps. A stub that cannot be read is replaced by
 * a new one; one that cannot be written stays in memory for this process.
 */
public class DeviceHelper {
    private static final String TAG = DeviceHelper.class.getSimpleName();

    private static final String DEVICE_STUB_FILE_NAME = "device_stub.jdb";
    private static DeviceStub _DeviceStub = null;

    public static final synchronized String GetDeviceId() {
        if (null == _DeviceStub) {
            File file = new File(ClubHelper.GetShareDir(ClubHelper.Type.EXTERNAL_STORAGE) + "/" + DEVICE_STUB_FILE_NAME);
            try {
                String json = DesUtil.decrypt_FromEncryptedBase64_ToPlainText(FileHelper.ReadAllText_Utf8(file));
                _DeviceStub = new Gson().fromJson(json, DeviceStub.class);
            } catch (Exception e) {
                Log.w(TAG, "read " + file + ": " + e);
            }
            if (null == _DeviceStub || null == _DeviceStub.device_id) {
                _DeviceStub = DeviceStub.New();
                try {
                    FileHelper.WriteAllText_Utf8(file, DesUtil.encrypt_FromPlainText_ToEncryptedBase64(new Gson().toJson(_DeviceStub)));
                } catch (Exception e) {
                    Log.w(TAG, "write " + file + ": " + e);
                }
            }
        }
        return _DeviceStub.device_id;
    }
}
