/*
 * Runs each test class under Robolectric and makes sure two helper servers answer on local ports
 * before any test starts. The constructor checks each port, launches a separate JVM only when
 * nothing accepts connections there, waits for it, and registers a shutdown hook that stops the
 * process when the test JVM exits.
 */
package it.lannorio.fastnewsreader;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Robolectric with Apache HttpClient 4.5 instead of android-all's stale org.apache.http classes;
 * it starts the stand-in feed and ad servers from stubs/, as the README does, unless they run.
 */
public class FeedReaderTestRunner extends RobolectricTestRunner {

    public FeedReaderTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        startServer(8765, "FeedServer", "stubs/feeds", "8765");
        startServer(80, "AdServer", "80");
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // doNotAcquirePackage stops Robolectric's instrumenting class loader from loading
        // org.apache.http classes itself, so the copies on the test classpath are used instead.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }

    /**
     * Synchronized so that two runners built at once cannot both find the port closed and start
     * the same server twice.
     */
    private static synchronized void startServer(int port, String name, String... args) throws InitializationError {
        if (listening(port))
            return;
        String[] cmd = new String[args.length + 2];
        // Launches the .java source file directly with the running JVM's own java binary; the
        // remaining args follow the file name as program arguments.
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "stubs/" + name + ".java";
        System.arraycopy(args, 0, cmd, 2, args.length);
        try {
            final Process server = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(new File("target/" + name + ".log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls every 100 ms, at most 300 times (about 30 s), and stops early if the process
            // dies; no error is raised if the port never opens.
            for (int i = 0; i < 300 && server.isAlive() && !listening(port); i++)
                Thread.sleep(100);
        } catch (IOException | InterruptedException e) {
            throw new InitializationError(e);
        }
    }

    private static boolean listening(int port) {
        // A port counts as open when a plain TCP connect to localhost succeeds; try-with-resources
        // closes the probe socket at once.
        try (Socket s = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
