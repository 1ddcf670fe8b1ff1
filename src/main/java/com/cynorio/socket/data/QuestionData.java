/*
 * Msgpack message of a question: its id, its text and its list of AnswerData choices, by index.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class QuestionData {
    @Index(0)
    public int id;

    @Index(1)
    public String text;

    @Index(2)
    public List<AnswerData> answers;
}
