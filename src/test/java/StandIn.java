import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/** Test helper: the web sites' stand-in (stubs/WebSites.java), started once on a data folder that the tests write. */
class StandIn {
    /**
     * This folder is relative to the working directory.
     */
    static final Path DATA = Paths.get("target/web-data");
    private static Process process;

    interface Job {
        void run() throws Exception;
    }

    /** Writes a data file of the stand-in, which serves it at the next request. */
    static synchronized void write(String file, String... lines) throws Exception {
        if (process == null) {
            Files.createDirectories(DATA.resolve("wunderground"));
            // The single-file source is run with the same java that runs the tests.
            process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/WebSites.java", DATA.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            do
                line = out.readLine(); // it says when it serves, after keytool's lines
            while (line != null && !line.startsWith("Web sites' stand-in: serving"));
            // Reaching the end of output before that line means the process exited.
            if (line == null)
                throw new IllegalStateException("the web sites' stand-in did not start (are ports 80 and 443 free?)");
        }
        // A folder left here by fail() must go before the file can be written.
        if (Files.isDirectory(DATA.resolve(file)))
            Files.delete(DATA.resolve(file)); // made by fail()
        Files.write(DATA.resolve(file), Arrays.asList(lines));
    }

    /** Puts a folder in the place of a data file: the stand-in can't read it, so its requests fail until the file is written again. */
    static void fail(String file) throws Exception {
        write(file);
        Files.delete(DATA.resolve(file));
        Files.createDirectory(DATA.resolve(file));
    }

    /** What the job prints on System.out, its threads of the given type (if any) awaited. */
    static String printed(Job job, Class<? extends Thread> threads) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is swapped for the whole JVM, so other threads' output during the job is
        // captured too.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            job.run();
            // This waits up to 2 minutes for each live thread of the type. Threads that already
            // ended are not in the map.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (threads != null && threads.isInstance(thread))
                    thread.join(120000);
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** The lines of a file that a collector writes, once it holds some (a minute at most). */
    static List<String> awaitLines(Path file) throws Exception {
        // 120 × 500 ms = one minute. After that the file is read anyway, and a missing file throws
        // NoSuchFileException.
        for (int i = 0; i < 120 && !(Files.exists(file) && Files.size(file) > 0); i++)
            Thread.sleep(500);
        return Files.readAllLines(file);
    }

    /** The lines of the backup NAME_timestamp.txt made since the given time, once there is one. */
    static List<String> awaitBackup(String folder, String name, long since) throws Exception {
        for (int i = 0; i < 120; i++) {
            try (Stream<Path> files = Files.list(Paths.get(folder))) {
                Optional<Path> backup = files.filter(file -> file.getFileName().toString().matches(name + "_\\d+\\.txt")
                        && Long.parseLong(file.getFileName().toString().replaceAll("\\D", "")) >= since).findFirst();
                // An empty backup is waited on, since it may still be being written.
                if (backup.isPresent() && Files.size(backup.get()) > 0)
                    return Files.readAllLines(backup.get());
            }
            Thread.sleep(500);
        }
        throw new AssertionError("no backup of " + name + " in " + folder);
    }
}
