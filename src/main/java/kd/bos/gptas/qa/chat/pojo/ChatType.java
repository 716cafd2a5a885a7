package kd.bos.gptas.qa.chat.pojo;

/**
 * type of chat response
 *
 */
public enum ChatType {
    /**
     * Lowercase constant names are the values; valueOf lookups must match this case.
     */
    text // normal text
    , link // url link
    , img // image link
    , markdown // markdown content
    , iframe // open an iframe
    , thinking // deep thinking text
    , reference // reference link
    , error  // error info
}
