/*
 * Records the screen to a file for a given number of seconds: arguments are output file, seconds,
 * then optional fps (default 30), kbps (default 4000) and matchRes (default 0). The capture size
 * is the default screen size. Vid runs on its own thread and hands each AU to the sink, which
 * appends it to the file and counts it. The main thread waits the given time, stops Vid, waits for
 * run() to return, then closes the file and prints a summary.
 */
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.FileOutputStream;

/**
 * 示例：扮演发送端，把 Vid 交来的每个 AU 依次写进文件。
 * 用法：Record 输出文件 秒数 [fps] [kbps] [matchRes]
 */
public class Record {
    public static void main(String[] args) throws Exception {
        final FileOutputStream out = new FileOutputStream(args[0]);
        long seconds = Long.parseLong(args[1]);
        int fps = args.length > 2 ? Integer.parseInt(args[2]) : 30;
        int kbps = args.length > 3 ? Integer.parseInt(args[3]) : 4000;
        int matchRes = args.length > 4 ? Integer.parseInt(args[4]) : 0;
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // A one-element-per-counter array, because the anonymous sink can only capture effectively
        // final locals but must still update the counts.
        final int[] count = new int[2]; // AU 数 / 关键帧 AU 数
        final Vid vid = new Vid(fps, kbps, matchRes, d.width, d.height, new Vid.Sink() {
            public void onAu(byte[] au, boolean keyframe) {
                try {
                    out.write(au);
                } catch (Exception e) {
                    // The write failure is rethrown unchecked so it leaves onAu.
                    throw new RuntimeException(e);
                }
                count[0]++;
                if (keyframe)
                    count[1]++;
            }

            // The sink never asks to end, so the timed stop below is what ends the recording.
            public boolean alive() {
                return true;
            }
        });
        Thread t = new Thread(new Runnable() {
            public void run() {
                vid.run();
            }
        }, "record");
        t.start();
        // The multiplication is done in long, and the join returns early if run() finishes before
        // the time is up.
        t.join(seconds * 1000L);
        vid.stop();
        // Waiting for run() to return after stop means no onAu write can race the close below.
        t.join();
        out.close();
        System.out.println(vid.encName + " " + (vid.codec == Vid.HEVC ? "HEVC" : "H264") + " " + vid.outW + "x"
                + vid.outH + ", " + count[0] + " AU, " + count[1] + " keyframe AU");
    }
}
