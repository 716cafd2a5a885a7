// Stand-in for the host platform's schedule service: task states from the scheduler stand-in.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.TaskInfo;
import kd.bos.standin.Scheduler;

public class ScheduleServiceHelper {

    public static TaskInfo queryTask(String taskId) {
        return Scheduler.snapshot(taskId);
    }
}
