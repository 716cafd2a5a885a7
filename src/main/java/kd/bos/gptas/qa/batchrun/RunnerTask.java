/*
 * Runs a batch evaluation as a cancellable scheduled job and writes the results back to an
 * evaluation bill. startTask packs the skill, model, prompt template and serialized test rows into
 * job parameters and opens the job form; the scheduler then calls execute, which hands the rows to
 * AIKMRunner. For each processed row, RunnerDataConsumer stores the answer, score and duration on
 * the bill and reports progress. After the run, execute flags duration outliers, computes the pass
 * rate and sets the bill's run status: B when done, D when stopped, C when an exception is thrown.
 */
package kd.bos.gptas.qa.batchrun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.qa.batchrun.runner.AIKMRunner;
import kd.bos.gptas.qa.batchrun.runner.RunnerData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;

/**
 * Reads its inputs from the params map filled by startTask, so the key constants below must match
 * on both sides.
 */
public class RunnerTask extends AbstractTask {
    private static final String BOS_GPTAS_QA =  "bos-gptas-qa";
    private static final Log logger = LogFactory.getLog(RunnerTask.class);
    public static final String CACHEID = "cacheid";
    public static final String RUNDATA = "rundata";
    public static final String RUNDATAMULTI = "rundatamulti";
    public static final String SKILLID = "skillid";
    public static final String LLMMODEL_ID = "llmmodelid";
    public static final String PROMPT_TEMPLATE = "promptTemplate";

