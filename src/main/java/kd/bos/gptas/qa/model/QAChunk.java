/*
 * Holds one text chunk with its id, content, form id, knowledge id and a float score, all set
 * through plain accessors.
 */
package kd.bos.gptas.qa.model;

/**
 * 知识切片。
 */
public class QAChunk {
    /**
     * Typed Object so ids of any key type fit; readers must cast.
     */
    private Object id;
    private String content;
    private String formId;
    private Long knowledgeId;
    /**
     * A primitive, so an unset score reads 0.0 while an unset knowledgeId reads null.
     */
    private float scores;

    public QAChunk() {
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Long getKnowledgeId() {
        return knowledgeId;
    }

    public void setKnowledgeId(Long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public float getScores() {
        return scores;
    }

    public void setScores(float scores) {
        this.scores = scores;
    }
}
