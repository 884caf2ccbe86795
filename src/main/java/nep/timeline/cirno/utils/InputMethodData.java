package nep.timeline.cirno.utils;

import nep.timeline.cirno.entity.AppRecord;

public class InputMethodData {
    /** 当前输入法应用, 由输入法 Hook 设置; AppRecord.isProtected 保护它. */
    public static volatile AppRecord currentInputMethodApp;
}
