/*
 * Keeps a listener object set through setInstance and calls its removeAlarmsForUid by reflection
 * with an app's uid, logging each removal; calls before setInstance do nothing.
 */
package nep.timeline.cirno.utils;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.reflect.CakeReflection;

public class ForceAppStandbyListener {
    private static Object instance;

    public static void setInstance(Object instance) {
        ForceAppStandbyListener.instance = instance;
    }

    public static void removeAlarmsForUid(AppRecord app) {
        // Read once into a local so the null check and the call use the same object.
        Object instance = ForceAppStandbyListener.instance;
        if (instance == null) {
            return;
        }
        CakeReflection.callMethod(instance, "removeAlarmsForUid", app.getUid());
        Log.d(app.getPackageNameWithUser() + " 移除Alarms");
    }
}
