/*
 * Captures the primary desktop through an ffmpeg child process and encodes it with the first
 * hardware or software encoder that proves it can deliver frames. It hands each complete access
 * unit of the Annex-B output to a Sink. ffmpeg() finds the executable once and caches the result
 * in static fields. run() then walks the two capture sources and the encoder candidates, calling
 * pump() for every attempt; pump() builds the command line, starts the process with a stderr
 * drainer and a watchdog thread, and splits stdout into access units for emit(). The constructor
 * turns on the wake and session hooks, and stop() turns them off, kills the current process and
 * ends run's loops through the shared alive flag.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 被控端视频编码管道：ddagrab（DXGI 桌面复制）或 gdigrab 采集 → ffmpeg 编码 → Annex-B 裸码流按 AU 回调给 Sink。
 *  - 采集：-filter_complex ddagrab=0:framerate=N:draw_mouse=0,hwdownload,format=bgra；
 *    DXGI 一帧都采不到或反复掉线 → 改用 gdigrab 采集。
 *  - 编码器探测：NVENC→QSV→MediaFoundation→libx265/libx264；每个候选真启动测试，收到足够帧才算数。
 *  - 实时码率控制：NVENC 走 p1+ull+cbr；libx 走 ultrafast+zerolatency。
 *  - Annex-B AU 聚合（到下一帧的起始 NAL 才发 = 一帧），onAu 回调给发送端。
 *  - 看门狗：一段时间没有输出数据 → 杀 ffmpeg 重来。
 * 日志每 2 秒打一次码率/帧率。推流期间防休眠。
 */
public final class Vid {

    /**
     * Codec tags stored in codec; they pick how the NAL parser in pump and isKey read the header
     * type.
     */
    public static final int H264 = 1, HEVC = 2;

    /** AU 去向：回调是否还活着（false 时视频线程自动退出）。 */
    public interface Sink {
        /**
         * Receives a fresh array per AU, called synchronously from pump's read loop, so a slow
         * sink delays reading ffmpeg's stdout.
         */
        void onAu(byte[] au, boolean keyframe);
        /**
         * Polled before each read and after each pump; returning false makes pump stop reading and
         * run return.
         */
        boolean alive();
    }

    /**
     * Clamped by the constructor: fps to 10..240, kbps to at least 500.
     */
    private final int fps, kbps;
    private final Sink sink;
    /**
     * True when matchRes and fullW are positive; pump then inserts a scale filter to outW x outH.
     */
    private final boolean scaled;

    /**
     * Cleared only by stop(); run's loops, pump's read loop and the watchdog all stop on it.
     */
    private volatile boolean alive = true;
    /** 当前编码器名 / 编码格式 / 输出尺寸。 */
    public volatile String encName = "";
    /**
     * Overwritten by every pump from its format string, before any NAL is parsed.
     */
    public volatile int codec = HEVC;
    public volatile int outW = 0, outH = 0;

    // ===== ffmpeg 探测（指定路径→内置→常见目录→PATH）=====
    private static String ffmpegPath;
    /**
     * Set before the search starts, so a failed search is cached too and later calls return null
     * without searching again.
     */
    private static boolean probed = false;

    /** 依赖目录：%LOCALAPPDATA%\瞬联远程\bin（无则 ~/.shunlian\bin）。 */
    public static File depDir() {
        // An empty LOCALAPPDATA is treated the same as an unset one.
        String la = System.getenv("LOCALAPPDATA");
        File base = (la != null && la.length() > 0)
                ? new File(la, "\u77ac\u8054\u8fdc\u7a0b") // 瞬联远程
                : new File(System.getProperty("user.home"), ".shunlian");
        return new File(base, "bin");
    }

