/*
 * Holds one reply from the QA service: the answer text, an end flag and reference chunk keys
 * shaped "<entity>_<chunkId>". getRefFileList groups those keys by entity, runs one query per
 * entity, and builds one QARefFile per entity; it stores the result so later calls skip the
 * queries. setQaRefFileList fills that stored list directly, which bypasses the lookup.
 */
package kd.bos.gptas.qa.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * QA回复结果对象。
 */
public class QAAnswer {
    private boolean isEnd=false;
    private String answer;
    private List<String> refChunkList;
    private List<QARefFile> qaRefFileList;

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public List<String> getRefChunkList() {
        return refChunkList;
    }

    public void setRefChunkList(List<String> refChunkList) {
        this.refChunkList = refChunkList;
    }

    public void setQaRefFileList(List<QARefFile> qaRefFileList) {
        this.qaRefFileList = qaRefFileList;
    }

    public List<QARefFile> getRefFileList() {
        // The list is built only once, so setting refChunkList after the first call does not
        // change the result.
        if(qaRefFileList!=null){
            return qaRefFileList;
        }
        List<QARefFile> list=new ArrayList<>(16);
        Map<String, List<Long>> map=new HashMap<>(16);
        if(refChunkList!=null){
            for(String key:refChunkList){
                // The key is split on the last underscore, so "kd_doc_42" gives entity "kd_doc"
                // and chunk 42; a key with no underscore, or one only at index 0, is dropped.
                int pos=key.lastIndexOf("_");
                if (pos>0) {
                    String entityId = key.substring(0, pos);
                    String chunkId = key.substring(pos + 1);
                    if(!map.containsKey(entityId)){
                        map.put(entityId,new ArrayList<>(16));
                    }
                    // A non-numeric chunk part is skipped, but its entity entry already exists, so
                    // that entity is still queried.
                    try {
                        map.get(entityId).add(Long.parseLong(chunkId));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            Map<String,QARefFile> qaRefFileMap=new HashMap<>(16);
            for(Map.Entry<String, List<Long>> kv:map.entrySet()){
                QFilter[] qFilters = {new QFilter("segmententity.id", "in", kv.getValue())};
                DynamicObjectCollection rows = QueryServiceHelper.query(kv.getKey(), "id,number,name,segmententity.id,segmententity.seq", qFilters);
                for (DynamicObject row : rows) {
                    QARefFile qaRefFile;
                    // All rows of one entity fold into one QARefFile: id, number and name are
                    // overwritten by each row, and every segment id is appended.
                    if(qaRefFileMap.containsKey(kv.getKey())){
                        qaRefFile=qaRefFileMap.get(kv.getKey());
                    }else {
                        qaRefFile = new QARefFile();
                        qaRefFileMap.put(kv.getKey(),qaRefFile);
                        list.add(qaRefFile);
                    }
                    qaRefFile.setEntityId(kv.getKey());
                    qaRefFile.setId(row.getString("id"));
                    qaRefFile.setNumber(row.getString("number"));
                    qaRefFile.setName(row.getString("name"));
                    qaRefFile.getChunkId().add(row.getString("segmententity.id"));
                }
            }
        }
        // An empty list is stored too, so the null check above returns it next time.
        qaRefFileList=list;
        return list;
    }

    public boolean isEnd() {
           return isEnd;
   }

    public void setEnd(boolean end) {
           isEnd = end;
   }
}
