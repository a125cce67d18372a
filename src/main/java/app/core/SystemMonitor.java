/*
 * Collects JVM and operating-system metrics from java.lang.management beans and formats them as
 * display strings in a MonitorDO. It also lists per-thread name, state and CPU time. Heap and
 * non-heap figures are shown in MB, OS memory and swap in GB, and CPU loads as percentages. The
 * CPU, OS memory, swap, arch, OS name and app name fields are filled only when the platform bean
 * implements the com.sun.management extension; otherwise they stay unset.
 */
package app.core;

import com.velsavan.domain.MonitorDO;
import com.velsavan.domain.ThreadDO;
import com.velsavan.kit.ConfigKit;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 系统监控工具类，采集 JVM 运行指标。
 * 内存使用量通过 {@link MemoryMXBean} 获取堆/非堆内存详情；
 * CPU 负载、系统内存和交换空间通过 {@link OperatingSystemMXBean}（com.sun.management 扩展）获取。
 */
public final class SystemMonitor {

    /**
     * Pattern "0.0" gives one fraction digit with the default HALF_EVEN rounding. For example
     * 268435456 bytes / 0x100000 gives "256.0", and 0.25 becomes "0.2".
     */
    private final static DecimalFormat decimalFormat = new DecimalFormat("0.0");

    /**
     * 采集当前 JVM 和操作系统监控信息。
     * 指标包括：CPU 负载（系统级和进程级）、堆/非堆内存用量、物理内存、
     * 交换空间、系统架构、应用名称、运行时长。
     *
     * @return 监控数据对象
     */
    public static MonitorDO collectMonitorInfo() {
        MonitorDO monitorDO = new MonitorDO();
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage memoryUsage = memoryMXBean.getHeapMemoryUsage();
        MemoryUsage nonheapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
        // 以 MB 为单位报告内存，0x100000 = 1048576 = 1024 * 1024，即字节到 MB 的换算
        long heapUseMemory = memoryUsage.getUsed();
        long heapMaxMemory = memoryUsage.getMax();
        long nonheapUseMemory = nonheapMemoryUsage.getUsed();
        long nonheapMaxMemory = nonheapMemoryUsage.getMax();
        String heapUseMemoryInfo = decimalFormat.format(1.0 * heapUseMemory / 0x100000)+"MB";
        String heapMaxMemoryInfo = decimalFormat.format(1.0 * heapMaxMemory / 0x100000)+"MB";
        String nonheapUseMemoryInfo = decimalFormat.format(1.0 * nonheapUseMemory / 0x100000)+"MB";
        // 非堆内存 max 可能为 -1（无上限），展示为 "-"
        String nonheapMaxMemoryInfo = nonheapMaxMemory == -1 ? "-" : decimalFormat.format(1.0 * nonheapMaxMemory / 0x100000)+"MB";
        monitorDO.setUsedHeapMemoryInfo(heapUseMemoryInfo);
        monitorDO.setMaxHeapMemoryInfo(heapMaxMemoryInfo);
        monitorDO.setUsedNonHeapMemoryInfo(nonheapUseMemoryInfo);
        monitorDO.setMaxNonHeapMemoryInfo(nonheapMaxMemoryInfo);
        // 事件队列当前大小
        monitorDO.setQueueSize(EventBusKit.getQueueSize());
        // 运行时长，换算为小时
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // Uptime is in milliseconds, e.g. 5,400,000 ms / 1000 / 3600 gives "1.50" hours.
        double runHours = runtimeMXBean.getUptime()/1000.0/3600;
        monitorDO.setHours(String.format("%.2f", runHours));
        // 操作系统信息使用扩展接口 com.sun.management.OperatingSystemMXBean
        // 内存单位为 GB：0x40000000 = 1073741824 = 1024 * 1024 * 1024
        OperatingSystemMXBean osmxb = ManagementFactory.getOperatingSystemMXBean();
        // Without the extension interface, the fields set in this block stay unset on the returned
        // object.
        if (osmxb instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) osmxb;
            // CPU 负载以百分比形式展示（0.0~1.0 乘以 100）
            double systemCpuLoad = sunOs.getCpuLoad();
            // getCpuLoad returns a value in 0.0 to 1.0, or a negative one when unavailable, which
            // is formatted as is, e.g. 0.423 gives "42.3%".
            String systemCpuLoadInfo = decimalFormat.format(systemCpuLoad * 100) + "%";
            monitorDO.setCpuLoadInfo(systemCpuLoadInfo);
            double processCpuLoad = sunOs.getProcessCpuLoad();
            String processCpuLoadInfo = decimalFormat.format(processCpuLoad * 100) + "%";
            monitorDO.setProcessCpuLoadInfo(processCpuLoadInfo);
            long totalMemory = sunOs.getTotalMemorySize();
            long freeMemory = sunOs.getFreeMemorySize();
            // 17179869184 bytes / 0x40000000 gives "16.0GB".
            String totalMemoryInfo = decimalFormat.format(1.0 * totalMemory / 0x40000000)+"GB";
            String freeMemoryInfo = decimalFormat.format(1.0 * freeMemory / 0x40000000)+"GB";
            String useMemoryInfo = decimalFormat.format(1.0 * (totalMemory - freeMemory) / 0x40000000)+"GB";
            // Ratio of used to total memory: total 16 GB with 4 GB free gives "75.0%".
            String memoryUseRatio =decimalFormat.format(1.0 * (totalMemory - freeMemory) / totalMemory *100)+ "%";
            monitorDO.setTotalMemoryInfo(totalMemoryInfo);
            monitorDO.setFreeMemoryInfo(freeMemoryInfo);
            monitorDO.setUseMemoryInfo(useMemoryInfo);
            monitorDO.setMemoryUseRatioInfo(memoryUseRatio);
            // 交换空间
            long freeSwap = sunOs.getFreeSwapSpaceSize();
            long totalSwap = sunOs.getTotalSwapSpaceSize();
            String freeSwapInfo = decimalFormat.format(1.0 * freeSwap / 0x40000000)+"GB";
            String totalSwapInfo = decimalFormat.format(1.0 * totalSwap / 0x40000000)+"GB";
            String useSwapInfo = decimalFormat.format(1.0 * (totalSwap - freeSwap) / 0x40000000)+"GB";
            // When no swap is configured, a ratio of 0 is shown ("0.0%") instead of dividing by
            // zero.
            String swapUseRatio = decimalFormat.format(totalSwap == 0 ? 0 : 1.0 * (totalSwap - freeSwap) / totalSwap*100)+ "%";
            monitorDO.setFreeSwapSpaceInfo(freeSwapInfo);
            monitorDO.setTotalSwapSpaceInfo(totalSwapInfo);
            monitorDO.setUseSwapSpaceInfo(useSwapInfo);
            monitorDO.setSwapUseRatioInfo(swapUseRatio);
            String arch = sunOs.getArch();
            String osName = sunOs.getName();
            monitorDO.setArch(arch);
            monitorDO.setName(osName);
            String appName = ConfigKit.appName();
            monitorDO.setAppName(appName);
        }

