/*
 * Wraps a list of ActionVO objects; the list reads null until set.
 */
package kd.bos.gptas.qa.batchrun.model;

import java.util.List;

public class GaiChatVo {

    private List<ActionVO> actionList;

    public List<ActionVO> getActionList() {
        return actionList;
    }

    public void setActionList(List<ActionVO> actionList) {
        this.actionList = actionList;
    }
}
