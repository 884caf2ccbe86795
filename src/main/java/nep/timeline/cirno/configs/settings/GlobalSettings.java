/*
 * Groups global tuning values: an integer netlinkUnit and a MemorySettings instance created with
 * defaults.
 */
package nep.timeline.cirno.configs.settings;

import nep.timeline.cirno.memory.MemorySettings;

/**
 * Global tuning options.
 */
public class GlobalSettings {
    public int netlinkUnit;
    public MemorySettings memory = new MemorySettings();
}