    /**
     * 找随程序打包的 ffmpeg.exe：按 jpackage.app-path 推算程序所在目录查找，源码运行时回退 user.dir。
     * 只认大于 1MB 的文件。
     */
    private static File bundled() {
        // Candidates are checked in insertion order and the first qualifying file wins; user.dir
        // is always checked last.
        List<File> cands = new ArrayList<File>();
        String launcher = System.getProperty("jpackage.app-path");
        if (launcher != null && launcher.length() > 0) {
            File exeDir = new File(launcher).getParentFile();
            if (exeDir != null) {
                cands.add(new File(new File(exeDir, "app"), "ffmpeg.exe")); // app\ 子目录
                cands.add(new File(exeDir, "ffmpeg.exe"));                  // 启动器同目录
                if (exeDir.getParentFile() != null)
                    cands.add(new File(exeDir.getParentFile(), "ffmpeg.exe")); // 上一级目录
            }
        }
        cands.add(new File(System.getProperty("user.dir"), "ffmpeg.exe")); // 源码运行
        // The size limit 1 << 20 is 1,048,576 bytes; smaller files are skipped.
        for (File c : cands)
            if (c.isFile() && c.length() > (1 << 20))
                return c;
        return null;
    }

    /** 把内置 ffmpeg 复制到 depDir() 并返回该路径（大小一致则跳过；复制失败直接用原文件）。 */
    private static String seed(File src) {
        File dst = new File(depDir(), "ffmpeg.exe");
        try {
            // Only byte counts are compared, so an existing copy of the same length is reused
            // without copying.
            if (dst.isFile() && dst.length() == src.length())
                return dst.getAbsolutePath();
            depDir().mkdirs();
            long t0 = System.currentTimeMillis();
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            dst.setExecutable(true);
            log("解压内置依赖 ffmpeg -> " + dst.getAbsolutePath() + " (" + dst.length() + "B, "
                    + (System.currentTimeMillis() - t0) + "ms)");
            return dst.getAbsolutePath();
        } catch (Throwable t) {
            log("解压 ffmpeg 失败 " + t + "，直接用包里的 " + src.getAbsolutePath());
            return src.getAbsolutePath();
        }
    }

    /** 找 ffmpeg.exe：指定路径 → 内置（复制到 bin） → bin/工作目录/用户目录 → PATH。只探测一次。 */
    public static synchronized String ffmpeg() {
        // Synchronized, so concurrent callers wait for the first probe and then share its cached
        // answer.
        if (probed)
            return ffmpegPath;
        probed = true;
        List<File> cands = new ArrayList<File>();
        // The system property wins over the environment variable; an explicit value that is not a
        // file falls through to the other searches.
        String explicit = System.getProperty("shunlian.ffmpeg");
        if (explicit == null || explicit.length() == 0)
            explicit = System.getenv("SHUNLIAN_FFMPEG");
        if (explicit != null && explicit.length() > 0) {
            File f = new File(explicit);
            if (f.isFile()) {
                ffmpegPath = f.getAbsolutePath();
                log("ffmpeg = " + ffmpegPath + "（指定）");
                return ffmpegPath;
            }
        }
        // 内置 ffmpeg.exe → 复制到 bin 目录使用。
        File bundled = bundled();
        if (bundled != null) {
            ffmpegPath = seed(bundled);
            log("ffmpeg = " + ffmpegPath + "（内置）");
            return ffmpegPath;
        }
        cands.add(new File(depDir(), "ffmpeg.exe"));
        cands.add(new File(System.getProperty("user.dir"), "ffmpeg.exe"));
        File home = new File(System.getProperty("user.home"));
        cands.add(new File(home, "ffmpeg.exe"));
        File vHome = new File(home, "ffmpeg");
        // listFiles gives null when the directory is missing; each entry adds two candidates, the
        // entry itself and its bin subfolder.
        File[] vers = vHome.listFiles();
        if (vers != null)
            for (File v : vers) {
                cands.add(new File(v, "ffmpeg.exe"));
                cands.add(new File(new File(v, "bin"), "ffmpeg.exe"));
            }
        for (File c : cands)
            if (c.isFile()) {
                ffmpegPath = c.getAbsolutePath();
                log("ffmpeg = " + ffmpegPath);
                return ffmpegPath;
            }
        try {
            // Runs "ffmpeg -version" and drains its output so a full pipe cannot block it; only
            // exit code 0 accepts the bare name, and a launch failure ends at null.
            Process p = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
            quietDrain(p.getInputStream());
            if (p.waitFor() == 0) {
                ffmpegPath = "ffmpeg";
                log("ffmpeg = PATH");
                return ffmpegPath;
            }
        } catch (Throwable ignore) {
        }
        log("没找到 ffmpeg.exe（放到程序同目录或 PATH 即可）");
        return null;
    }

