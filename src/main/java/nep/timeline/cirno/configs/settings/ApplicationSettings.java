/*
 * Stores the whitelist and the per-app options, both keyed as "package#userId". The whitelist
 * starts with two default entries, for users 0 and 999.
 */
package nep.timeline.cirno.configs.settings;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Application-scoped settings.
 */
public class ApplicationSettings {
    public Set<String> whiteApps = new LinkedHashSet<>(Set.of("com.tencent.mm#0", "com.tencent.mm#999"));
    public Map<String, AppOptions> appOptions = new LinkedHashMap<>();
}