        return monitorDO;
    }

    /**
     * 采集当前 JVM 中所有线程的信息。
     * 排除名称含 smart- 的线程。
     *
     * @return 线程信息列表
     */
    public static List<ThreadDO> listThreadInfo() {
        ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
        long[] threadIds = tmx.getAllThreadIds();
        // Without a depth argument the infos carry no stack traces.
        ThreadInfo[] threadInfos = tmx.getThreadInfo(threadIds);
        List<ThreadDO> threads = new ArrayList<>(threadIds.length);
        for (ThreadInfo threadInfo : threadInfos) {
            // A thread that ended after getAllThreadIds has no info.
            if (threadInfo == null) {
                continue;
            }
            String threadName = threadInfo.getThreadName();
            // Threads whose name contains "smart-" are left out of the list.
            if(threadName.contains("smart-")) {
                continue;
            }
            ThreadDO thread = new ThreadDO();
            thread.setThreadId(threadInfo.getThreadId());
            thread.setThreadName(threadName);
            thread.setThreadState(threadInfo.getThreadState());
            // CPU 时间从纳秒转换为毫秒（1000000 纳秒 = 1 毫秒）
            thread.setCpuTime((double)tmx.getThreadCpuTime(threadInfo.getThreadId())/1000000);
            threads.add(thread);
        }
        return threads;
    }

    /**
     * 查找指定 ID 的线程，找到即返回，不做其他处理。
     *
     * @param threadId 线程 ID
     */
    public static void checkThreadExists(long threadId) {
        Map<Thread, StackTraceElement[]> threadMap = Thread.getAllStackTraces();
        Set<Thread> threads = threadMap.keySet();
        for(Thread t : threads) {
            if(t.getId() == threadId) {
                return;
            }
        }
    }
}
