package tenx.common.quartz;

import java.util.Map;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import tenx.common.utils.config.AppConfig;
import tenx.nprep.core.json.QueueJson;

/**
 * Writes queues as jobs into the Quartz job store that the nPrep quartz service reads. The
 * scheduler is never started here: the service runs the jobs.
 */
public class QuartzScheduler {
    private static Scheduler _scheduler;

    // A new scheduler when there is none yet or the last one was shut down.
    private static Scheduler getScheduler() throws SchedulerException {
        if (_scheduler == null || _scheduler.isShutdown()) {
            _scheduler = new StdSchedulerFactory(AppConfig.getProperties()).getScheduler();
        }
        return _scheduler;
    }

    public static void ScheduleJob(QueueJson q, Map<String, String> info) throws Exception {
        Class<? extends Job> jobClass = Class.forName(AppConfig.getString("nprep.quartz.jobClass")).asSubclass(Job.class);
        JobBuilder jobBuilder = JobBuilder.newJob(jobClass)
                .withIdentity(q.getInstanceId())
                .usingJobData("queue", q.asText());
        for (Map.Entry<String, String> entry : info.entrySet()) {
            jobBuilder.usingJobData(entry.getKey(), entry.getValue());
        }
        JobDetail job = jobBuilder.build();
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(q.getInstanceId())
                .withSchedule(CronScheduleBuilder.cronSchedule(q.getCron()))
                .build();
        getScheduler().scheduleJob(job, trigger);
    }

    public static void shutDownScheduler() throws SchedulerException {
        _scheduler.shutdown();
    }
}
