package nep.timeline.cirno.configs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.topjohnwu.superuser.io.SuFile;

import java.io.File;
import java.io.IOException;

import nep.timeline.cirno.GlobalVars;
import nep.timeline.cirno.configs.settings.ApplicationSettings;
import nep.timeline.cirno.configs.settings.GlobalSettings;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.utils.RWUtils;

/**
 * The one config file, GlobalVars.CONFIG_DIR/config.json, holding ApplicationSettings and
 * GlobalSettings. The app reads and saves it as root (readConfigSU/saveConfigSU); the module
 * reloads it when it changes (reloadIfChanged). A file that does not parse sets
 * GlobalVars.configCorrupted and keeps the settings in memory; saveConfigSU then refuses to
 * overwrite it until the flag is cleared (the memory screen's "write anyway").
 */
public class ConfigManager {
    public static final String CONFIG_FILE_NAME = "config.json";
    public static final ConfigManager manager = new ConfigManager();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final int READ_OK = 0;
    private static final int READ_MISSING = 1;
    private static final int READ_CORRUPTED = 2;

    /** lastModified and length of the file at the module's last load; -1 before the first. */
    private long loadedModified = -1L;
    private long loadedLength = -1L;

    private static final class ConfigFile {
        ApplicationSettings applicationSettings;
        GlobalSettings globalSettings;
    }

    /** True only when the file exists and parsed; false when it is missing or corrupted. */
    public synchronized boolean readConfigSU() {
        return read(new SuFile(GlobalVars.CONFIG_DIR, CONFIG_FILE_NAME)) == READ_OK;
    }

    /** False when the file on disk is corrupted (never overwritten here) or the write fails. */
    public synchronized boolean saveConfigSU() {
        if (GlobalVars.configCorrupted) return false;
        return write(new SuFile(GlobalVars.CONFIG_DIR, CONFIG_FILE_NAME));
    }

    /** Module side: reads the file again when it changed; writes the defaults when it is missing. */
    public synchronized void reloadIfChanged() {
        File file = new File(GlobalVars.CONFIG_DIR, CONFIG_FILE_NAME);
        if (!file.exists()) {
            // 配置文件还没有生成: 写出当前 (或默认) 配置, App 随后即可读取
            read(file);
            if (write(file)) {
                loadedModified = file.lastModified();
                loadedLength = file.length();
                Log.i("配置文件不存在, 已生成默认配置: " + file);
            }
            return;
        }
        long modified = file.lastModified();
        long length = file.length();
        if (modified == loadedModified && length == loadedLength) return;
        loadedModified = modified;
        loadedLength = length;
        if (read(file) == READ_CORRUPTED) {
            Log.w("配置文件解析失败, 继续使用当前配置: " + file);
        } else {
            Log.i("配置文件已重新加载");
        }
    }

    private static int read(File file) {
        String json = RWUtils.readConfig(file);
        ConfigFile config = null;
        boolean corrupted = false;
        if (json != null && !json.trim().isEmpty()) {
            try {
                config = GSON.fromJson(json, ConfigFile.class);
            } catch (RuntimeException e) {
                corrupted = true;
            }
        }
        GlobalVars.configCorrupted = corrupted;
        if (config != null) {
            GlobalVars.applicationSettings = config.applicationSettings != null ? config.applicationSettings : new ApplicationSettings();
            GlobalVars.globalSettings = config.globalSettings != null ? config.globalSettings : new GlobalSettings();
            return READ_OK;
        }
        // Missing or corrupted: the settings in memory stay; defaults only where there are none.
        if (GlobalVars.applicationSettings == null) GlobalVars.applicationSettings = new ApplicationSettings();
        if (GlobalVars.globalSettings == null) GlobalVars.globalSettings = new GlobalSettings();
        return corrupted ? READ_CORRUPTED : READ_MISSING;
    }

    private static boolean write(File file) {
        ConfigFile config = new ConfigFile();
        config.applicationSettings = GlobalVars.applicationSettings != null ? GlobalVars.applicationSettings : new ApplicationSettings();
        config.globalSettings = GlobalVars.globalSettings != null ? GlobalVars.globalSettings : new GlobalSettings();
        try {
            RWUtils.writeStringToFileSUAtomic(file, GSON.toJson(config));
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w("保存配置文件失败: " + e);
            return false;
        }
    }
}
