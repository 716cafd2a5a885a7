/*
 * Handles clicks on the evaluation job's entry. A failed task is only cleared. A finished task
 * shows its evaluation result on the parent view, or on the main view if there is no parent, and
 * is then cleared. A running task opens the scheduler's progress dialog on the parent view.
 */
package kd.bos.gptas.qa.batchrun;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public class RunnerTaskClick extends AbstractTaskClick {
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = this.queryTask();
        if (taskInfo.isFailure()) {
            e.setClearTask(true);
        } else {
            IFormView parentView = this.getParentView();
            if (taskInfo.isTaskEnd()) {
                if (parentView == null) {
                    BatchRunnerUtil.showEvaluationResult(this.getMainView(), taskInfo);
                } else {
                    BatchRunnerUtil.showEvaluationResult(parentView, taskInfo);
                    // The parent view's pending actions go out through the main view's response;
                    // without this the result would not appear in the parent.
                    this.getMainView().sendFormAction(parentView);
                }
                e.setClearTask(true);
            } else if (parentView != null) {
                this.showProgressForm(parentView);
            }
        }
    }

    /**
     * Opens at most one progress form: the page id recorded at the end is what isExistProgressForm
     * checks on later clicks.
     */
    private void showProgressForm(IFormView view) {
        if (!this.isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (StringUtils.isNotBlank(this.getJobFormInfo().getCaption())) {
                showParameter.setCaption(this.getJobFormInfo().getCaption());
            }

            // The progress form receives the app id, the serialized job form info and the task id,
            // and it reuses the job's close callback so closing it notifies the same plugin
            // action.
            showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
            String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
            showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
            view.showForm(showParameter);
            this.getMainView().sendFormAction(view);
            this.setProgressPageId(showParameter.getPageId());
        }
    }
}
