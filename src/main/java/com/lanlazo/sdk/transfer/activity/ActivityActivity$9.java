package com.lanlazo.sdk.transfer.activity;

final class ActivityActivity$9
{
    // Maps item types to the case labels used by the item switches.
    static final int[] typeSwitch = new int[ActivityActivity.ItemType.values().length];

    static {
        try {
            // Types are 1-based, hence the minus one. Each slot has its own try, so a missing
            // constant leaves just that slot at 0.
            typeSwitch[ActivityActivity.ItemType.RECEIVED - 1] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            typeSwitch[ActivityActivity.ItemType.SENT - 1] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            typeSwitch[ActivityActivity.ItemType.SENT_WITH_FILE - 1] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            typeSwitch[ActivityActivity.ItemType.DEVICE - 1] = 4;
        } catch (NoSuchFieldError ignored) {}
    }
}
