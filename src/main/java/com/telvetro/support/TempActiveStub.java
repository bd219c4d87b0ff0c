/*
 * Holds the temp active id along with its creation and last-change times. New seeds the id from
 * the MD5 of the creation milliseconds followed by a fixed salt.
 */
package com.telvetro.support;

import com.telvetro.jean.DateHelper;
import com.telvetro.jean.Md5Helper;

final class TempActiveStub {
    private static final String SALT = "TempActiveStub";

    public static final TempActiveStub New() {
        TempActiveStub output = new TempActiveStub();
        output.create_tsms = DateHelper.getCurUtcMs();
        output.ChangeTempActiveId(Md5Helper.md5(output.create_tsms + SALT));
        return output;
    }

    public long create_tsms;
    public long last_modify_tsms;
    public String temp_active_id;

    /**
     * Every id change also stamps last_modify_tsms with the current time.
     */
    public void ChangeTempActiveId(String tempActiveId) {
        this.temp_active_id = tempActiveId;
        this.last_modify_tsms = DateHelper.getCurUtcMs();
    }
}
