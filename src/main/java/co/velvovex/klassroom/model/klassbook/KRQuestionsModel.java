package co.velvovex.klassroom.model.klassbook;

/**
 * A question of the klassbook FAQ with its answer.
 */
public class KRQuestionsModel {
    private String question;
    private String answer;

    public KRQuestionsModel(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }
}
