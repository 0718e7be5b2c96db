/*
 * Wraps the configured ffmpeg in a shell script that fails any call with libx265 as a whole
 * argument, which forces libx264. Rec(60) turns alive() false after 60 AUs, so run() must return
 * without stop(). The test checks the encoder, the codec, and that ffprobe decodes full screen
 * size with one frame per AU.
 */
import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** 没有 libx265 的 ffmpeg：落到 libx264（多 slice），Sink 断开时 run() 自己返回。 */
public class VidH264Test {

    @Test
    public void fallsBackToX264AndEndsWithSink() throws Exception {
        File w = File.createTempFile("ffmpeg", "");
        // Padding $* with spaces makes the pattern match libx265 only as a separate argument.
        // Every other call is passed to the real ffmpeg.
        Files.write(w.toPath(), ("#!/bin/sh\ncase \" $* \" in *\" libx265 \"*) echo \"Unknown encoder 'libx265'\" >&2; exit 1 ;; esac\n"
                + "exec '" + System.getProperty("shunlian.ffmpeg") + "' \"$@\"\n").getBytes("UTF-8"));
        w.setExecutable(true);
        // Set before the Vid is created and run, so it uses the wrapper.
        System.setProperty("shunlian.ffmpeg", w.getPath());

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        VidStreamTest.Rec r = new VidStreamTest.Rec(60);
        Vid v = new Vid(30, 2000, 0, d.width, d.height, r);
        Thread t = VidStreamTest.start(v);
        t.join(90000);
        assertFalse(t.isAlive());
        assertEquals("libx264", v.encName);
        assertEquals(Vid.H264, v.codec);
        assertEquals(d.width + "," + d.height + "," + r.aus(), VidStreamTest.probe(r, "h264"));
    }
}
