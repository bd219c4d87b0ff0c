/* Stand-in for the channel game SDK (sign-in, exit dialog, billing); see README. */
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfo {
    private String cpOrderId;
    private String cpUserInfo;
    private int amount;

    public void setCpOrderId(String cpOrderId) { this.cpOrderId = cpOrderId; }

    public String getCpOrderId() { return cpOrderId; }

    public void setCpUserInfo(String cpUserInfo) { this.cpUserInfo = cpUserInfo; }

    public String getCpUserInfo() { return cpUserInfo; }

    /** In yuan. */
    public void setAmount(int amount) { this.amount = amount; }

    public int getAmount() { return amount; }
}