    /** 追加一行日志到 ~/.shunlian.log（超过 512KB 先删掉重写）。 */
    static void log(String msg) {
        try {
            File f = new File(System.getProperty("user.home"), ".shunlian.log");
            // length() is 0 for a missing file; past 524,288 bytes the file is deleted and the
            // appending writer starts a new one.
            if (f.length() > 512 * 1024)
                f.delete();
            FileWriter w = new FileWriter(f, true);
            w.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date()) + " " + msg + "\r\n");
            w.flush();
            w.close();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Daemon reader used only for the PATH probe, so it never keeps the JVM alive.
     */
    private static void quietDrain(final InputStream s) {
        // 探测用：读完丢弃，免得子进程输出阻塞。
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] b = new byte[4096];
                    while (s.read(b) > 0)
                        ;
                } catch (Throwable ignore) {
                }
            }
        }, "vid-probe");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Last 2000 characters of the current or latest ffmpeg stderr, read by run when logging a
     * failed attempt.
     */
    private volatile String errTail = "";

    private void drain(final InputStream s) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] b = new byte[8192];
                    StringBuilder tail = new StringBuilder();
                    int n;
                    while ((n = s.read(b)) > 0) {
                        tail.append(new String(b, 0, n, "UTF-8"));
                        // Keeps only the newest 2000 characters: at 2500 the first 500 are
                        // removed.
                        if (tail.length() > 2000)
                            tail.delete(0, tail.length() - 2000);
                        errTail = tail.toString();
                    }
                } catch (Throwable ignore) {
                }
            }
        }, "vid-err");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Flattens line breaks and keeps the last max characters, e.g. "a\nb" becomes "a | b"; null
     * gives "".
     */
    static String tail(String s, int max) {
        if (s == null)
            return "";
        s = s.trim().replace("\r", " ").replace("\n", " | ");
        return s.length() <= max ? s : s.substring(s.length() - max);
    }

    // ===== 主编码循环 =====
    public Vid(int fps, int kbps, int matchRes, int fullW, int fullH, Sink sink) {
        // Paired with Awake.off and Unlock.sessionOff in stop().
        Awake.on(); // 推流中禁休眠
        Unlock.sessionOn();
        // Examples: fps 5 becomes 10, fps 300 becomes 240, kbps 200 becomes 500.
        this.fps = fps < 10 ? 10 : fps > 240 ? 240 : fps;
        this.kbps = kbps < 500 ? 500 : kbps;
        this.sink = sink;
        // 给了 matchRes：宽限制到 matchRes 以内，高按原比例算并补成偶数；否则按原尺寸输出。
        if (matchRes > 0 && fullW > 0 && fullH > 0) {
            // Example: 1920x1080 with matchRes 1000 gives outW 1000 and outH round(562.5) = 563,
            // bumped to 564; a matchRes above fullW keeps the native width.
            this.outW = Math.min(fullW, matchRes);
            this.outH = (int) Math.round((double) fullH * this.outW / fullW);
            if ((this.outH & 1) == 1)
                this.outH++; // 偶数高
        } else {
            this.outW = fullW;
            this.outH = fullH;
        }
        // Depends only on matchRes and fullW, so a scale filter is added even when outW equals
        // fullW.
        this.scaled = matchRes > 0 && fullW > 0;
    }

    /** 外部停止（停止共享时调用）。 */
    public void stop() {
        Awake.off(); // 停推流解除防休眠
        Unlock.sessionOff();
        // Killing the process below ends pump's blocking read, so run sees alive false right after
        // pump returns.
        alive = false;
        Process p = proc;
        if (p != null)
            try {
                p.destroyForcibly();
            } catch (Throwable ignore) {
            }
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * Set by pump on start and cleared at its end; the watchdog compares against it to notice that
     * its process has been replaced.
     */
    private Process proc;

    /** 运行到 stop()/sink 断/不可恢复。 */
    public void run() {
        // With no ffmpeg found, run returns at once without trying any capture.
        String ffmpeg = ffmpeg();
        if (ffmpeg == null)
            return;
        // 编码候选（顺序即优先级）：NVENC → QSV → MediaFoundation → 软编 libx265/libx264。必须「真收到帧」才算可用。
        final String[][] codecs = { { "hevc_nvenc", "hevc" }, { "h264_nvenc", "h264" },
                { "hevc_qsv", "hevc" }, { "h264_qsv", "h264" },
                { "hevc_mf", "hevc" }, { "h264_mf", "h264" },
                { "libx265", "hevc" }, { "libx264", "h264" } };
        // 采集方式：0=ddagrab（DXGI 桌面复制，首选）；1=gdigrab（GDI，回落）。
        for (src = 0; src <= 1 && alive; src++) {
            log("采集方式：" + (src == 0 ? "DXGI 桌面复制" : "GDI 桌面") + " " + fps + "fps");
            // skipSrc marks that DXGI capture is to be abandoned; anyUsable records that some
            // encoder passed its trial under this source.
            boolean skipSrc = false, anyUsable = false;
            nextCodec: for (String[] c : codecs) {
                if (!alive || skipSrc)
                    break nextCodec;
                // 每个编码器最多试 3 次（间隔 400ms）再放弃。
                boolean usable = false;
                // An attempt passes only with at least 30 AUs and 2000 ms elapsed: 150 AUs in 2.5
                // s passes, 40 AUs in 1.5 s fails.
                for (int k = 0; k < 3 && alive && !usable; k++) {
                    long t0 = System.nanoTime();
                    int n = 0;
                    try {
                        n = pump(ffmpeg, c[0], c[1]);
                    } catch (Throwable t) {
                        log("视频管道 " + c[0] + " 异常：" + t);
                    }
                    // Any stop or dead sink ends run entirely, not just this attempt.
                    if (!alive || !sink.alive())
                        return;
                    long el = (System.nanoTime() - t0) / 1000000L;
                    // 至少 30 帧且跑满 2 秒才算可用
                    if (n >= 30 && el >= 2000L) {
                        usable = true;
                        anyUsable = true;
                        log("视频编码可用：" + c[0] + "，" + n + " 帧/" + el + "ms");
                    } else {
                        log("编码器 " + c[0] + " 第" + (k + 1) + "次起不来（" + n + " 帧/" + el + "ms）：" + tail(errTail, 200));
                        // DXGI 当场一帧都采不到：立刻放弃、改 GDI。
                        if (src == 0 && stalled) {
                            // stalled was set by the watchdog when this pump produced no AU within
                            // 3 s, which points at capture rather than the encoder.
                            log("DXGI 桌面复制一帧都没采集到，改用 GDI 采集");
                            skipSrc = true;
                            break nextCodec;
                        }
                        sleep(400); // 稍等再试
                    }
                }
                if (!usable)
                    continue nextCodec;
                // 编码器可用：每段结束后重启同一编码器。DXGI 下连续两段都在 12 秒内断 → 改用 GDI；
                // 连续两次起不来 → 换下一个编码器。
                int fails = 0, shortRun = 0;
                // Steady state: the proven encoder is restarted after every segment until stop,
                // sink loss, a source switch or two failed restarts.
                while (alive && !skipSrc) {
                    sleep(200); // 重启前稍停
                    if (!alive)
                        return;
                    long t0 = System.nanoTime();
                    int n = 0;
                    try {
                        n = pump(ffmpeg, c[0], c[1]);
                    } catch (Throwable t) {
                        log("重启异常：" + t);
                    }
                    if (!alive || !sink.alive())
                        return;
                    long el = (System.nanoTime() - t0) / 1000000L;
                    if (n >= 30) {
                        fails = 0;
                        // Counts consecutive segments shorter than 12 s; a longer one resets it,
                        // e.g. runs of 8 s, 20 s, 9 s give 1, 0, 1, while 8 s then 10 s under DXGI
                        // triggers the switch.
                        shortRun = el < 12000L ? shortRun + 1 : 0;
                        log("视频段结束（" + n + " 帧/" + el + "ms），重启中…" + tail(errTail, 160));
                        if (shortRun >= 2 && src == 0) {
                            skipSrc = true;
                            log("DXGI 桌面复制反复掉线（两次都在 12 秒内断），改用 GDI 采集");
                        }
                    } else {
                        // Counts consecutive restarts with fewer than 30 AUs; a good segment
                        // resets it to 0.
                        fails++;
                        log("重启失败（" + n + " 帧）：" + tail(errTail, 160));
                        sleep(500); // 等半秒再重试
                        // Two failed restarts in a row give up on this encoder and try the next
                        // one. anyUsable stays true.
                        if (fails >= 2)
                            break;
                    }
                }
            }
            // With skipSrc set the for loop moves on to GDI; skipSrc is only ever set while src is
            // 0.
            if (!skipSrc && anyUsable)
                return; // 有编码器跑通过且没有改换采集方式 → 结束
            if (!anyUsable)
                log((src == 0 ? "DXGI" : "GDI") + " 下没有可用编码器");
        }
        // Reached when both capture sources are exhausted without a return, including when alive
        // turns false between them.
        log("所有采集/编码组合都不可用，回落 JPEG");
    }

    /**
     * Reset at the start of each pump and set only by the watchdog.
     */
    private volatile boolean stalled; // 本段一帧都没编出来（采集不动）
    private volatile long firstFrameMs = -1L; // 本段首帧耗时（写进统计日志）
    private volatile long pumpStart; // pump 起跑时刻（算 firstFrameMs）

    /**
     * Runs one ffmpeg process until it ends or is killed, blocking the caller, and returns how
     * many AUs it emitted.
     */
    private int pump(String ffmpeg, String enc, String format) throws IOException, InterruptedException {
        List<String> a = new ArrayList<String>();
        a.add(ffmpeg);
        a.add("-hide_banner");
        a.add("-loglevel");
        a.add("error");
        a.add("-nostdin");

        // 缩放环节（若启用）：在转 nv12 之前用标准 scale 滤镜缩到 outW x outH。
        String scl = scaled ? "scale=" + outW + ":" + outH + "," : "";
        // DXGI capture uses a D3D11 device and downloads frames to system memory; GDI capture
        // reads the desktop directly. Both end in nv12 for the encoder.
        if (src == 0) {
            // ddagrab：D3D11 设备采集，hwdownload 回系统内存后转 nv12。
            a.add("-init_hw_device");
            a.add("d3d11va");
            // 输出索引 0（主显示器）。
            a.add("-filter_complex");
            // Example with fps 60 scaled to 1280x720:
            // ddagrab=0:framerate=60:draw_mouse=0,hwdownload,format=bgra,scale=1280:720,format=nv12.
            a.add("ddagrab=0:framerate=" + fps + ":draw_mouse=0,hwdownload,format=bgra," + scl + "format=nv12");
        } else {
            // gdigrab：采集整个桌面，在 -vf 里转 nv12。
            a.add("-f");
            a.add("gdigrab");
            a.add("-framerate");
            // Example: fps 120 asks gdigrab for 60.
            a.add(String.valueOf(Math.min(fps, 60))); // gdigrab 帧率上限 60
            a.add("-draw_mouse");
            a.add("0");
            a.add("-i");
            a.add("desktop");
            a.add("-vf");
            a.add(scl + "format=nv12");
        }

        a.add("-c:v");
        a.add(enc);
        // QSV and MediaFoundation encoders get only the shared rate options below.
        if (enc.endsWith("_nvenc")) {
            a.add("-preset");
            a.add("p1");
            a.add("-tune");
            a.add("ull");
            a.add("-rc");
            a.add("cbr");
        } else if (enc.startsWith("libx")) {
            a.add("-preset");
            a.add("ultrafast");
            a.add("-tune");
            a.add("zerolatency");
        }
        // 码率（实时低延时）
        a.add("-b:v");
        // Example kbps 4000 at fps 60: -b:v 4000k -maxrate 4000k -bufsize 8000k -g 60.
        a.add(kbps + "k");
        a.add("-maxrate");
        a.add(kbps + "k");
        a.add("-bufsize");
        a.add(kbps * 2 + "k");
        a.add("-g");
        a.add(String.valueOf(fps)); // GOP = 1 秒
        a.add("-pix_fmt");
        a.add("nv12");
        a.add("-f");
        // The raw hevc or h264 muxer writes an Annex-B stream to stdout, which the parser below
        // depends on.
        a.add(format);
        a.add("pipe:1");

        ProcessBuilder pb = new ProcessBuilder(a);
        pb.redirectErrorStream(false);
        proc = pb.start();
        proc.getOutputStream().close();
        // Stderr is read on its own thread so a full pipe cannot stall ffmpeg; its text ends up in
        // errTail.
        drain(proc.getErrorStream());
        encName = enc;
        // Must be set before parsing, because the NAL header layout differs between the two
        // codecs.
        codec = "hevc".equals(format) ? HEVC : H264;
        log("视频编码启动：" + enc + " " + (src == 0 ? "DXGI" : "GDI") + " " + fps + "fps " + kbps + "kbps");

        // Per-segment counters; the watchdog reads produced to choose its timeout.
        produced = 0;
        bytes = 0L;
        fStat = 0;
        bStat = 0L;
        stalled = false;
        firstFrameMs = -1L;
        final Process watchedProc = proc;
        // A one-element array so the watchdog can see the timestamps this thread writes after each
        // read.
        final long[] lastByte = { System.nanoTime() };
        // 看门狗：一帧都没出时 3 秒、出过帧后 4 秒没有数据就杀掉 ffmpeg；一帧都没出时标记 stalled。
        Thread wd = new Thread(new Runnable() {
            public void run() {
                try {
                    // Exits when stopped or when proc no longer refers to this process, either
                    // replaced by a later pump or nulled at the end of this one.
                    while (alive && proc == watchedProc) {
                        Thread.sleep(400);
                        long idle = (System.nanoTime() - lastByte[0]) / 1000000L;
                        // lastByte tracks bytes read, not AUs: with nothing emitted, 3.2 s of
                        // silence marks stalled and kills; after the first AU the limit is 4 s.
                        if (idle > (produced == 0 ? 3000 : 4000)) {
                            if (produced == 0)
                                stalled = true; // 一帧都没编出来
                            log((produced == 0 ? "采集没有出帧（" : "编码停摆（") + idle + "ms 无数据），掐掉重来");
                            try {
                                // Killing closes stdout, so the read loop sees end of stream and
                                // pump returns produced.
                                watchedProc.destroyForcibly();
                            } catch (Throwable ignore) {
                            }
                            return;
                        }
                    }
                } catch (Throwable ignore) {
                }
            }
        }, "vid-wd");
        wd.setDaemon(true);
        wd.start();

        // 主循环：ffmpeg stdout 的 Annex-B H.264/H.265 裸流，按块积累、
        // 扫 0x000001 起始序列切 AU（一帧）。遇到下一帧的起始 NAL 才把上一帧发出。
        InputStream in = proc.getInputStream();
        // Reads in 64 KiB chunks into an accumulator that starts at 1 MiB and can grow.
        final int CH = 65536, MAX = 1048576;
        byte[] chunk = new byte[CH];
        byte[] acc = new byte[MAX];
        // used counts valid bytes in acc, au is the start of the pending AU (-1 before the first
        // start code), scan is where the next start-code search resumes.
        int used = 0, au = -1, scan = 0;
        // Whether the pending AU already holds a VCL NAL; a boundary is only recognised after one.
        boolean scanVcl = false;
        long winT = System.nanoTime();
        pumpStart = System.nanoTime();

        int r;
        while (alive && sink.alive() && (r = in.read(chunk)) > 0) {
            if (used + r > acc.length) {
                int auSz = au >= 0 ? used - au : 0;
                // The buffer only grows while the pending AU fills at most half of it: at 1 MiB, a
                // pending AU over 512 KiB ends the segment.
                if (auSz > acc.length / 2) {
                    log("AU 过大 " + auSz + "B，重启编码器");
                    break;
                }
                // Doubles at least, e.g. 1 MiB to 2 MiB, with extra room when one read needs more.
                byte[] bigger = new byte[Math.max(acc.length * 2, used + r + 1024)];
                System.arraycopy(acc, 0, bigger, 0, used);
                acc = bigger;
            }
            System.arraycopy(chunk, 0, acc, used, r);
            used += r;
            lastByte[0] = System.nanoTime(); // 收到数据 → 编码活着
            // 扫 NAL 起始 → 判新帧（编码器 AU 可能含 SPS/PPS+IDR 多个 NAL，
            // 到下一帧的起始才发才是一个完整帧）
            while (true) {
                int sc = findSc(acc, scan, used);
                if (sc < 0) {
                    // Backs up 4 bytes from the end so a start code split across two reads is
                    // still found next time.
                    if (scan < used - 4)
                        scan = used - 4;
                    break;
                }
                int scLen = (acc[sc + 2] == 1) ? 3 : 4;
                int nIdx = sc + scLen;
                // Wait for more data until the NAL header (H.264 1 byte, HEVC 2 bytes) and the
                // first slice-header byte after it are both here.
                if (nIdx + (codec == HEVC ? 3 : 2) > used)
                    break;
                int h0 = acc[nIdx] & 0xff;
                boolean isVcl, isParamSet, vclStart;
                if (codec == HEVC) {
                    // Example: first byte 0x40 gives type 32 (VPS), 0x26 gives 19 (an IDR slice).
                    int t = (h0 >> 1) & 0x3f; // HEVC：类型 = 首字节位 1..6
                    isVcl = t <= 31;
                    isParamSet = (t == 32 || t == 33 || t == 34);
                    // The first bit after the 2-byte HEVC header flags the first slice segment of
                    // a picture.
                    vclStart = (acc[nIdx + 2] & 0x80) != 0; // first_slice_segment_in_pic_flag
                } else {
                    // Example: 0x67 gives 7 (SPS), 0x65 gives 5 (IDR slice).
                    int t = h0 & 0x1f; // H.264：类型 = 首字节低 5 位
                    isVcl = t == 1 || t == 5;
                    isParamSet = t == 7 || t == 8;
                    // first_mb_in_slice is Exp-Golomb coded; a leading 1 bit means value 0, i.e.
                    // the first slice of a picture.
                    vclStart = (acc[nIdx + 1] & 0x80) != 0; // first_mb_in_slice
                }
                // A frame boundary is a picture-starting VCL NAL, or a parameter set (H.264
                // SPS/PPS 7/8, HEVC VPS/SPS/PPS 32..34), seen after a VCL in the current AU. The
                // further slices of a picture (vclStart false) stay in its AU for both codecs.
                boolean newFrame = (isVcl && vclStart && scanVcl) || (isParamSet && scanVcl);
                // The first start code of a segment opens the pending AU; bytes before it are
                // dropped at the next compaction.
                if (au < 0) {
                    au = sc;
                    scanVcl = false;
                }
                // Example SPS, PPS, IDR, P: the parameter sets come before any VCL so they stay;
                // the IDR sets scanVcl; the P slice then emits SPS..IDR as one AU.
                if (newFrame) {
                    emit(acc, au, sc);
                    au = sc;
                    scanVcl = false;
                }
                if (isVcl)
                    scanVcl = true;
                // Resumes after this start code's three bytes so the same start code is not found
                // again.
                scan = sc + 3;
            }

            // Example: used 70000, au 65000 moves 5000 bytes to the front, sets used to 5000 and
            // lowers scan by 65000.
            if (au > 0) {
                int n = used - au;
                if (n > 0)
                    System.arraycopy(acc, au, acc, 0, n);
                used = n;
                scan = Math.max(0, scan - au);
                au = 0;
            }

            long now = System.nanoTime();
            // Every 2 s: 120 AUs and 1,000,000 bytes over 2.0 s log as 60 frames/s and 4000 kbps.
            if (now - winT >= 2_000_000_000L) {
                double se = (now - winT) / 1e9;
                log("视频 " + (int) (fStat / se) + " 帧/s, " + (int) (bStat / se * 8 / 1000) + "kbps, "
                        + (src == 0 ? "DXGI" : "GDI") + " " + encName + " " + (codec == HEVC ? "H265" : "H264")
                        + " 首帧耗时 " + firstFrameMs + "ms");
                fStat = 0;
                bStat = 0;
                winT = now;
            }
        }
        // Runs on every exit path; an AU still pending here is dropped with the buffer, and
        // clearing proc lets the watchdog exit.
        try {
            proc.destroyForcibly();
        } catch (Throwable ignore) {
        }
        proc = null;
        return produced; // 本段编出的 AU 数（run 据此判定成功）
    }

    /**
     * A field so run's source loop and pump share it.
     */
    private int src = 0; // 0=ddagrab（DXGI），1=gdigrab。pump 用它选采集方式。
    private int produced, fStat; // 本段累计帧数（返回给 run 判成功）+ 统计窗口帧数
    private long bytes, bStat; // 本段累计字节 + 统计窗口字节（算实测码率，每次统计后清零）

    /**
     * Copies acc[a, b) into its own array, skips empty ranges and records the first AU's delay
     * since pumpStart.
     */
    private void emit(byte[] acc, int a, int b) {
        int sz = b - a;
        if (sz <= 0)
            return;
        byte[] au = new byte[sz];
        System.arraycopy(acc, a, au, 0, sz);
        if (produced == 0)
            firstFrameMs = (System.nanoTime() - pumpStart) / 1000000L;
        produced++;
        bytes += sz;
        fStat++;
        bStat += sz;
        sink.onAu(au, isKey(au));
    }

    /** 判 AU 是否关键帧：H.264 IDR=nal 5，H.265 IRAP=nal 16..23。 */
    private boolean isKey(byte[] au) {
        // Walks start codes and returns true on the first IRAP or IDR NAL; after a match, i jumps
        // to the header so that start code is not read again.
        for (int i = 0; i + 5 < au.length; i++) {
            if (au[i] == 0 && au[i + 1] == 0) {
                int s;
                if (au[i + 2] == 1)
                    s = i + 3;
                else if (au[i + 2] == 0 && au[i + 3] == 1)
                    s = i + 4;
                else
                    continue;
                int h0 = au[s] & 0xff;
                int t = codec == HEVC ? ((h0 >> 1) & 0x3f) : (h0 & 0x1f);
                if (codec == HEVC) {
                    // The IRAP range 16..23 covers BLA, IDR and CRA pictures, e.g. 19 and 21.
                    if (t >= 16 && t <= 23)
                        return true;
                } else {
                    if (t == 5)
                        return true;
                }
                i = s;
            }
        }
        return false;
    }

    /**
     * Matches only the 00 00 01 pattern and returns the index of its first zero; to is exclusive.
     */
    private static int findSc(byte[] b, int from, int to) {
        for (int i = Math.max(0, from); i + 2 < to; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1)
                return i;
        }
        return -1;
    }

    /**
     * An interrupt ends the pause early and is otherwise ignored.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Throwable ignore) {
        }
    }
}
