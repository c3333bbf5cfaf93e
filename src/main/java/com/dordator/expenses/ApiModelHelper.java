package com.dordator.expenses;

import android.app.NotificationChannel;

public final class ApiModelHelper {
    public static NotificationChannel createChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    public static Object systemService(ExpensesClient service, Class<?> serviceClass) {
        return service.getSystemService(serviceClass);
    }

    public static boolean shouldShowRationale(ExpensesClient activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
