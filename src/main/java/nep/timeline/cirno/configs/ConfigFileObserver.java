package nep.timeline.cirno.configs;

import android.os.FileObserver;

import java.io.File;

import nep.timeline.cirno.GlobalVars;

/**
 * Watches GlobalVars.CONFIG_DIR and reloads the config when config.json is written or replaced
 * (the app saves it through a rename).
 */
public class ConfigFileObserver extends FileObserver {
    /** FileObserver holds its observers weakly; this keeps the running one alive. */
    private static ConfigFileObserver running;

    public ConfigFileObserver() {
        super(GlobalVars.CONFIG_DIR, CLOSE_WRITE | MOVED_TO | DELETE);
    }

    @Override
    public void startWatching() {
        new File(GlobalVars.CONFIG_DIR).mkdirs();
        // 首次加载在 Hook 安装之前完成
        ConfigManager.manager.reloadIfChanged();
        running = this;
        super.startWatching();
    }

    @Override
    public void onEvent(int event, String path) {
        if (ConfigManager.CONFIG_FILE_NAME.equals(path)) {
            ConfigManager.manager.reloadIfChanged();
        }
    }
}
