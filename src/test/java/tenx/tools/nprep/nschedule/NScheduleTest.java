/*
 * End-to-end tests that launch NSchedule in a separate JVM and check its console output and the
 * rows it leaves in the Quartz tables of a local PostgreSQL database. Each test starts from
 * emptied job, trigger and cron-trigger tables, writes its input files into a JUnit temporary
 * directory, and reads stored job data back as Properties. They cover help output, argument
 * errors, one queue with info pairs and a breadcrumb, a workflow, and folders of queues or
 * workflows.
 */
package tenx.tools.nprep.nschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs NSchedule as a user does, in a child JVM, against the job store that setup.sh prepares.
class NScheduleTest {
    /**
     * Two queues with distinct instance ids, shared by both workflow tests; each id becomes a job
     * name that jobData looks up.
     */
    private static final String WORKFLOW = "{\"queues\":[{\"instanceId\":\"t-w1\",\"cron\":\"0 0 1 * * ?\"},{\"instanceId\":\"t-w2\",\"cron\":\"0 0 2 * * ?\"}]}";
    @TempDir
    Path dir;

    private static Connection db() throws Exception {
        // The database and its credentials are fixed, so the tests need this server running with
        // the Quartz tables present.
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/nprep", "nprep", "nprep");
    }

    private static String run(String... args) throws Exception {
        // Reusing this JVM's classpath lets the child process load NSchedule and its dependencies.
        List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"), NSchedule.class.getName()));
        cmd.addAll(List.of(args));
        File out = File.createTempFile("nschedule", ".out");
        // stderr is merged into the same file, so error messages and stack traces such as
        // ObjectAlreadyExistsException reach the assertions.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        // After at most 60 seconds a hung process is killed here before the assertion fails; for a
        // process that has already ended this has no effect.
        p.destroyForcibly();
        assertTrue(ended, "nschedule did not end");
        return Files.readString(out.toPath());
    }

    // The job data of the job named instanceId, or null when it is not in the store.
    private static Properties jobData(String instanceId) throws Exception {
        try (Connection c = db(); PreparedStatement s = c.prepareStatement("select job_data from qrtz_job_details where job_name = ?")) {
            s.setString(1, instanceId);
            ResultSet rs = s.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Properties p = new Properties();
            // Properties.load can only read job_data when the store writes job data as properties
            // text, with keys such as queue and k1 each becoming one property.
            p.load(new ByteArrayInputStream(rs.getBytes(1)));
            return p;
        }
    }

    private Path write(String name, String text) throws Exception {
        // Creates parent folders so that names like qs/good.json work.
        Files.createDirectories(dir.resolve(name).getParent());
        return Files.writeString(dir.resolve(name), text);
    }

    @BeforeEach
    void clearStore() throws Exception {
        try (Connection c = db()) {
            // Deletes run child tables first, since cron triggers refer to triggers and triggers
            // refer to jobs.
            c.createStatement().execute("delete from qrtz_cron_triggers; delete from qrtz_triggers; delete from qrtz_job_details");
        }
    }

    @Test
    void noArgumentsPrintsHelp() throws Exception {
        String out = run();
        // The banner line must match exactly, spaces and bars included.
        assertTrue(out.contains("|                        nschedule                       |"), out);
        assertTrue(out.contains("Usage:"), out);
    }

    @Test
    void errorPaths() throws Exception {
        Path queue = write("q.json", "{\"instanceId\":\"t-e1\",\"cron\":\"0 0 2 * * ?\"}");
        // -q without a value gives an empty path, -qs given a file is rejected, -info a lacks the
        // key:value form, and both an unknown key and an empty folder path get their own messages.
        assertTrue(run("-q").contains("Path to the Json file cannot be empty!"));
        assertTrue(run("-qs", queue.toString()).contains("FAILURE: Invalid folder path!!!"));
        String out = run("-q", queue.toString(), "-info", "a");
        assertTrue(out.contains("Usage:") && out.contains("Info is given in invalid format !"), out);
        assertTrue(run("-x").contains("No valid arguments found!"));
        assertTrue(run("-qs", "").contains("Folder path cannot be null or empty!!!"));
        // The first run stores job t-e1; running again with the same instance id must fail because
        // that job already exists.
        run("-q", queue.toString());
        assertTrue(run("-q", queue.toString()).contains("ObjectAlreadyExistsException"));
    }

    @Test
    void queueIsStoredWithInfoAndBreadcrumb() throws Exception {
        String json = "{\"instanceId\":\"t-q1\",\"cron\":\"0 15 2 * * ?\",\"steps\":[1,2]}";
        Path log = Paths.get("/tenx/logs/breadcrumb.log");
        // Counting lines before the run lets the test demand exactly one appended line even when
        // the log already has content.
        long before = Files.exists(log) ? Files.readAllLines(log).size() : 0;
        run("-q", write("q.json", json).toString(), "-info", "k1:v1,k2:v2");
        Properties data = jobData("t-q1");
        // An exact match works because the input has no spaces and the stored queue is compact
        // JSON.
        assertEquals(json, data.getProperty("queue"));
        assertEquals("v1", data.getProperty("k1"));
        assertEquals("v2", data.getProperty("k2"));
        try (Connection c = db(); PreparedStatement s = c.prepareStatement("select cron_expression from qrtz_cron_triggers where trigger_name = ?")) {
            s.setString(1, "t-q1");
            ResultSet rs = s.executeQuery();
            assertTrue(rs.next());
            assertEquals("0 15 2 * * ?", rs.getString(1));
        }
        List<String> lines = Files.readAllLines(log);
        assertEquals(before + 1, lines.size());
        // Expected order is app name, instance id, class name, then event.
        assertTrue(lines.get(lines.size() - 1).contains("nschedule t-q1 NSchedule job-scheduled"));
    }

    @Test
    void workflowSchedulesEveryQueue() throws Exception {
        run("-w", write("wf.json", WORKFLOW).toString());
        // Both queues of the workflow must be stored as separate jobs.
        assertTrue(jobData("t-w1") != null && jobData("t-w2") != null);
    }

    @Test
    void queuesFolderReportsEachFile() throws Exception {
        write("qs/good.json", "{\"instanceId\":\"t-qs1\",\"cron\":\"0 0 3 * * ?\"}");
        write("qs/bad.txt", "not json");
        String out = run("-qs", dir.resolve("qs").toString());
        // Each file is reported as its name, a tab and whether it was scheduled; the file that is
        // not JSON reports false without stopping the good one.
        assertTrue(out.contains("good.json\ttrue") && out.contains("bad.txt\tfalse"), out);
        assertTrue(jobData("t-qs1") != null);
    }

    @Test
    void workflowsFolderReportsEachFile() throws Exception {
        write("ws/wf.json", WORKFLOW);
        String out = run("-ws", dir.resolve("ws").toString());
        // The folder report covers the workflow file, and both of its queues must reach the store.
        assertTrue(out.contains("wf.json\ttrue"), out);
        assertTrue(jobData("t-w1") != null && jobData("t-w2") != null);
    }
}
