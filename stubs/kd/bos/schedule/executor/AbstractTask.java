// Stand-in for the host platform's scheduled task base: stop flag, progress and custom data fed back to the scheduler stand-in.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.standin.Scheduler;

public abstract class AbstractTask {
    protected String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public boolean isStop() {
        return Scheduler.isStopRequested(taskId);
    }

    public void feedbackProgress(int percent, String message, Map<String, Object> customData) {
        Scheduler.task(taskId).setProgress(percent);
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        Scheduler.task(taskId).setData(com.alibaba.fastjson.JSON.toJSONString(customData));
    }

    public void stop() {
        Scheduler.requestStop(taskId);
    }
}
