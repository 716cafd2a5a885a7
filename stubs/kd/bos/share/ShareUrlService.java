// Stand-in for the host platform's share link service: a link on the domain URL naming the record, user, language and account.
package kd.bos.share;

import kd.bos.url.UrlService;

public class ShareUrlService {

    public static String createShareUrl(String entityId, String pk, int timeoutMinutes, String userId, String lang, String accountId) {
        return UrlService.getDomainContextUrl() + "/share?formId=" + entityId + "&pkId=" + pk + "&expire=" + timeoutMinutes
                + "&userId=" + userId + "&lang=" + lang + "&accountId=" + accountId;
    }
}
