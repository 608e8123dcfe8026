/*
 * Enumerates the stored settings, each with a fixed number returned by getNo.
 */
package com.valsavan.luciddream.service;

public enum  SettingsKey {
    PIN(1),
    INDUCTION_DELAY(2),
    INDUCER_STARTED(3),
    INDUCER_LAST_RUN(4),
    INDUCER_CURRENT_ITERATION(5),
    INDUCER_TYPE(6),
    STRENGTH(7),
    INDUCER_INTERVAL(8),
    ITERATIONS(9),
    TEST_REMINDER_STARTED(10),
    TEST_REMINDER_LAST_RUN(11),
    TO_REALITY_CHECK_TIME(12),
    FROM_REALITY_CHECK_TIME(13),
    REALITY_TEST_COUNT(14),
    DIARY_REMINDER_TIME(15),
    DIARY_REMINDER_TIME_EXECUTED(16),
    DIARY_REMINDER_ENABLED(17),
    USE_NOTIFICATION_FOR_WILD(18),
    LANG(19);

    private int no;

    public int getNo() {
        return no;
    }

    /**
     * The number is passed explicitly, so reordering the constants leaves getNo unchanged, unlike
     * ordinal().
     */
    private SettingsKey(int no){
        this.no = no;
    }
}
