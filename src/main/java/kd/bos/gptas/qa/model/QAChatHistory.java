/*
 * Keeps one chat session's messages and reference chunks in the distributed sessionless cache,
 * under keys built from the account id and the session id. The constructor reloads both lists from
 * cached JSON. Callers change them in memory and must call save to write them back.
 */
package kd.bos.gptas.qa.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;

/**
 * 聊天历史记录。
 */
public class QAChatHistory {
    private final String chatSessionId;
    private final List<QAChatMessage> qaChatMessageList=new ArrayList<>(16);
    public List<QAChunk> getQaChunkList() {
        return qaChunkList;
    }
    public void addChunkList(List<QAChunk> chunkList) {
        // Once more than 20 chunks are held, the list is restarted empty rather than trimmed
        // before merging.
        if (qaChunkList.size()>20) {
            qaChunkList = new ArrayList<>(16);
        }
        // Ids already held are skipped, but the map is not updated in the loop, so repeats within
        // chunkList itself are all added.
        Map<Object,QAChunk> map=new HashMap<>(16);
        qaChunkList.forEach(o->{
            map.put(o.getId(), o);
        });
        for(QAChunk qaChunk:chunkList){
            if(!map.containsKey(qaChunk.getId())){
                qaChunkList.add(qaChunk);
            }
        }

    }

    private List<QAChunk> qaChunkList=new ArrayList<>(16);

    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null,
            new DistributeCacheHAPolicy(true, true));

    /**
     * The account id prefix keeps sessions of different accounts apart; the ".chatmessage" and
     * ".chunk" suffixes separate the two lists.
     */
    private String getKey(){
        return CacheKeyUtil.getAcctId()+".qamulti."+ chatSessionId;
    }

    public QAChatHistory(String chatSessionId){
        this.chatSessionId=chatSessionId;
        String cacheString = (String) cache.get(getKey()+".chatmessage");
        if(StringUtils.isNotBlank(cacheString)){
            qaChatMessageList.addAll(SerializationUtils.fromJsonStringToList(cacheString,QAChatMessage.class));
        }
        String chunkString = (String) cache.get(getKey()+".chunk");
        if(StringUtils.isNotBlank(chunkString)){
            qaChunkList.addAll(SerializationUtils.fromJsonStringToList(chunkString,QAChunk.class));
        }
    }

    public List<QAChatMessage> getChatMessageList() {
        return qaChatMessageList;
    }
    public void appendAnswer(String answer){
        // Both this and setCurrentPrompt act on the last message, so the list must not be empty or
        // get throws IndexOutOfBoundsException.
        QAChatMessage qaChatMessage = qaChatMessageList.get(qaChatMessageList.size()-1);
        qaChatMessage.setAnswer(qaChatMessage.getAnswer()+answer);
    }
    public void setCurrentPrompt(String prompt) {
        QAChatMessage qaChatMessage = qaChatMessageList.get(qaChatMessageList.size()-1);
        qaChatMessage.setPrompt(prompt);
    }
    public void clearChatMessage(){
        qaChatMessageList.clear();
        qaChunkList.clear();
    }

    public void save(){
        // Each put passes a timeout of 3600, one hour counted in seconds, and every save restarts
        // it.
        cache.put(getKey()+".chatmessage", SerializationUtils.toJsonString(getChatMessageList()),1*3600);
        cache.put(getKey()+".chunk", SerializationUtils.toJsonString(getQaChunkList()),1*3600);
    }
}
