/*
 * Runs a real shell command through ShellProcess after allowing it with canOpen. The command's
 * output of 12 bytes is more than one buffer here. The test waits for the process to exit and then
 * checks that pclose() still returns the whole output.
 */
package jp.co.telvezo.ore1.host.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.getField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellProcessTest {
    /** A command that has exited with more output than one buffer gives all of it. */
    @Test
    public void exitedCommandGivesAllItsOutput() throws Exception {
        // The override lets any command through, so popen goes ahead with the echo command.
        ShellProcess shell = new ShellProcess(ShellProcess.DEFAULT_TIMEOUT_MILLIS, 4) {
            @Override
            protected boolean canOpen(String command) {
                return true;
            }
        };
        assertEquals(0, shell.popen("echo hello world"));
        ((Process) getField(shell, "mProcess")).waitFor();
        // pwait() is polled until it returns 0.
        while (shell.pwait() != 0) {
            Thread.sleep(10);
        }
        assertEquals("hello world\n", shell.pclose().message);
    }
}
