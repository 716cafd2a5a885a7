/*
 * Stores a question, its answer and the prompt behind it as three mutable strings.
 */
package kd.bos.gptas.qa.model;

/**
 * 一轮问答消息。
 */
public class QAChatMessage {
    private String question;
    /**
     * Starts as an empty string rather than null, so getAnswer returns non-null until
     * setAnswer(null) is called.
     */
    private String answer = "";
    private String prompt;

    public QAChatMessage() {
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }
}
