/*
 * Holds one test case and its outcome: the question, the expected answer, and the answer, reason,
 * score and duration that AIKMRunner.start fills in. It also keeps the session and trace ids,
 * which a rerun uses to continue the conversation and to delete the old trace's log rows.
 */
package kd.bos.gptas.qa.batchrun.runner;

public class RunnerData {

    /**
     * 问题
     */
    private String q;
    /**
     * 回答
     */
    private String a;

    /**
     * 预期回答
     */
    private String expectA;


    /**
     * 得分
     */
    private double score;


    /**
     * 原因
     */
    private String reason;


    /**
     * 顺序
     */
    private int seq;


    /**
     * 执行时间
     */
    private long durations;

    /**
     * start sets this on every run; batchMultiStart reuses the first non-empty one in a group so
     * that a rerun keeps one conversation.
     */
    private String chatSessionId;

    /**
     * Stored as a string, but it must parse as a long when non-empty, because start turns it into
     * a long to delete the old log rows before a rerun.
     */
    private String chatTraceId;

    private String batchId;

    /**
     * When true, start returns the item untouched and no request is sent.
     */
    private boolean finish = false;
    public String getQ() {
        return q;
    }

    public void setQ(String q) {
        this.q = q;
    }

    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public String getExpectA() {
        return expectA;
    }

    public void setExpectA(String expectA) {
        this.expectA = expectA;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public long getDurations() {
        return durations;
    }

    public void setDurations(long durations) {
        this.durations = durations;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    /**
     * Leaves out durations, the ids, batchId and finish, and quotes seq like a string.
     */
    @Override
    public String toString() {
        return "RunnerData{" +
                "q='" + q + '\'' +
                ", a='" + a + '\'' +
                ", expectA='" + expectA + '\'' +
                ", score=" + score +
                ", reason='" + reason + '\'' +
                ", seq='" + seq + '\'' +
                '}';
    }


    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }


    public boolean getFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }
}
