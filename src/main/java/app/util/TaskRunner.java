/*
 * Keeps app-wide executors in static fields: a cached pool, a three-thread scheduled pool, a fixed
 * pool with one thread more than the processor count, a main-thread Handler and a monitored
 * executor from CaptureExecutors. The static initializer builds the pools first, then the Handler
 * and the submitter. initPools and shutdownPools replace or stop the pools, and executeFixed and
 * sendNotification rebuild their executor when it is null or shut down, while the other submit
 * methods only skip a null pool. The statistics getters read the monitor and the fixed pool and
 * return 0 when they are absent.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * TaskRunner 是应用的线程池与调度中枢，全部为静态成员，便于在任意组件/回调中直接调用。
 * 它管理缓存线程池、定时线程池、定长线程池、主线程 Handler 与任务提交器，
 * 并通过 {@link CaptureExecutors} 创建的监控执行器提供执行统计。
 */
public class TaskRunner {

    /**
     * Public and non-final so initPools can replace them; a caller holding an old reference keeps
     * the old executor.
     */
    public static ExecutorService cachedPool;
    public static ScheduledExecutorService scheduledPool;
    public static ExecutorService fixedPool;
    /**
     * executeSerial 使用的执行器，本类不创建；为 null 时提交的任务被忽略。
     */
    public static ExecutorService serialExecutor;

    /**
     * 监控执行器：由 CaptureExecutors 创建，任务异常时写入日志，并提供运行统计。
     */
    public static volatile CaptureExecutors.CaptureTaskExecutor monitor;

    /** 直接暴露的主线程上下文，用于快速回调到 UI 层。 */
    public static final Handler mainHandler;

    /** 任务提交器，sendNotification 通过它生成并提交任务。 */
    public static final SerialTaskSubmitter timer;

    static {
        // initPools runs before mainHandler and timer are assigned; its shutdownPools call finds
        // every field null on this first run.
        initPools();
        mainHandler = new Handler(Looper.getMainLooper());
        timer = new SerialTaskSubmitter();
    }

    /**
     * 关闭现有执行器后重建执行器集合与监控执行器。
     */
    public static void initPools() {
        // Old executors are stopped with shutdownNow, which drops their queued tasks and
        // interrupts running ones.
        shutdownPools();
        cachedPool = Executors.newCachedThreadPool();
        scheduledPool = Executors.newScheduledThreadPool(3);
        // E.g. 4 processors give 5 threads.
        fixedPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
        monitor = createMonitor();
    }

    /**
     * 通过 timer 提交由工厂创建的任务，任务在监控执行器上运行；监控执行器为空或已关闭时先重建。
     */
    public static long sendNotification(TimedTaskFactory factory) {
        // The long from timer.submitNext is returned unchanged; the second lambda decides that
        // each produced task runs on the monitor.
        return timer.submitNext(factory::create, task -> {
            if (monitor == null || monitor.isShutdown()) {
                // Checked again under the class lock so that concurrent callers build only one
                // replacement; monitor is volatile, so other threads see the new instance.
                synchronized (TaskRunner.class) {
                    if (monitor == null || monitor.isShutdown()) {
                        monitor = createMonitor();
                    }
                }
            }
            monitor.execute(task);
        });
    }

    /**
     * 提交普通任务（无延迟），使用可变线程池。
     */
    public static void submitCached(Runnable r) {
        // Only null is checked here; unlike executeFixed, a shut-down pool is not rebuilt.
        if (cachedPool != null) cachedPool.submit(r);
    }

    /**
     * 提交普通任务，使用定长线程池，超过线程数自动排队；线程池为空或已关闭时先重建。
     */
    public static void executeFixed(Runnable r) {
        if (fixedPool == null || fixedPool.isShutdown()) {
            synchronized (TaskRunner.class) {
                if (fixedPool == null || fixedPool.isShutdown()) {
                    fixedPool = Executors.newFixedThreadPool(
                            Runtime.getRuntime().availableProcessors() + 1);
                }
            }
        }
        fixedPool.execute(r);
    }

