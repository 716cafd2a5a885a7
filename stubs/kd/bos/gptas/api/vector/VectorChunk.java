// Stand-in for the host platform's searched chunk: one segmententity row of a knowledge record.
package kd.bos.gptas.api.vector;

public class VectorChunk {
    private final Long id;
    private final String content;
    private final String extendContent;
    private final String entityId;
    private final Long knowledgeId;
    private final int seq;

    public VectorChunk(Long id, String content, String extendContent, String entityId, Long knowledgeId, int seq) {
        this.id = id;
        this.content = content;
        this.extendContent = extendContent;
        this.entityId = entityId;
        this.knowledgeId = knowledgeId;
        this.seq = seq;
    }

    public Long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getExtendContent() {
        return extendContent;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getKnowledgeId() {
        return knowledgeId;
    }

    public int getSeq() {
        return seq;
    }
}
