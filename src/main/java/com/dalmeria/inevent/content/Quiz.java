/*
 * Builds a quiz from one server JSON object, with its options parsed from the "options" array in
 * server order; the fields and the option list are filled once in the constructors and only read
 * afterwards.
 */
package com.dalmeria.inevent.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A quiz of an activity: a question, its options with their vote counts, and the user's answer.
 */
public class Quiz extends AbstractModel {

    /**
     * One answer choice; count is its number of votes as the server sent it.
     */
    public static class Option {
        public int optionID;
        public String text;
        public String image;
        public int count;

        public Option(JsonObject obj) {
            // The numeric fields go through parseInt with 0 as the second argument, which serves
            // as the default for the ID and the count.
            optionID = parseInt(getWithEH(obj, "optionID"), 0);
            text = getWithEH(obj, "text");
            image = getWithEH(obj, "image");
            count = parseInt(getWithEH(obj, "count"), 0);
        }
    }

    private int quizID;
    private int activityID;
    private String text;
    private int personAnswer;
    private final List<Option> optionList = new ArrayList<>();

    public Quiz(JsonObject obj) {
        quizID = parseInt(getWithEH(obj, "quizID"), 0);
        activityID = parseInt(getWithEH(obj, "activityID"), 0);
        text = getWithEH(obj, "text");
        personAnswer = parseInt(getWithEH(obj, "personAnswer"), 0);
        // A missing "options" key, or one that is not an array, leaves the option list empty
        // instead of failing; each array element must be an object.
        JsonElement options = obj.get("options");
        if (options != null && options.isJsonArray()) {
            for (JsonElement option : options.getAsJsonArray()) {
                optionList.add(new Option(option.getAsJsonObject()));
            }
        }
    }

    public int getQuizID() {
        return quizID;
    }

    public int getActivityID() {
        return activityID;
    }

    public String getText() {
        return text;
    }

    public List<Option> getOptionList() {
        return optionList;
    }

    /**
     * The optionID the user chose, 0 when not answered.
     */
    public int getPersonAnswer() {
        return personAnswer;
    }

    public boolean hasAnswered() {
        // 0 stands for no answer, so an option with optionID 0 could not be told apart from an
        // unanswered quiz.
        return personAnswer != 0;
    }
}
