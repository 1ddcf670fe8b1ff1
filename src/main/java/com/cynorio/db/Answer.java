/*
 * One answer row for a question, copied from the server's AnswerData. The Question column is
 * declared with ON DELETE CASCADE, tying each answer to its question.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.cynorio.socket.data.AnswerData;

@Table(name = "Answers")
public class Answer extends Model {

    @Column(name = "AnswerId")
    public int answerId;

    @Column(name = "Text")
    public String text;

    @Column(name = "Question", onDelete = Column.ForeignKeyAction.CASCADE)
    public Question question;

    public Answer() {
    }

    /**
     * Leaves question unset, so the caller must assign it before save() for the answer to be
     * linked.
     */
    public Answer(AnswerData data) {
        this.answerId = data.id;
        this.text = data.text;
    }

    public static void deleteAll() {
        new Delete().from(Answer.class).execute();
    }
}
