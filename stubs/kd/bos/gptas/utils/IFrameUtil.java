// Stand-in for the host platform's iframe helper: an image path made a full URL on the domain.
package kd.bos.gptas.utils;

import kd.bos.url.UrlService;

public class IFrameUtil {

    public static String buildImageUrl(String url, boolean encode) {
        if (url == null || url.startsWith("http")) {
            return url;
        }
        return UrlService.getDomainContextUrl() + (url.startsWith("/") ? "" : "/") + url;
    }
}
