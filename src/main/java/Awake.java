/*
 * Keeps the machine and display awake with reference counting. The first on() starts a daemon
 * thread that sets the execution state and then waits on the class monitor. Each off() lowers the
 * count and wakes that thread at zero; the thread then clears holder and resets the state. If the
 * kernel32 call fails, broken stays set, so later on() calls only count.
 */
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;

/**
 * 推流期间防休眠：SetThreadExecutionState(ES_CONTINUOUS|ES_SYSTEM_REQUIRED|ES_DISPLAY_REQUIRED)。
 * 这个状态属于设置它的线程，而 on()/off() 可能在不同线程调用，所以由 Awake 自己的守护线程持有；
 * 最后一个 off() 时清掉状态，线程结束。非 Windows（加载不了 kernel32）只记一次日志，推流照常。
 */
final class Awake {

    private static int refs = 0; // 未配对的 on() 个数
    private static Thread holder; // 持有执行状态的线程
    private static boolean broken = false; // kernel32 不可用

    static synchronized void on() {
        refs++;
        if (holder != null || broken)
            return;
        holder = new Thread(new Runnable() {
            public void run() {
                hold();
            }
        }, "vid-awake");
        holder.setDaemon(true);
        holder.start();
    }

    static synchronized void off() {
        // The refs > 0 guard keeps an unpaired off() from driving the count negative.
        if (refs > 0 && --refs == 0)
            Awake.class.notifyAll();
    }

    private static void hold() {
        try {
            Kernel32 k = Kernel32.INSTANCE;
            k.SetThreadExecutionState(WinBase.ES_CONTINUOUS | WinBase.ES_SYSTEM_REQUIRED | WinBase.ES_DISPLAY_REQUIRED);
            synchronized (Awake.class) {
                // The loop covers spurious wakeups, and an on() that lands between notifyAll and
                // wakeup keeps the thread waiting.
                while (refs > 0)
                    Awake.class.wait();
                // Cleared under the lock, so an on() that arrives after the count reached zero
                // starts a fresh thread instead of relying on this exiting one.
                holder = null;
            }
            k.SetThreadExecutionState(WinBase.ES_CONTINUOUS); // 解除防休眠
        } catch (Throwable t) {
            synchronized (Awake.class) {
                broken = true;
                holder = null;
            }
            Vid.log("防休眠不可用（" + String.valueOf(t).replace('\n', ' ') + "），推流照常");
        }
    }
}
