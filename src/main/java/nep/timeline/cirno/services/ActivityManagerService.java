package nep.timeline.cirno.services;

public class ActivityManagerService {
    /** system_server 的 ActivityManagerService 实例, 由 ActivityManagerServiceHook 设置. */
    public static volatile Object instance;
}
