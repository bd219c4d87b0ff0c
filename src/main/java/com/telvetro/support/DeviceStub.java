/*
 * Device record whose id is the MD5 of the Android id, model label, OS label, creation time and a
 * fixed suffix, joined by "|". Because the creation time is part of the input, two stubs made at
 * different milliseconds on one device get different ids.
 */
package com.telvetro.support;

import com.telvetro.jean.DateHelper;
import com.telvetro.jean.Md5Helper;
import com.telvetro.jean.android.ApplicationHelper;

import java.util.Objects;

final class DeviceStub {

    private static final String DEVICE_ID_EXPRESS_SUFFIX = "DeviceStub";

    /**
     * The fields are set before the id is derived, because create_tsms and android_id feed the
     * hash.
     */
    public static final DeviceStub New() {
        DeviceStub output = new DeviceStub();
        output.create_package_name = ApplicationHelper.getApp().getPackageName();
        output.create_tsms = DateHelper.getCurUtcMs();
        output.android_id = ApplicationHelper.getAndroidId();
        final String deviceIdExpress = output.android_id + "|"
                + ApplicationHelper.getModelLabel() + "|"
                + ApplicationHelper.getOsLabel() + "|"
                + output.create_tsms + "|"
                + DEVICE_ID_EXPRESS_SUFFIX;
        output.device_id = Md5Helper.md5(deviceIdExpress);
        return output;
    }

    public String android_id;
    public long create_tsms;
    public String create_package_name;
    public String device_id;

    /**
     * Equality compares all four fields, with Objects.equals handling nulls. hashCode uses the
     * same fields, so the two stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (null == obj || getClass() != obj.getClass()) return false;
        DeviceStub rhs = (DeviceStub) obj;
        return this.create_tsms == rhs.create_tsms
                && Objects.equals(create_package_name, rhs.create_package_name)
                && Objects.equals(android_id, rhs.android_id)
                && Objects.equals(device_id, rhs.device_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(create_package_name, create_tsms, android_id, device_id);
    }
}
