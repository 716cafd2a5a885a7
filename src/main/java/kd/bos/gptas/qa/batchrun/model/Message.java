/*
 * Carries a query together with the skill id and skill type it goes to, as three independent
 * strings that start out null.
 */
package kd.bos.gptas.qa.batchrun.model;

public class Message {

    private String skillId;

    private String skillType;

    private String query;

    public String getSkillId() {
        return skillId;
    }

    public void setSkillId(String skillId) {
        this.skillId = skillId;
    }

    public String getSkillType() {
        return skillType;
    }

    public void setSkillType(String skillType) {
        this.skillType = skillType;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
