// Stand-in for the host platform's scheduler: runs dispatched tasks on worker threads, records sch_task, and calls the close callback at the end.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public final class Scheduler {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, JobFormInfo> JOBS = new ConcurrentHashMap<>();
    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();
    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();
    private static final Map<String, Thread> THREADS = new ConcurrentHashMap<>();
    private static final Set<String> STOPS = ConcurrentHashMap.newKeySet();
    private static final List<String> ORDER = new ArrayList<>();

    private Scheduler() {
    }

    /** Records the job in sch_task and runs its task on a worker thread; returns the task id. */
    public static String dispatch(JobFormInfo jobFormInfo, IFormView view) {
        String taskId = ID.genStringId();
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        info.setJobId(ID.genStringId());
        info.setStatus("RUNNING");
        TASKS.put(taskId, info);
        JOBS.put(taskId, jobFormInfo);
        VIEWS.put(taskId, view);
        synchronized (ORDER) {
            ORDER.add(taskId);
        }
        saveStatus(info);
        // In this stub each task runs on a daemon thread inside this JVM rather than on the
        // platform's scheduling service, so a task still running when the program exits is cut off
        // and never gets its final status written.
        Thread t = new Thread(() -> run(taskId, jobFormInfo, view), "task-" + taskId);
        t.setDaemon(true);
        THREADS.put(taskId, t);
        t.start();
        return taskId;
    }

    private static void run(String taskId, JobFormInfo jobFormInfo, IFormView view) {
        TaskInfo info = TASKS.get(taskId);
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobFormInfo.getJobInfo().getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskId(taskId);
            task.execute(RequestContext.get(), jobFormInfo.getJobInfo().getParams());
            info.setStatus(STOPS.contains(taskId) ? "ABORTED" : "COMPLETED");
        } catch (Throwable e) {
            info.setStatus(STOPS.contains(taskId) ? "ABORTED" : "FAILED");
        }
        saveStatus(info);
        if (jobFormInfo.getCloseCallBack() != null) {
            Map<String, Object> ret = new HashMap<>();
            ret.put("taskinfo", SerializationUtils.toJsonString(info));
            FormView.closedCallBack(jobFormInfo.getCloseCallBack(), view, ret);
        }
    }

    private static void saveStatus(TaskInfo info) {
        Store.delete("sch_task", new QFilter[]{new QFilter("number", "=", info.getJobId())});
        DynamicObject rec = new DynamicObject(new DynamicObjectType("sch_task"));
        rec.set("number", info.getJobId());
        rec.set("status", info.getStatus());
        Store.save(rec);
    }

    /** Waits until the task's worker ends. */
    public static void await(String taskId) throws InterruptedException {
        THREADS.get(taskId).join(120000);
    }

    /** The id of the task most recently dispatched from a view, or null. */
    public static String lastTaskOf(IFormView view) {
        String last = null;
        synchronized (ORDER) {
            for (String taskId : ORDER) {
                if (VIEWS.get(taskId) == view) {
                    last = taskId;
                }
            }
        }
        return last;
    }

    public static TaskInfo task(String taskId) {
        return TASKS.get(taskId);
    }

    public static TaskInfo snapshot(String taskId) {
        TaskInfo info = TASKS.get(taskId);
        return info == null ? null : SerializationUtils.fromJsonString(SerializationUtils.toJsonString(info), TaskInfo.class);
    }

    public static void requestStop(String taskId) {
        STOPS.add(taskId);
    }

    public static boolean isStopRequested(String taskId) {
        return STOPS.contains(taskId);
    }

    public static JobFormInfo jobFormInfo(String taskId) {
        return JOBS.get(taskId);
    }

    public static IFormView parentView(String taskId) {
        return VIEWS.get(taskId);
    }

    public static String progressPageId(String taskId) {
        return PROGRESS_PAGES.get(taskId);
    }

    public static void setProgressPageId(String taskId, String pageId) {
        PROGRESS_PAGES.put(taskId, pageId);
    }

    /** A person clicks the task in the task list: its click class runs; returns whether the task was cleared. */
    public static boolean click(String taskId, IFormView mainView) throws ReflectiveOperationException {
        AbstractTaskClick click = (AbstractTaskClick) Class.forName(JOBS.get(taskId).getClickClassName()).getDeclaredConstructor().newInstance();
        click.setContext(taskId, mainView);
        ClickEventArgs e = new ClickEventArgs();
        click.click(e);
        return e.isClearTask();
    }
}
