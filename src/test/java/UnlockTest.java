/*
 * Builds about 2.5 s of idle time, calls sessionOn(), and expects xprintidle to report under 2000
 * ms idle; finally keeps sessionOn/sessionOff paired.
 */
import static org.junit.Assert.*;

import java.util.Scanner;

import org.junit.Test;

/** 防锁屏：显示器空闲几秒后，sessionOn() 把空闲时间清零。 */
public class UnlockTest {

    @Test
    public void sessionOnResetsIdleTime() throws Exception {
        Thread.sleep(2500);
        Unlock.sessionOn();
        try {
            Thread.sleep(500);
            // xprintidle 本身也会清零空闲时间，所以只查一次。
            Process p = new ProcessBuilder("xprintidle").start();
            assertTrue(new Scanner(p.getInputStream()).nextLong() < 2000);
        } finally {
            Unlock.sessionOff();
        }
    }
}
