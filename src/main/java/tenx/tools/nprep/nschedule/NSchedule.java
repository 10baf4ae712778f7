/*
 * Registers queue jobs with a Quartz scheduler from the command line, working from a queue JSON
 * file, a folder of them, a workflow JSON file or a folder of workflows. main first loads and
 * locks configuration, then sets up logging, because the logging setup reads a logger name from
 * that configuration. It then parses the optional -info pairs once and takes the first matching
 * branch in the order help, queue, queues, workflow, workflows. Every queue, whether single or
 * taken from a workflow, ends in scheduleQueue(QueueJson, Map). That method schedules the job,
 * shuts the scheduler down and then writes a breadcrumb record.
 */
package tenx.tools.nprep.nschedule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tenx.common.quartz.QuartzScheduler;
import tenx.common.utils.CommandLineParser;
import tenx.common.utils.Snippets;
import tenx.common.utils.TenxUtilities;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.config.ConfigManager;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.BcData;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.json.QueueJson;
import tenx.nprep.core.json.WorkflowJson;

public class NSchedule {
    /**
     * Used as the application name for the config manager, the tracer, the JSON parsers and the
     * breadcrumb data.
     */
    private static final String _appName="nschedule";
    private static Tracer t = new Tracer(_appName, "NSchedule");
    /**
     * Reads the breadcrumb logger name from AppConfig, so it must run after AppConfig.set in main.
     */
    private static void setLogConfiguration(){
        String pathToLog4jXml ="/tenx/config/ntools.xml";
        Tracer.setContext(pathToLog4jXml);

        Logger tenxDefaultLog = LoggerFactory.getLogger("tenx.logging.Default");
        Logger tenxWatcherLog = LoggerFactory.getLogger("tenx.logging.Watcher");
        Logger tenxAlertsLog = LoggerFactory.getLogger("tenx.logging.Alerts");

        Tracer.putLogger(tenxDefaultLog);
        Tracer.putLogger(tenxWatcherLog);
        Tracer.putLogger(tenxAlertsLog);
        Tracer.putputBreadCrumbLogger(AppConfig.getString("common.breadcrumbDb.logger"), "BREADCRUMB");
    }
    /**
     * Parses -info as comma-separated key:value pairs, so "env:prod,team:ops" yields {env=prod,
     * team=ops}. Each pair must split into exactly two parts on ':'. Input such as "a" or "a:b:c"
     * prints usage and throws. A repeated key keeps its last value, and a missing or empty -info
     * gives an empty map.
     */
    private static Map<String, String> extractAdditionalInfo(CommandLineParser clp) {
        Map<String, String> info = new HashMap<>();
        if (clp.containsKey("info"))
        {
            String val  = clp.getValue("info");
            if (!Snippets.IsStringNullOrEmpty(val)) {
                String[] splits = val.split(",");
                for (String s : splits) {
                    String[] kv = s.split(":");
                    if (kv.length != 2) {
                        PrintUsageHelp();
                        throw new IllegalArgumentException("Info is given in invalid format !");
                    }
                    info.put(kv[0], kv[1]);
                }
            }
        }
        return info;
    }
    public static void main(String[] args) throws Exception{
        AppConfig.setConfigPath("/tenx/config");
        String[] configs = new String[] {"/tenx/config/ring-nprep.properties", "/tenx/config/quartz.properties"};
        ConfigManager cfgMgr = new ConfigManager(_appName, CryptoUtilities.getCryptoProperties(), configs);
        Properties properties = cfgMgr.getProperties();
        AppConfig.set(properties);
        AppConfig.lock();
        setLogConfiguration();
        CommandLineParser clp = new CommandLineParser(args);
        // The info is parsed before the help check, so a malformed -info throws even when -h is
        // given.
        Map<String, String> info = extractAdditionalInfo(clp);

        // With no arguments, or with a help flag, the full help is printed and no other flag is
        // looked at.
        if (clp.noArguments() || clp.containsKey("h") || clp.containsKey("help"))
        {
            PrintFullHelp();
        }
        else if(clp.containsKey("q") || clp.containsKey("queue")) {
            // The short flag's value is tried first, and the long flag is used only when the short
            // one gives a null or empty value.
            String pathToJsonFile = clp.getValue("q");
            if (Snippets.IsStringNullOrEmpty(pathToJsonFile)) {
                pathToJsonFile = clp.getValue("queue");
            }
            // An empty path here only prints usage and returns normally, unlike the folder
            // branches, which throw.
            if (Snippets.IsStringNullOrEmpty(pathToJsonFile)) {
                System.out.println("Path to the Json file cannot be empty! Please see usage below...");
                System.out.println("");
                PrintUsageHelp();
            }
            else {
                System.out.println("Scheduling " +  pathToJsonFile + "...");
                scheduleQueue(pathToJsonFile, info);
            }
        }
        else if(clp.containsKey("qs") || clp.containsKey("queues")) {
            String folderPath = clp.getValue("qs");
            if (Snippets.IsStringNullOrEmpty(folderPath)) {
                folderPath = clp.getValue("queues");
            }
            // Throws instead of printing usage, so an empty folder flag ends main with an
            // exception.
            Snippets.ThrowIfNullOrEmptyString(folderPath, "Folder path cannot be null or empty!!!");
            Path path = Paths.get(folderPath); 
            Map<String, Boolean> scheduleStatus = new HashMap<>();
            // Because of NOFOLLOW_LINKS, a symbolic link to a directory is not treated as a
            // directory and gets the failure message.
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) { 
                File folder = new File(folderPath);
                File[] files = folder.listFiles();
                // Every entry in the folder is tried. A subdirectory or an unreadable or
                // unparsable file throws inside the try, is marked false and does not stop the
                // loop. The exception itself is discarded, so only true or false is reported.
                for(File f : files){
                    String filePath = f.getPath();
                    try {
                        System.out.println("Scheduling " +  filePath + "...");
                        scheduleQueue(filePath, info);
                        scheduleStatus.put(f.getName(), true);
                    } catch (Exception e){
                        scheduleStatus.put(f.getName(), false);
                    }
                }
                System.out.println("######################### Schedule Status ##############################");
                System.out.println("Json\tScheduled");
                System.out.println("\n");
                // The status map is a HashMap keyed by file name, so the report lines come out in
                // no particular order.
                for(Map.Entry<String, Boolean> status : scheduleStatus.entrySet()){
                    System.out.println(status.getKey() + "\t" + status.getValue());
                }
            } else {
                System.out.println("FAILURE: Invalid folder path!!!");
            }
        }
        else if(clp.containsKey("w") || clp.containsKey("workflow")) {
            String pathToJsonFile = clp.getValue("w");
            if (Snippets.IsStringNullOrEmpty(pathToJsonFile)) {
                pathToJsonFile = clp.getValue("workflow");
            }
            if (Snippets.IsStringNullOrEmpty(pathToJsonFile)) {
                System.out.println("Path to the Json file cannot be empty! Please see usage below...");
                System.out.println("");
                PrintUsageHelp();
            }
            else {
                System.out.println("Scheduling " +  pathToJsonFile + "...");
                scheduleWorkflow(pathToJsonFile, info);
            }
        }
        else if(clp.containsKey("ws") || clp.containsKey("workflows")) {
            // Mirrors the queues branch, except that each file is parsed as a workflow and all of
            // its queues are scheduled.
            String folderPath = clp.getValue("ws");
            if (Snippets.IsStringNullOrEmpty(folderPath)) {
                folderPath = clp.getValue("workflows");
            }
            Snippets.ThrowIfNullOrEmptyString(folderPath, "Folder path cannot be null or empty!!!");
            Path path = Paths.get(folderPath); 
            Map<String, Boolean> scheduleStatus = new HashMap<>();
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) { 
                File folder = new File(folderPath);
                File[] files = folder.listFiles();
                for(File f : files){
                    String filePath = f.getPath();
                    try {
                        System.out.println("Scheduling " +  filePath + "...");
                        scheduleWorkflow(filePath, info);
                        scheduleStatus.put(f.getName(), true);
                    } catch (Exception e){
                        scheduleStatus.put(f.getName(), false);
                    }
                }
                System.out.println("######################### Schedule Status ##############################");
                System.out.println("Json\tScheduled");
                System.out.println("\n");
                for(Map.Entry<String, Boolean> status : scheduleStatus.entrySet()){
                    System.out.println(status.getKey() + "\t" + status.getValue());
                }
            } else {
                System.out.println("FAILURE: Invalid folder path!!!");
            }
        }
        else{
            System.out.println("No valid arguments found! See usage below...");
            System.out.println("");
            PrintUsageHelp();
        }
    }

    private static void PrintFullHelp() {
        System.out.println("+--------------------------------------------------------+");
        System.out.println("|                        nschedule                       |");
        System.out.println("+--------------------------------------------------------+");
        System.out.println("This tool is used for registering jobs with the nPrep quartz service. Both workflow and queue Json files are supported.");
        System.out.println("");
        PrintUsageHelp();
    }

    private static void PrintUsageHelp() {
        System.out.println("Usage:");
        System.out.println("  -h or -help");
        System.out.println("    Prints this message");
        System.out.println("");  
        System.out.println("  -w or -workflow </path/to/some-wf.json> -info <KEY1>:<VALUE1>,<KEY2>:<VALUE2>,<KEYn>:<VALUEn>");
        System.out.println("    This will schedule the workflow  specified in /path/to/some-wf.json");
        System.out.println(""); 
        System.out.println("  -ws or -workflows </path/to/wf-josns-folder> -info <KEY1>:<VALUE1>,<KEY2>:<VALUE2>,<KEYn>:<VALUEn>");
        System.out.println("    This will schedule the workflows d in /path/to/wf-josns-folder");
        System.out.println("  -q or -queue </path/to/some-q.json> -info <KEY1>:<VALUE1>,<KEY2>:<VALUE2>,<KEYn>:<VALUEn>");
        System.out.println("    This will schedule the workflow or queue specified in /path/to/some-q.json");       
        System.out.println(""); 
        System.out.println("  -qs or -queues </path/to/q-josns-folder> -info <KEY1>:<VALUE1>,<KEY2>:<VALUE2>,<KEYn>:<VALUEn>"); 
        System.out.println("    This will schedule the workflows d in /path/to/q-josns-folder");
        System.out.println(""); 
    }

    /**
     * Reads the whole file and decodes it with the platform default charset, then schedules the
     * workflow's queues in list order. An exception on one queue stops the rest and propagates. In
     * folder mode that marks the whole workflow file false, even if earlier queues were already
     * registered.
     */
    private static void scheduleWorkflow(String pathToWorkflowJsonFile, Map<String, String> info) throws Exception {
        byte[] fileContents = Files.readAllBytes(Paths.get(pathToWorkflowJsonFile));
        String message = new String(fileContents);
        WorkflowJson wf = new WorkflowJson(message, _appName);
        List<QueueJson> queues = wf.getQueues();
        for(QueueJson q : queues){
            scheduleQueue(q, info);
        }
    }

    /**
     * The scheduler is shut down after every single job, so each queue of a workflow goes through
     * its own schedule and shutdown cycle. The breadcrumb is written only if both calls return
     * without throwing.
     */
    private static void scheduleQueue(QueueJson q, Map<String, String> info) throws Exception {
        QuartzScheduler.ScheduleJob(q, info);    
        QuartzScheduler.shutDownScheduler();
        writeBreadcrumb(q);
    }

    /**
     * Reads and decodes the file the same way as scheduleWorkflow, then parses it as a single
     * queue and passes it to the QueueJson overload.
     */
    private static void scheduleQueue(String pathToQueueJsonFile, Map<String, String> info) throws Exception {
        byte[] fileContents = Files.readAllBytes(Paths.get(pathToQueueJsonFile));
        String message = new String(fileContents);
        QueueJson q = new QueueJson(message, _appName);
        scheduleQueue(q, info);
    }

    /**
     * Records the host's IPv4 address, the OS user name and the job's text form. The record is
     * logged under the queue's instance id with the event name "job-scheduled". Any exception here
     * reaches the caller after the job has already been scheduled.
     */
    private static void writeBreadcrumb(QueueJson q) throws Exception {
        BcData data = new BcData(_appName);
        data.putString("host", TenxUtilities.getIPv4Address());
        data.putString("user", System.getProperty("user.name"));
        data.putString("job", q.asText());
        t.bcInfo(q.getInstanceId(), "NSchedule", "job-scheduled", data);
    }
}
