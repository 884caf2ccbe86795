/*
 * Decides whether an ANR for a process object may be blocked, by resolving it through
 * ProcessService to its app record.
 */
package nep.timeline.cirno.utils;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.services.ProcessService;
import nep.timeline.cirno.virtuals.ProcessRecord;

public class AnrHelper {

    public static boolean blockANR(Object entity) {
        // Any missing link in the chain yields false, so unresolved processes keep their ANR.
        if (entity == null) {
            return false;
        }
        ProcessRecord processRecord = ProcessService.getProcessRecord(entity);
        if (processRecord == null) {
            return false;
        }
        AppRecord appRecord = processRecord.getAppRecord();
        if (appRecord == null) {
            return false;
        }
        return !appRecord.isSystem();
    }
}
