/*
 * Builds an access URL for a knowledge chunk's source record. getUrl first tries the entity's own
 * import plugins, instantiating each class and using the first one that implements KMUrlCreator. A
 * missing creator or blank result falls back to DefaultUrlCreator, which returns the first
 * attachment's preview URL or else a share link.
 */
package kd.bos.gptas.qa.service;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.Plugin;
import kd.bos.gptas.api.km.KMUrlCreator;
import kd.bos.gptas.api.km.event.UrlCreateEvent;
import kd.bos.gptas.entity.KMEntityType;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.share.ShareUrlService;

public class QAUrlService {

    private final KMUrlCreator defaultUrlCreator = new DefaultUrlCreator();

    /**
     * 获取chunk鉴权后的URL地址
     */
    public String getUrl(UrlCreateEvent event) {

        // A creator instance is built anew on each call; nothing is cached.
        KMUrlCreator kmUrlCreator = newInstance(event.getEntityId());
        if (kmUrlCreator != null) {
            String url = kmUrlCreator.getUrl(event);
            if (StringUtils.isNotBlank(url)) {
                return url;
            }
        }
        return defaultUrlCreator.getUrl(event);
    }


    private KMUrlCreator newInstance(String entityId) {
        // 获取导入插件的类名
        KMEntityType kmEntityType = (KMEntityType) EntityMetadataCache.getDataEntityType(entityId);
        List<Plugin> importPlugins = kmEntityType.getImportPlugins();
        for (Plugin importPlugin : importPlugins) {
            String className = importPlugin.getClassName();
            Object instance = TypesContainer.createInstance(className);
            // The first implementing plugin is returned even if it later yields a blank URL; later
            // plugins are not tried.
            if (instance instanceof KMUrlCreator) {
                return (KMUrlCreator) instance;
            }
        }
        return null;
    }

    static class DefaultUrlCreator implements KMUrlCreator {

        /**
         * 获取第一个附件预览地址
         */
        @Override
        public String getUrl(UrlCreateEvent event) {
            // Only the first attachment in the attachmentpanelap panel is used.
            List<Map<String, Object>> mapList = AttachmentServiceHelper.getAttachments(event.getEntityId(), event.getId(), "attachmentpanelap");
            if (!mapList.isEmpty()) {
                return (String) mapList.get(0).get("previewurl");
            }
            // With no attachment, a share URL is built from the record id and the current user,
            // language and account taken from RequestContext.
            return ShareUrlService.createShareUrl(event.getEntityId(), String.valueOf(event.getId()), 300,
                    String.valueOf(RequestContext.get().getCurrUserId()), RequestContext.get().getLang().toString(), RequestContext.get().getAccountId());
        }
    }
}
