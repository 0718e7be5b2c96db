/*
 * Points user.home and user.dir at fresh temp directories before any test, so Vid's file lookups
 * and log writes land there.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** 内置 ffmpeg 查找与日志文件：用户目录和工作目录都换成临时目录。 */
public class VidFilesTest {

    static File home, work;

    @BeforeClass
    public static void dirs() throws Exception {
        home = Files.createTempDirectory("home").toFile();
        work = Files.createTempDirectory("work").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("user.dir", work.getPath());
        // Cleared so ffmpeg() must find the bundled file in the working directory.
        System.clearProperty("shunlian.ffmpeg");
    }

    @Test
    public void bundledFfmpegIsCopiedIntoDepDir() throws Exception {
        // A file of 1 MiB plus one byte; its length is compared after the copy, so a partial copy
        // would fail.
        RandomAccessFile f = new RandomAccessFile(new File(work, "ffmpeg.exe"), "rw");
        f.setLength((1 << 20) + 1);
        f.close();
        File dst = new File(Vid.depDir(), "ffmpeg.exe");
        // ffmpeg() is expected to return the absolute path of the copy in depDir.
        assertEquals(dst.getAbsolutePath(), Vid.ffmpeg());
        assertEquals((1 << 20) + 1, dst.length());
    }

    @Test
    public void logRestartsPast512KiB() throws Exception {
        File log = new File(home, ".shunlian.log");
        RandomAccessFile f = new RandomAccessFile(log, "rw");
        // One byte past 512 KiB, so the next log call must start the file over.
        f.setLength(512 * 1024 + 1);
        f.close();
        Vid.log("新日志");
        String s = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(s.endsWith(" 新日志\r\n"));
        // Only the new line remains, shown by the short length and the CRLF ending.
        assertTrue(s.length() < 100);
    }
}
