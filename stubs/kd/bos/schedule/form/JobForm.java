// Stand-in for the host platform's job dispatcher: hands the job to the scheduler stand-in.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.standin.Scheduler;

public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        Scheduler.dispatch(jobFormInfo, view);
    }
}
