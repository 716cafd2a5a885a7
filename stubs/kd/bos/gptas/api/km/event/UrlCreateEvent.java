// Stand-in for the host platform's knowledge URL request: entity, record and chunk.
package kd.bos.gptas.api.km.event;

public class UrlCreateEvent {
    private final String entityId;
    private final Long id;
    private final Long chunkId;

    public UrlCreateEvent(String entityId, Long id, Long chunkId) {
        this.entityId = entityId;
        this.id = id;
        this.chunkId = chunkId;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getId() {
        return id;
    }

    public Long getChunkId() {
        return chunkId;
    }
}
