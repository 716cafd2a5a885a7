/*
 * Holds a type and content fixed at construction, an optional id, and a style, new-message flag,
 * url, title and referenced-file list that can be changed afterwards.
 */
package kd.bos.gptas.qa.chat.pojo;

import java.util.List;

import kd.bos.gptas.qa.model.QARefFile;

/**
 * message sent to the chat control
 */
public class ChatMessage {
    private String id;
    private ChatType type;
    private String content;
    private String style;
    /**
     * Stays false until setNewMsg is called.
     */
    private boolean newMsg;
    private String url;
    private String title;
    private List<QARefFile> refFiles;

    public ChatMessage(ChatType type, String content) {
        this.type = type;
        this.content = content;
    }

    /**
     * Delegates to the two-argument constructor so type and content are set the same way, then
     * adds the id; the other constructor leaves id null.
     */
    public ChatMessage(String id, ChatType type, String content) {
        this(type, content);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ChatType getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public boolean isNewMsg() {
        return newMsg;
    }

    public void setNewMsg(boolean newMsg) {
        this.newMsg = newMsg;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<QARefFile> getRefFiles() {
        return refFiles;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getRefFiles.
     */
    public void setRefFiles(List<QARefFile> refFiles) {
        this.refFiles = refFiles;
    }
}
