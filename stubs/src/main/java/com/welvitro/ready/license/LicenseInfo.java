// Stand-in, licence library: what a licence grants.
package com.welvitro.ready.license;

public class LicenseInfo {
    private final int dailyTestCaseExecutionsQuota;

    public LicenseInfo(int dailyTestCaseExecutionsQuota) {
        this.dailyTestCaseExecutionsQuota = dailyTestCaseExecutionsQuota;
    }

    public int getDailyTestCaseExecutionsQuota() {
        return dailyTestCaseExecutionsQuota;
    }
}
