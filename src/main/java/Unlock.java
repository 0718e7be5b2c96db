/*
 * Stops idle locking by moving the mouse to its current position through a daemon thread, using
 * the same reference counting as Awake. sessionOn() starts the thread for the first session. The
 * thread nudges at once, then waits up to 30 seconds or until sessionOff() notifies at zero. It
 * exits once the count is zero. If Robot fails, broken is set and later calls only count.
 */
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;

/**
 * 推流期间防锁屏：SetThreadExecutionState 挡不住屏保/空闲锁屏，
 * 所以守护线程把鼠标「移到原地」重置用户空闲计时，立刻一次、之后每 30 秒一次；
 * 最后一个 sessionOff() 时线程结束。拿不到 Robot（无头、无显示器）只记一次日志，推流照常。
 */
final class Unlock {

    private static int refs = 0; // 未配对的 sessionOn() 个数
    private static Thread holder; // 定时挪鼠标的线程
    private static boolean broken = false; // Robot 不可用

    static synchronized void sessionOn() {
        refs++;
        if (holder != null || broken)
            return;
        holder = new Thread(new Runnable() {
            public void run() {
                nudge();
            }
        }, "vid-unlock");
        holder.setDaemon(true);
        holder.start();
    }

    static synchronized void sessionOff() {
        if (refs > 0 && --refs == 0)
            Unlock.class.notifyAll();
    }

    private static void nudge() {
        try {
            Robot r = new Robot();
            while (true) {
                Point p = MouseInfo.getPointerInfo().getLocation();
                r.mouseMove(p.x, p.y); // 零距离移动，重置空闲计时
                synchronized (Unlock.class) {
                    // If the count is already zero, the wait is skipped and the thread exits right
                    // away.
                    if (refs > 0)
                        Unlock.class.wait(30000L);
                    // A timeout with sessions still open falls through to another nudge; a count
                    // of zero ends the thread.
                    if (refs == 0) {
                        holder = null;
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            synchronized (Unlock.class) {
                broken = true;
                holder = null;
            }
            Vid.log("防锁屏不可用（" + String.valueOf(t).replace('\n', ' ') + "），推流照常");
        }
    }
}
