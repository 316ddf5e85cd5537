/*
 * Runs cloudstandin.CloudStandIn in a separate JVM and talks to it in plain text lines: commands
 * go to its standard input. A daemon thread copies each output line to the console and into a
 * shared list. Every read goes through that list under its monitor: line scans the whole history
 * for a prefix, while command scans only lines added after it wrote. Both wake on the reader's
 * notifyAll. The constructor returns only once the process printed a line starting with
 * "listening". stop asks it to quit before killing it. await does not touch the process; it only
 * pumps Robolectric's main looper.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in cloud and robot (stubs/cloud) as a child process of the tests: started, fed
 * commands on its input, its output read, and stopped.
 */
public class StandInProcess {
    /**
     * The physical ID and sub domain of the default robot; StandInTest joins them into its --robot
     * argument.
     */
    public static final String ROBOT = "robot6462";
    public static final String SUB_DOMAIN = "ilifex785ai";

    private final Process process;
    private final Writer input;
    /**
     * Every output line in order, never cleared. Guarded by its own monitor, which the reader
     * thread notifies on each new line.
     */
    private final List<String> lines = new ArrayList<>();

    /**
     * The stand-in with its default robot, or with the robots given as PHYSICAL_ID:SUB_DOMAIN:ID.
     */
    public StandInProcess(String... robots) throws Exception {
        List<String> command = new ArrayList<>();
        // target/standin.classpath must exist. Its content is trimmed, so a trailing newline does
        // not end up inside the class path.
        String classpath = "target/test-classes" + File.pathSeparator
                + new String(Files.readAllBytes(Paths.get("target/standin.classpath")), StandardCharsets.UTF_8).trim();
        // Uses the java binary under java.home, so the child runs on the same JVM installation as
        // the tests.
        command.addAll(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", classpath,
                "cloudstandin.CloudStandIn", "--keystore", "target/tls/server.p12"));
        // Each robot string becomes its own --robot pair; with none given, no such flag is passed.
        for (String robot : robots) {
            command.add("--robot");
            command.add(robot);
        }
        // Standard error is merged into the output, so error text also reaches the list and can
        // match a prefix.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread("stand-in output") {
            @Override
            public void run() {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = out.readLine()) != null) {
                        System.out.println("[stand-in] " + line);
                        synchronized (lines) {
                            lines.add(line);
                            lines.notifyAll();
                        }
                    }
                } catch (IOException e) {
                    // process ended
                }
            }
        };
        // A daemon thread, so a reader blocked on a hung process does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Blocks until the child is ready. If it exits first or prints no such line within 20 s,
        // line throws.
        line("listening");
    }

    /**
     * The first output line that starts with the prefix, waiting for it.
     */
    private String line(String prefix) throws InterruptedException {
        // The 20 s deadline is measured from this call. wait(left) wakes early on each new line,
        // and the list is then scanned again.
        long end = System.currentTimeMillis() + 20000;
        synchronized (lines) {
            while (true) {
                // Scans from the first line each time, so a line printed before the call also
                // matches. For example, asking for "listening" twice returns the same line both
                // times.
                for (String line : lines) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                // A dead process ends the wait at once rather than at the deadline. Lines it
                // printed before exiting are still found first.
                if (left <= 0 || !process.isAlive()) {
                    throw new AssertionError("stand-in printed no line \"" + prefix + "\"");
                }
                lines.wait(left);
            }
        }
    }

    /**
     * Runs a command of the stand-in (see CloudStandIn) and returns the lines it printed.
     */
    public synchronized List<String> command(String command) throws Exception {
        // The method is synchronized on the instance, so two commands never interleave their
        // answers. from is taken before writing, so no line of this command's answer can be
        // missed.
        int from;
        synchronized (lines) {
            from = lines.size();
        }
        input.write(command + "\n");
        input.flush();
        long end = System.currentTimeMillis() + 20000;
        synchronized (lines) {
            while (true) {
                for (int i = from; i < lines.size(); i++) {
                    // The answer ends with exactly "ok " plus the command, and the lines between
                    // from and that line are returned. Other output printed in the meantime is
                    // included too.
                    if (lines.get(i).equals("ok " + command)) {
                        return new ArrayList<>(lines.subList(from, i));
                    }
                    // An error line only has to start with "error " and the command; the whole
                    // line becomes the assertion message.
                    if (lines.get(i).startsWith("error " + command)) {
                        throw new AssertionError(lines.get(i));
                    }
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no answer to " + command);
                }
                // wait(1000) rechecks the deadline at least once a second, even when no lines
                // arrive.
                lines.wait(1000);
            }
        }
    }

    /**
     * The robot's whole state as the stand-in keeps it.
     */
    public JsonObject robot(String physicalId) throws Exception {
        for (String line : command("show " + physicalId)) {
            if (line.startsWith("state ")) {
                // Drops the six characters of "state " and parses the rest as one JSON object.
                return JsonParser.parseString(line.substring(6)).getAsJsonObject();
            }
        }
        throw new AssertionError("no state of " + physicalId);
    }

    /**
     * The last verify code the stand-in mailed to the account, waiting for it.
     */
    public String verifyCode(String account) throws Exception {
        String prefix = "verify code for " + account + ": ";
        String code = null;
        // Waits for the first matching line, then keeps the last one, so after several codes for
        // one account the newest wins. The match is case-sensitive, so the account must be spelled
        // as it was printed.
        line(prefix);
        synchronized (lines) {
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    code = line.substring(prefix.length());
                }
            }
        }
        return code;
    }

    /**
     * Waits until the stand-in printed a line starting with the prefix.
     */
    public void awaitOutput(String prefix) throws Exception {
        line(prefix);
    }

    public void stop() throws Exception {
        try {
            // quit asks for a clean exit. An IOException here means the pipe is closed and the
            // process already ended.
            input.write("quit\n");
            input.flush();
        } catch (IOException e) {
            // already gone
        }
        // Waits up to 5 s for the exit, then kills the process and waits for it to end.
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }

    /**
     * Runs the app's main looper until the condition holds (20 s at most).
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition first, so one that already holds returns without idling. Otherwise
        // it idles the looper, sleeps 20 ms to let other threads progress, and fails after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
