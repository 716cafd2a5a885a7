// Stand-in for the host platform's task click handler base: the task, its views and its progress form.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.standin.FormView;
import kd.bos.standin.Scheduler;

public abstract class AbstractTaskClick {
    private String taskId;
    private IFormView mainView;

    public void setContext(String taskId, IFormView mainView) {
        this.taskId = taskId;
        this.mainView = mainView;
    }

    public abstract void click(ClickEventArgs e);

    public TaskInfo queryTask() {
        return Scheduler.snapshot(taskId);
    }

    public IFormView getParentView() {
        return Scheduler.parentView(taskId);
    }

    public IFormView getMainView() {
        return mainView;
    }

    public boolean isExistProgressForm() {
        return FormView.find(Scheduler.progressPageId(taskId)) != null;
    }

    public JobFormInfo getJobFormInfo() {
        return Scheduler.jobFormInfo(taskId);
    }

    public String getTaskId() {
        return taskId;
    }

    public void setProgressPageId(String pageId) {
        Scheduler.setProgressPageId(taskId, pageId);
    }
}
