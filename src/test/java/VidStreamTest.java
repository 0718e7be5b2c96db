/*
 * Runs Vid the way a sender does and checks what it produces. Rec stores AUs end to end and can
 * end the stream after a limit. start() runs Vid.run() on its own thread. probe() writes the
 * stored bytes to a temp file and has ffprobe report width, height and decoded frame count.
 * Matching that frame count to the AU count shows each AU carries a whole frame.
 */
import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Test;

/** 推流：Xvfb + stubs/ffmpeg 下像发送端那样用 Vid（libx265 可用）。 */
public class VidStreamTest {

    /** 发送端替身：AU 首尾相接存起来，alive() 在收满 limit 个 AU 后变 false。 */
    static class Rec implements Vid.Sink {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final int limit;
        int aus = 0;
        /**
         * Null until the first AU arrives, then holds whether that AU was a keyframe.
         */
        Boolean firstKey;

        Rec(int limit) {
            this.limit = limit;
        }

        /**
         * Synchronized because Vid calls this on its own thread while the test polls aus().
         */
        public synchronized void onAu(byte[] au, boolean keyframe) {
            if (firstKey == null)
                firstKey = keyframe;
            buf.write(au, 0, au.length);
            aus++;
        }

        public synchronized boolean alive() {
            return aus < limit;
        }

        synchronized int aus() {
            return aus;
        }
    }

    static Thread start(final Vid v) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                v.run();
            }
        });
        t.start();
        return t;
    }

    /** ffprobe 解出的「宽,高,帧数」。 */
    static String probe(Rec r, String format) throws Exception {
        File f = File.createTempFile("vid", "." + format);
        Files.write(f.toPath(), r.buf.toByteArray());
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-f", format, "-count_frames", "-show_entries",
                "stream=width,height,nb_read_frames", "-of", "csv=p=0", f.getPath()).start();
        // With csv=p=0 the single output line is width,height,frames, such as 960,540,60.
        return new Scanner(p.getInputStream()).nextLine().trim();
    }

    @Test
    public void streamsWholeFramesUntilStop() throws Exception {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // The limit never trips, so only stop() ends run().
        Rec r = new Rec(Integer.MAX_VALUE);
        // matchRes is half the screen width, so the output differs from the capture size.
        Vid v = new Vid(30, 2000, d.width / 2, d.width, d.height, r);
        Thread t = start(v);
        // Polls in 100 ms steps until 60 AUs arrive or about 60 s pass.
        for (int i = 0; i < 600 && r.aus() < 60; i++)
            Thread.sleep(100);
        v.stop();
        t.join(10000);
        assertFalse(t.isAlive());
        assertFalse(v.isAlive());
        assertEquals("libx265", v.encName);
        assertEquals(Vid.HEVC, v.codec);
        assertTrue(r.firstKey);
        // The expected size is outW by outH, not the screen size.
        assertEquals(v.outW + "," + v.outH + "," + r.aus(), probe(r, "hevc"));
    }

    @Test
    public void outputSizeFollowsMatchRes() {
        // run() is never called. With 1920x1080 and matchRes 1000, the height is 1080 × 1000 /
        // 1920 = 562.5.
        Vid v = new Vid(30, 2000, 1000, 1920, 1080, new Rec(0));
        v.stop();
        assertEquals(1000, v.outW);
        assertEquals(564, v.outH); // 562.5 → 563 → 补成偶数
        // A matchRes of 0 keeps the capture size unchanged.
        v = new Vid(30, 2000, 0, 1920, 1080, new Rec(0));
        v.stop();
        assertEquals(1920, v.outW);
        assertEquals(1080, v.outH);
    }
}
