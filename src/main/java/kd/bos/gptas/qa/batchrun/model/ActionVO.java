/*
 * Holds one action as a type string plus a map of named values, through plain accessors with no
 * checks.
 */
package kd.bos.gptas.qa.batchrun.model;

import java.util.Map;

public class ActionVO {

    private String type;

    private Map<String, Object> data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
