package com.welvitro.ready.testserver;

/**
 * The licensed limits: how many executions may run at once and how many test cases may run a day.
 */
public class UsageLimits {

    private final int allowedConcurrentUsers;
    private final int dailyExecutionsQuota;

    /**
     * Values are stored as given, with no range check, so zero or negative limits pass through.
     */
    public UsageLimits(int allowedConcurrentUsers, int dailyExecutionsQuota) {
        this.allowedConcurrentUsers = allowedConcurrentUsers;
        this.dailyExecutionsQuota = dailyExecutionsQuota;
    }

    public int getAllowedConcurrentUsers() {
        return allowedConcurrentUsers;
    }

    public int getDailyExecutionsQuota() {
        return dailyExecutionsQuota;
    }
}
