/*
 * Describes a file by entity id, id, number and name, and collects the ids of the chunks cited
 * from it.
 */
package kd.bos.gptas.qa.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 引用的知识文件。
 */
public class QARefFile {
    private String entityId;
    private String id;
    private String number;
    private String name;
    /**
     * There is no setter: callers add chunk ids to the list that getChunkId hands out, and it
     * starts empty rather than null.
     */
    private List<String> chunkId = new ArrayList<>(16);

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getChunkId() {
        return chunkId;
    }
}
