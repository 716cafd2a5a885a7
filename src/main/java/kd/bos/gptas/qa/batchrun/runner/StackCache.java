/*
 * Keeps a per-session list of callback messages in the distributed cache, under the key
 * "AIKM_BatchTestRunner_" plus the session id. push appends an entry with a timeout argument of
 * 5*60*2 = 600. pop and popWithStop read the entry at index 0, retrying with growing sleeps for up
 * to 50 attempts, and remove the entry once they find a non-empty one. Each instance is bound to
 * one session id, and its attempt counter is reset at the start of each pop.
 */
package kd.bos.gptas.qa.batchrun.runner;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class StackCache {
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    private static final Log log = LogFactory.getLog(StackCache.class);
    private final String chatSessionId;
    //尝试最大次数
    private static final int MAX_ATTEMPTS = 50;
    //尝试次数
    private AtomicInteger attemptCount = new AtomicInteger(0);

    public StackCache(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    private static String buildCacheKey(String chatSessionId) {
        return "AIKM_BatchTestRunner_" + chatSessionId;
    }

    public void clear() {
        String key = buildCacheKey(chatSessionId);
        CACHE.remove(key);
    }

    public String pop() {
        String key = buildCacheKey(chatSessionId);
        String value = getFromCache(key);

        attemptCount.set(0);
        // At worst, attempts 1 to 49 sleep 50*(n+1) ms each, from 100 ms up to 2500 ms, about 63.7
        // s in total, before attempt 50 gives up and returns the empty value.
        while (value == null || value.isEmpty()) {
            // 检查是否达到最大尝试次数
            if (attemptCount.incrementAndGet() >= MAX_ATTEMPTS) {
                return value;
            }

            // 等待递增的时间再次尝试
            try {
                Thread.sleep(50L * (attemptCount.get() + 1));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            value = getFromCache(key);
        }

        removeFromCache(key);
        return value;
    }


    public String popWithStop(Supplier<Boolean> stopSupplier) {
        String key = buildCacheKey(chatSessionId);
        String value = getFromCache(key);

        attemptCount.set(0);
        while (value == null || value.isEmpty()) {

            // 检查是否已停止
            if (stopSupplier != null && stopSupplier.get()) {
                removeFromCache(key);
                return null;
            }

            // 检查是否达到最大尝试次数
            if (attemptCount.incrementAndGet() >= MAX_ATTEMPTS) {
                // Returns the empty value, not null, after 50 attempts; getAnswer treats both as
                // no more data.
                return value;
            }

            // 等待递增的时间再次尝试
            try {
                Thread.sleep(50L * (attemptCount.get() + 1));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            value = getFromCache(key);
        }

        removeFromCache(key);
        return value;
    }


    private String getFromCache(String key) {

        // Gives "" instead of null when the list is missing or empty, so callers only test for
        // emptiness.
        if (CACHE.getListLength(key) > 0) {
            return CACHE.getListObject(key, 0);
        }
        return "";
    }


    private void removeFromCache(String key) {
        if (CACHE.getListLength(key) > 0) {
            CACHE.removeListObject(key, 0);
        }
    }


    /**
     * Reads the whole list, then removes that many entries from index 0; entries pushed in between
     * stay in the cache.
     */
    public String[] popAll() {
        String key = buildCacheKey(chatSessionId);
        String[] list = CACHE.getList(key);
        CACHE.removeListObjects(key, 0, list.length);
        return list;
    }

    public void push(String s) {
        CACHE.addList(buildCacheKey(chatSessionId), new String[]{s}, 5 * 60 * 2);
    }
}
