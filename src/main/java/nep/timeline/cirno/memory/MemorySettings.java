package nep.timeline.cirno.memory;

/**
 * Fields are read afresh on every sample, after sanitize has clamped them in place.
 */
public class MemorySettings {
    public boolean enabled = true;
    // dryRun 打开时只记日志, 不实际回收
    public boolean dryRun = false;
    // 两档回收策略开关
    public boolean enableReclaim = true;
    public boolean enableCompact = true;
    // memory.reclaim 是否允许使用 swap
    public boolean useSwapReclaim = false;
    // true 时只回收已冻结的应用; false 时也回收未冻结的后台应用
    public boolean frozenOnly = true;
    // 采样间隔 (ms)
    public int sampleIntervalMs = 5000;
    // 压力阈值 (PSI avg10), 达到时为中等压力
    public double psiSomeThreshold = 5.0;
    // 高压乘数, 压力 >= threshold * highMultiplier 时为高压
    public double psiHighMultiplier = 2.0;
    // 停止阈值 (PSI avg10), 多轮回收中压力降到此值及以下时提前结束
    public double psiStopThreshold = 1.0;
    // 回收轮冷却 (ms), 避免连续回收
    public int cooldownMs = 15000;
    // 高压时每次回收最多执行的轮数
    public int maxRoundsPerCycle = 2;
    // 每轮最多回收的应用数
    public int maxAppsPerRound = 4;
    // 当前 cgroup 占用 < 该值时不回收
    public long minCgroupBytes = 32L * 1024 * 1024;
    // 每个应用的回收预算上限 (bytes)
    public long maxBytesPerApp = 128L * 1024 * 1024;
    // 回收目标占当前占用的比例 (0~1)
    public double reclaimRatio = 0.10d;
    // 仅在屏幕关闭时自动回收
    public boolean screenOffOnly = false;
    // 前台防护: 限制 top-app 的 memory.high
    public boolean foregroundGuard = false;
    // 前台防护使用的 memory.high 比例
    public double foregroundHighRatio = 0.80d;
    // 对前台可见应用的进程做冷页压缩
    public boolean foregroundColdCompact = false;
    // 冷压缩间隔 (ms)
    public int foregroundColdIntervalMs = 30000;
    // 是否对前台 cgroup 执行 memory.reclaim
    public boolean foregroundReclaim = false;
    // 手动回收请求序号: 值变化时执行一轮回收
    public long requestSeq = 0L;

    /**
     * Order matters here. sampleIntervalMs is clamped before cooldownMs is raised to it, and
     * psiSomeThreshold is clamped before psiStopThreshold is capped by it. Example:
     * sampleIntervalMs 500 becomes 1000, then cooldownMs 800 becomes 1000.
     */
    public void sanitize() {
        if (sampleIntervalMs < 1000) sampleIntervalMs = 1000;
        if (sampleIntervalMs > 120_000) sampleIntervalMs = 120_000;
        if (cooldownMs < sampleIntervalMs) cooldownMs = sampleIntervalMs;
        if (cooldownMs > 600_000) cooldownMs = 600_000;
        // A zero or negative threshold resets to the 5.0 default.
        if (psiSomeThreshold <= 0) psiSomeThreshold = 5.0;
        if (psiSomeThreshold > 100) psiSomeThreshold = 100.0;
        if (psiHighMultiplier < 1) psiHighMultiplier = 1.0;
        if (psiHighMultiplier > 20) psiHighMultiplier = 20.0;
        if (psiStopThreshold < 0) psiStopThreshold = 0.0;
        if (psiStopThreshold > psiSomeThreshold) psiStopThreshold = psiSomeThreshold;
        if (maxRoundsPerCycle < 1) maxRoundsPerCycle = 1;
        if (maxRoundsPerCycle > 4) maxRoundsPerCycle = 4;
        if (maxAppsPerRound < 1) maxAppsPerRound = 1;
        if (maxAppsPerRound > 32) maxAppsPerRound = 32;
        if (minCgroupBytes < 0) minCgroupBytes = 0;
        if (maxBytesPerApp < 0) maxBytesPerApp = 0;
        // A non-positive ratio resets to the 0.10 default. A maxBytesPerApp of 0, by contrast, is
        // kept and gives a zero reclaim target.
        if (reclaimRatio <= 0) reclaimRatio = 0.10d;
        if (reclaimRatio > 1.0d) reclaimRatio = 1.0d;
        if (foregroundHighRatio < 0.5d) foregroundHighRatio = 0.5d;
        if (foregroundHighRatio > 0.95d) foregroundHighRatio = 0.95d;
        if (foregroundColdIntervalMs < 10_000) foregroundColdIntervalMs = 10_000;
        if (foregroundColdIntervalMs > 600_000) foregroundColdIntervalMs = 600_000;
    }
}
