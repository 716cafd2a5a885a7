/*
 * Carries a prompt and its chunks, and loads prompt templates. getPromptTemplateFromFile first
 * looks for an enabled bos_skillcorpus record whose path or number equals the file path and
 * returns its inputcontent_tag. If none is found, or the lookup throws, it reads the classpath
 * resource under this package's folder with the security prompt in front. getPromptTemplate looks
 * records up by number through the cached loader. getPromptContentFromFile reads only the
 * resource.
 */
package kd.bos.gptas.qa.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 提示内容。
 */
@SdkPublic
public class QAPrompt {
    private static final Log log = LogFactory.getLog(QAPrompt.class);
    private String prompt;
    private List<QAChunk> chunkList;

    public QAPrompt(){

    }
    public QAPrompt(String prompt){
        this.prompt=prompt;
    }
    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public List<QAChunk> getChunkList() {
        return chunkList;
    }

    public void setChunkList(List<QAChunk> chunkList) {
        this.chunkList = chunkList;
    }

    /**
     * The security prompt is prepended only on the resource branch; a database template is
     * returned as stored.
     */
    private static String getPromptTemplateFromFile(String filePath,String securityPrompt) {
        try {
            QFilter qFilter = new QFilter("path", "=", filePath);
            qFilter.or("number", "=", filePath);
            Optional<String> prompt = loadPromptTemplateFromSkillCorpus(qFilter);
            if(prompt.isPresent()){
                return prompt.get();
            }
        }
        catch (Exception ex){
            log.error(ex.getMessage(), ex);
        }
        // For example, "prompt/A.md" resolves to /kd/bos/gptas/qa/model/prompt/A.md. A missing
        // resource gives "" without the prefix, and read errors become RuntimeException.
        try (InputStream stream = QAPrompt.class.getResourceAsStream("/" + QAPrompt.class.getPackage().getName().replace('.', '/') + "/" + filePath)) {
            if (stream == null) {
                return "";
            }
            StringBuilder s = new StringBuilder();
            if (StringUtils.isNotBlank(securityPrompt)) {
                s.append(securityPrompt);
            }
            // 先读取全部字节再解码，避免多字节字符被缓冲区截断
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int i;
            while ((i = stream.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, i);
            }
            s.append(new String(out.toByteArray(), StandardCharsets.UTF_8));
            return s.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getPromptContentFromFile(String filePath) {
        // A missing resource gives "", and no security prompt is added.
        try (InputStream stream = QAPrompt.class.getResourceAsStream("/" + QAPrompt.class.getPackage().getName().replace('.', '/') + "/" + filePath)) {
            if (stream == null) {
                return "";
            }
            StringBuilder s = new StringBuilder();
            // 先读取全部字节再解码，避免多字节字符被缓冲区截断
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int i;
            while ((i = stream.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, i);
            }
            s.append(new String(out.toByteArray(), StandardCharsets.UTF_8));
            return s.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    public static String getPromptTemplateFromFile(String filePath){
        // The security prompt goes through the same database-then-resource lookup with an empty
        // prefix. This costs an extra lookup on every call.
        String securityPrompt=getPromptTemplateFromFile("prompt/SecurityPrompt.md","");
        return getPromptTemplateFromFile(filePath,securityPrompt);
    }
    private static Optional<String> loadPromptTemplateFromSkillCorpus(QFilter qFilter){
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // If several enabled records match, only the first returned is used.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_skillcorpus",
                "number, name, inputcontent, inputcontent_tag",
                qFilter.and(enableFilter).toArray());
        if (dynamicObjects!=null && dynamicObjects.length>0) {
            String json=dynamicObjects[0].getString("inputcontent_tag");
            return Optional.of(json);
        }
        return Optional.empty();
    }

    private static Optional<String> loadPromptTemplateFromSkillCorpusFromCache(QFilter qFilter){
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // Same filter as the uncached loader, but read through the business-data cache; the first
        // map value is taken, so which record wins follows the map's iteration order.
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bos_skillcorpus",
                "number, name, inputcontent_tag",
                qFilter.and(enableFilter).toArray());
        if (objectMap!=null && !objectMap.isEmpty()) {
            Optional<DynamicObject> first = objectMap.values().stream().findFirst();
            if (first.isPresent()){
                String json=first.get().getString("inputcontent_tag");
                return Optional.of(json);
            }
        }
        return Optional.empty();
    }

    /**
     * A missing record and any exception both give "", so callers must treat empty as not found.
     */
    public static String getPromptTemplate(String skillCorpusNumber){
        try {
            QFilter qFilter = new QFilter("number", "=", skillCorpusNumber);
            Optional<String> prompt = loadPromptTemplateFromSkillCorpusFromCache(qFilter);
            if(prompt.isPresent()){
                return prompt.get();
            }else {
                return "";
            }
        }
        catch (Exception ex){
            log.error(ex.getMessage(), ex);
            return "";
        }
    }
}
