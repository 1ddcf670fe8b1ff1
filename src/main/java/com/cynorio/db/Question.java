/*
 * Question rows copied from QuestionData with their server id. Answer rows point here through a
 * cascading column.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.cynorio.socket.data.QuestionData;

@Table(name = "Questions")
public class Question extends Model {

    @Column(name = "QuestionId")
    public int questionId;

    @Column(name = "Text")
    public String text;

    public Question() {
    }

    public Question(QuestionData data) {
        this.questionId = data.id;
        this.text = data.text;
    }

    public static void deleteAll() {
        // Answer.question is declared ON DELETE CASCADE, so answers tied to these questions go
        // too.
        new Delete().from(Question.class).execute();
    }
}
