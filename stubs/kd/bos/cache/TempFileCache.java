// Stand-in for the host platform's temporary file cache: files in memory under a download URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.url.UrlService;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /**
     * Unlike the platform, the timeout is ignored, so saved files never expire.
     */
    public String saveAsFullUrl(String name, byte[] data, int timeoutSeconds) {
        String url = UrlService.getDomainContextUrl() + "/tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, data);
        return url;
    }
}