    /** 在定时线程池上立即执行任务。 */
    public static void executeScheduled(Runnable r) {
        if (scheduledPool != null) scheduledPool.execute(r);
    }

    /** 提交到 serialExecutor；未设置时忽略。 */
    public static void executeSerial(Runnable r) {
        if (serialExecutor != null) serialExecutor.execute(r);
    }

    /** 投递任务到主线程。 */
    public static void postToMain(Runnable r) {
        mainHandler.post(r);
    }

    /** 通过主线程执行延迟任务。 */
    public static void postMainDelayed(long delayMs, Runnable r) {
        // The delay comes first here, while scheduleDelayed takes the task first.
        mainHandler.postDelayed(r, delayMs);
    }

    /**
     * 在定时线程池安排延迟任务（毫秒）。
     */
    public static void scheduleDelayed(Runnable r, long delayMs) {
        if (scheduledPool != null) {
            scheduledPool.schedule(r, delayMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 停止监控执行器。
     */
    public static void stopVisibilityMonitor() {
        if (monitor != null) {
            // shutdown lets already submitted tasks finish, unlike the shutdownNow in
            // shutdownPools; the next sendNotification then builds a new monitor.
            monitor.shutdown();
        }
    }

    /** 创建监控执行器，在异常时写入调试日志。 */
    public static CaptureExecutors.CaptureTaskExecutor createMonitor() {
        // Only the exception's simple class name is logged.
        return CaptureExecutors.newExecutor(ex ->
                FileLogger.getInstance().logDebug("V3任务异常 type=%s", ex.getClass().getSimpleName())
        );
    }

    /**
     * 关闭全部执行器与监控执行器。
     */
    public static void shutdownPools() {
        if (cachedPool != null) cachedPool.shutdownNow();
        if (scheduledPool != null) scheduledPool.shutdownNow();
        if (fixedPool != null) fixedPool.shutdownNow();
        if (monitor != null) monitor.shutdownNow();
    }

    // ===== 任务调度监控统计方法 =====

    /** 监控执行器中正在运行的任务数。 */
    public static int getRunningTasks() {
        return monitor == null ? 0 : monitor.getActiveCount();
    }

    public static long getTotalTime() {
        // Returns the monitor's getCoalescedCount, or 0 without a monitor.
        return monitor == null ? 0 : monitor.getCoalescedCount();
    }

    public static long getCompletedTime() {
        // Returns the monitor's getEvictedCount, or 0 without a monitor.
        return monitor == null ? 0 : monitor.getEvictedCount();
    }

    public static int getErrorCount() {
        return monitor == null ? 0 : monitor.getControlTaskCount();
    }

    public static int getFailureCount() {
        return monitor == null ? 0 : monitor.countReady();
    }

    public static int getPendingCount() {
        return monitor == null ? 0 : monitor.snapshotQueue().size();
    }

    /** 定长线程池的活跃线程数。 */
    public static int getActiveThreads() {
        // Executors.newFixedThreadPool returns a ThreadPoolExecutor, so the fallback to 0 applies
        // only when fixedPool is null or has been replaced by another executor type.
        return fixedPool instanceof ThreadPoolExecutor ? ((ThreadPoolExecutor) fixedPool).getActiveCount() : 0;
    }

    /** 定长线程池中排队的任务数。 */
    public static int getQueuedTasks() {
        return fixedPool instanceof ThreadPoolExecutor ? ((ThreadPoolExecutor) fixedPool).getQueue().size() : 0;
    }

    /**
     * 任务工厂，根据传入的 long 值创建 {@link CaptureExecutors.KeyedTask}，供 sendNotification 使用。
     */
    @FunctionalInterface
    public interface TimedTaskFactory {
        CaptureExecutors.KeyedTask create(long value);
    }
}
