package nep.timeline.cirno.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.virtuals.ProcessRecord;

/** Maps system_server's ProcessRecord objects to their wrappers. */
public class ProcessService {
    private static final Map<Object, ProcessRecord> PROCESSES = new ConcurrentHashMap<>();

    public static ProcessRecord getProcessRecord(Object instance) {
        if (instance == null) return null;
        return PROCESSES.get(instance);
    }

    /** Wraps a started process and adds it to its app's process list (once per host object). */
    public static ProcessRecord add(Object instance, AppRecord appRecord) {
        return PROCESSES.computeIfAbsent(instance, k -> {
            ProcessRecord record = new ProcessRecord(k, appRecord);
            appRecord.getProcessRecords().add(record);
            return record;
        });
    }

    /** Drops a process that died from the map and from its app's list. */
    public static ProcessRecord remove(Object instance) {
        if (instance == null) return null;
        ProcessRecord record = PROCESSES.remove(instance);
        if (record != null && record.getAppRecord() != null) {
            record.getAppRecord().getProcessRecords().remove(record);
        }
        return record;
    }
}