    public static final String FINISH_COUNT = "finishCount";
    /**
     * Sets the active prompt model before the run and resets it to an empty string on both the
     * normal and the exception path.
     */
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        logger.info("开始评测");
        Long skillId = (Long)params.get(SKILLID);
        String llmModelId = params.get(LLMMODEL_ID).toString();
        AIKMRunner batchTestRunner = new AIKMRunner();
        String billId = (String)params.get(CACHEID);
        // taskId is inherited from the base class; saving its job id on the bill links the bill to
        // this job. When the task cannot be found, the bill is not loaded here.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if(taskInfo != null) {
            DynamicObject data = loadData(Long.parseLong(billId));
            data.set("jobid", taskInfo.getJobId());
            SaveServiceHelper.save(new DynamicObject[]{data});
            logger.info(String.format("记录任务id%s", taskInfo.getJobId()));
        }
        String promptTemplate = params.get(PROMPT_TEMPLATE).toString();
        batchTestRunner.setSkillId(skillId);
        batchTestRunner.setPromptTemplate(promptTemplate);
        long now = System.currentTimeMillis();
        try {
            BatchRunnerUtil.updatePrompt(llmModelId);
            // RUNDATA carries one flat list and RUNDATAMULTI carries a JSON list of JSON lists,
            // one per batch; startTask sets at most one of them.
            if(params.containsKey(RUNDATA)){
                String runnerDataStr = (String)params.get(RUNDATA);
                List<RunnerData> listRunnerData = SerializationUtils.fromJsonStringToList(runnerDataStr, RunnerData.class);
                logger.info(String.format("开始执行单条数据评测,数量：%s", listRunnerData.size()));
                RunnerDataConsumer runnerDataConsumer = new RunnerDataConsumer(listRunnerData.size(), billId, this::feedbackProgress);
                batchTestRunner.batchStart(listRunnerData, this::isStop, runnerDataConsumer::accept);
            } else {
                String runnerDataStr = (String)params.get(RUNDATAMULTI);
                List<String> list = SerializationUtils.fromJsonStringToList(runnerDataStr, String.class);
                List<List<RunnerData>> listRunnerData = new ArrayList<>(16);
                for (String s : list) {
                    listRunnerData.add(SerializationUtils.fromJsonStringToList(s, RunnerData.class));
                }
                // The progress total counts rows across all batches, so two batches of 3 and 5
                // rows report out of 8.
                int size = 0;
                for (List<RunnerData> listRunnerDatum : listRunnerData) {
                    size += listRunnerDatum.size();
                }
                logger.info(String.format("开始执行批次数据评测,数量：%s", size));
                RunnerDataConsumer runnerDataConsumer = new RunnerDataConsumer(size, billId, this::feedbackProgress);
                batchTestRunner.batchMultiStart(listRunnerData, this::isStop, runnerDataConsumer::accept);
            }
            // The bill is reloaded after the runner returns, so the rows saved by the consumer are
            // included before the summary is added.
            DynamicObject data = loadData(Long.parseLong(billId));
            if(isStop()){
                //中断：
                calcRunInfoCancel(data, now);
            } else {
                //完成：
                calcRunInfo(data, now);
                // Custom data carrying the bill id is sent only when the run completes, not when
                // it is stopped.
                Map<String, Object> map = new HashMap<>(16);
                map.put("id", billId);
                this.feedbackCustomdata(map);
            }
            SaveServiceHelper.save(new DynamicObject[]{data});
            BatchRunnerUtil.updatePrompt("");
            // isStop is checked again after the save, so a stopped run still gets its summary
            // saved before stop() is called.
            if (isStop()) {
                this.stop();
            }
        } catch (ExecutionException | InterruptedException | RuntimeException e) {
            DynamicObject data = loadData(Long.parseLong(billId));
            calcRunInfo(data, now);
            data.set("runstatus", "C");
            SaveServiceHelper.save(new DynamicObject[]{data});
            BatchRunnerUtil.updatePrompt("");
            throw new KDException(e, new ErrorCode("101",e.getMessage()), new Object[0]);
        }
    }

    /**
     * Completion summary: sets status B and type D, stores the elapsed milliseconds plus a
     * readable form, marks z-score outliers by duration as timed out, and stores the pass rate.
     */
    private void calcRunInfo(DynamicObject data, long now){
        data.set("runstatus", "B");
        long elapsed = System.currentTimeMillis() - now;
        data.set("totaltime", elapsed);
        data.set("totaltimedisp", convertSecondsToTime(elapsed/1000));
        DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
        Pair<Long,DynamicObject>[] entryDurations = new Pair[entryentity.size()];
        int i = 0;
        for (DynamicObject row : entryentity) {
            long duration = row.getLong("duration");
            entryDurations[i++] = new Pair<>(duration, row);
        }
        // Outlier rows get both follow and timeout set, so they count as bad cases below even if
        // their score was 80 or more.
        List<Pair<Long,DynamicObject>> list = extractOutliersUsingZScore(entryDurations);
        for (Pair<Long,DynamicObject> pair : list) {
            pair.getValue().set("follow", true);
            pair.getValue().set("timeout", true);
        }
        int badCaseSum = 0;
        for (DynamicObject row : entryentity) {
            boolean isFollow = row.getBoolean("follow");
            if(isFollow){
                badCaseSum++;
            }
        }
        // Pass rate is the share of rows without follow set; 10 rows with 2 flagged gives 0.8.
        double rate  = (double)(entryentity.size() - badCaseSum) / entryentity.size();
        data.set("rate", rate);
        data.set("type", "D");
    }

    /**
     * Same as calcRunInfo except that the status is D, for a stopped run.
     */
    private void calcRunInfoCancel(DynamicObject data, long now){
        data.set("runstatus", "D");
        data.set("type", "D");
        long elapsed = System.currentTimeMillis() - now;
        data.set("totaltime", elapsed);
        data.set("totaltimedisp", convertSecondsToTime(elapsed/1000));
        DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
        Pair<Long,DynamicObject>[] entryDurations = new Pair[entryentity.size()];
        int i = 0;
        for (DynamicObject row : entryentity) {
            long duration = row.getLong("duration");
            entryDurations[i++] = new Pair<>(duration, row);
        }
        List<Pair<Long,DynamicObject>> list = extractOutliersUsingZScore(entryDurations);
        for (Pair<Long,DynamicObject> pair : list) {
            pair.getValue().set("follow", true);
            pair.getValue().set("timeout", true);
        }
        int badCaseSum = 0;
        for (DynamicObject row : entryentity) {
            boolean isFollow = row.getBoolean("follow");
            if(isFollow){
                badCaseSum++;
            }
        }
        double rate  = (double)(entryentity.size() - badCaseSum) / entryentity.size();
        data.set("rate", rate);
    }

    private double calculateMean(Pair<Long,DynamicObject>[] data) {
        double sum = 0;
        for (Pair<Long,DynamicObject> value : data) {
            sum = sum + value.getKey();
        }
        return sum / data.length;
    }

    /**
     * Divides by n - 1 (sample deviation), so the array needs at least two entries for a finite
     * result.
     */
    private double calculateStandardDeviation(Pair<Long,DynamicObject>[] data, double mean) {
        double sum = 0.0;
        for (Pair<Long,DynamicObject> value : data) {
            sum += Math.pow(value.getKey() - mean, 2);
        }
        return Math.sqrt(sum / (data.length - 1)); // Using sample standard deviation
    }

    /**
     * Returns every pair whose duration lies more than three standard deviations from the mean;
     * with mean 10 and deviation 2, a duration of 17 has z = 3.5 and is returned.
     */
    private List<Pair<Long,DynamicObject>> extractOutliersUsingZScore(Pair<Long,DynamicObject>[] data) {
        double mean = calculateMean(data);
        double stdDev = calculateStandardDeviation(data, mean);
        List<Pair<Long,DynamicObject>> outliers = new ArrayList<>();

        for (Pair<Long,DynamicObject> value : data) {
            double zScore = (value.getKey() - mean) / stdDev;
            if (Math.abs(zScore) > 3) { // Typically, Z-score threshold is 3 for outlier detection
                outliers.add(value);
            }
        }

        return outliers;
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and keeps only the largest units that
     * are non-zero: 90061 gives "1d01:01:01", 125 gives "02:05" and 7 gives " 7s", padded to two
     * characters.
     */
    public static String convertSecondsToTime(long seconds) {
        long days = seconds / (24 * 3600);
        seconds = seconds % (24 * 3600);

        long hours = seconds / 3600;
        seconds %= 3600;

        long minutes = seconds / 60;
        seconds %= 60;

        if (days > 0) {
            return String.format("%dd%02d:%02d:%02d", days, hours, minutes, seconds);
        } else if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else if (minutes > 0) {
            return String.format("%02d:%02d", minutes, seconds);
        } else {
            return String.format("%2ds", seconds);
        }
    }

    /**
     * Callback for each processed row. The counter is atomic because accept may be called from
     * several threads at once.
     */
    static class RunnerDataConsumer implements Consumer<RunnerData> {
        private final AtomicInteger finished = new AtomicInteger(0);
        private final String cacheId;
        private final int size;
        private final ProgressListener progressListener;

        public RunnerDataConsumer(int size, String cacheId, ProgressListener progressListener) {
            this.cacheId = cacheId;
            this.progressListener = progressListener;
            this.size = size;
        }

        @Override
        public void accept(RunnerData runnerData) {
            // Counts every callback, including rows already marked finished, so the progress
            // reaches size even when some rows are skipped.
            int i = finished.incrementAndGet();
            if (!runnerData.getFinish()) {
                // Each update reloads the whole bill and saves it again, so the row that gets
                // written comes from the latest stored state.
                DynamicObject data = RunnerTask.loadData(Long.parseLong(cacheId));
                DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
                int seq = runnerData.getSeq();
                // seq is 1-based: seq 1 maps to entry row index 0.
                DynamicObject entryRow = entryentity.get(seq - 1);
                // Column a holds at most the first 2000 characters, while a_tag receives the full
                // answer.
                entryRow.set("a", BatchRunnerUtil.leftSubstr(runnerData.getA(), 2000));
                entryRow.set("a_tag", runnerData.getA());
                entryRow.set("score", runnerData.getScore());
                // getDurations is divided by 1000.0 here, so a value of 2500 is stored as 2.5.
                entryRow.set("duration", runnerData.getDurations() / 1000.0);
                entryRow.set("reason", runnerData.getReason());
                entryRow.set("chatsessionid", runnerData.getChatSessionId());
                entryRow.set("chattraceid", runnerData.getChatTraceId());
                entryRow.set("timeout", false);
                // A score below 80 marks the row for follow-up; otherwise it clears follow and
                // sets bugtype to A.
                if (runnerData.getScore() < 80.0) {
                    entryRow.set("follow", true);
                } else {
                    entryRow.set("bugtype", "A");
                    entryRow.set("follow", false);
                }
                SaveServiceHelper.save(new DynamicObject[]{data});
            }
            // Integer percent; 3 of 8 done gives 37.
            progressListener.progress(i*100/size,
                    String.format(ResManager.loadKDString("已完成%s个，共%s个。", "RunnerTask_1", BOS_GPTAS_QA, new Object[0]),i,size)
                    , new HashMap<>());
        }
    }

    /**
     * Implemented in execute by this::feedbackProgress, so progress is passed through to the
     * scheduler's reporting.
     */
    interface ProgressListener {
        void progress(int percent, String message, Map<String, Object> customData);
    }

    /**
     * Builds a realtime, stoppable job that runs RunnerTask under the current user. It opens the
     * progress job form on the plugin's view, and clicks on that form are handled by
     * RunnerTaskClick.
     */
    public static void startTask(AbstractFormPlugin plugin, String actionId, String cacheId, Long skillId,  List<List<RunnerData>> listRunnerData, String llmModelId, String promptTemplate) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(new LocaleString("BatchRunnerTask").toString());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(RunnerTask.class.getName());
        jobInfo.setCanStop(true);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        Map<String, Object> params = new HashMap<>(16);
        params.put(SKILLID, skillId);
        params.put(CACHEID, cacheId);
        params.put(LLMMODEL_ID, llmModelId);
        params.put(PROMPT_TEMPLATE, promptTemplate);
        if(listRunnerData.size() > 0) {
            // The mode is decided only from the first list: if none of its rows has a batchId,
            // only that first list is sent as RUNDATA and any later lists are ignored. Otherwise
            // every list is serialized separately into RUNDATAMULTI.
            boolean isMulti = listRunnerData.get(0).stream().anyMatch(runnerData -> StringUtils.isNotEmpty(runnerData.getBatchId()));
            if(!isMulti){
                params.put(RUNDATA, SerializationUtils.toJsonString(listRunnerData.get(0)));
            } else {
                List<String> list = new ArrayList<>(16);
                for (List<RunnerData> multiRunnerDatum : listRunnerData) {
                    list.add(SerializationUtils.toJsonString(multiRunnerDatum));
                }
                params.put(RUNDATAMULTI, SerializationUtils.toJsonString(list));
            }
        }
        jobInfo.setParams(params);
        // actionId identifies the callback the plugin receives when the job form closes.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("评测中","RunnerTask_0",BOS_GPTAS_QA,new Object[0]));
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setClickClassName(RunnerTaskClick.class.getName());
        JobForm.dispatch(jobFormInfo, plugin.getView());
    }

    /**
     * Loads the evaluation bill by id with its full entity type, including its entryentity rows.
     */
    private static DynamicObject loadData(long id) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("aikm_evaluationbill");
        return BusinessDataReader.loadSingle(id, type);
    }
}
