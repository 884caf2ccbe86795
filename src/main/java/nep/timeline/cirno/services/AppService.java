package nep.timeline.cirno.services;

import android.content.pm.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nep.timeline.cirno.configs.checkers.AppConfigs;
import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.utils.PKGUtils;

/** The AppRecord of every package and user that has run, keyed as AppConfigs.key. */
public class AppService {
    private static final Map<String, AppRecord> APPS = new ConcurrentHashMap<>();

    public static List<AppRecord> getAll() {
        return new ArrayList<>(APPS.values());
    }

    public static AppRecord get(String packageName, int userId) {
        if (packageName == null) return null;
        return APPS.get(AppConfigs.key(packageName, userId));
    }

    public static List<AppRecord> getByUid(int uid) {
        List<AppRecord> list = new ArrayList<>();
        for (AppRecord record : APPS.values()) {
            if (record.getUid() == uid) list.add(record);
        }
        return list;
    }

    /** The record of the app's package and user, created on first use. */
    public static AppRecord getOrCreate(ApplicationInfo info) {
        return APPS.computeIfAbsent(AppConfigs.key(info.packageName, PKGUtils.getUserId(info.uid)), k -> new AppRecord(info));
    }
}
