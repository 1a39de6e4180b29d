/*
 * Builds the feedback form for one event from a feedback set: for each question, a label and an
 * answer view filled in with the answer stored for this event, then a submit button. The questions
 * and their answer views sit in two lists in the same order, so index i of one matches index i of
 * the other. On submit they are walked together: each view is read back into an array of answer
 * strings, and only answers that differ from the stored ones are written. A sync then starts if it
 * is enabled, and a confirmation message is shown.
 */
package com.selbero.azimov.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.FeedbackQuestion;
import com.pritelor.core.model.FeedbackSet;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.FeedbackAnswers;
import com.selbero.azimov.services.FeedbackSyncApi;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The feedback part of an event's details: the questions of a feedback form (FeedbackSet), each
 * with the user's earlier answer, and a button that stores the answers (FeedbackAnswers) and
 * syncs them.
 */
public class FeedbackViewGroup extends LinearLayout {

    private final long mEventSerial;
    private final String mSetUid;
    /**
     * Same order and length as mAnswerViews; both lists are filled only in the constructor.
     */
    private final List<FeedbackQuestion> mQuestions = new ArrayList<FeedbackQuestion>();
    /** per question, the view that holds its answer: an EditText or a group of choice buttons */
    private final List<View> mAnswerViews = new ArrayList<View>();

    public FeedbackViewGroup(Context context, long eventSerial, String setUid) {
        super(context);
        setOrientation(VERTICAL);
        mEventSerial = eventSerial;
        mSetUid = setUid;
        int padding = Util.dpToPixel(10);
        setPadding(padding, 0, padding, padding);

        // Questions appear in the order the set returns them, and that order also fixes the shared
        // index of the two lists.
        for (DataObject obj : ((FeedbackSet) FeedbackSet.helper().createWithUid(setUid)).getQuestions()) {
            FeedbackQuestion question = (FeedbackQuestion) obj;
            TextView label = new AzimovTextView(context);
            label.setText(question.getName());
            label.setPadding(0, padding, 0, 0);
            addView(label);
            View answer = createAnswerView(context, question,
                    Arrays.asList(FeedbackAnswers.getAnswer(eventSerial, question.getUid())));
            addView(answer);
            mQuestions.add(question);
            mAnswerViews.add(answer);
        }

        Button submit = new Button(context);
        submit.setText(Settings.getString("SEMANTICS_feedback_submit", R.string.feedback_submit));
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        addView(submit);
    }

    private static View createAnswerView(Context context, FeedbackQuestion question, List<String> answer) {
        if (question.getType() == FeedbackQuestion.TYPE_TEXT) {
            EditText text = new EditText(context);
            // A text question keeps only the first stored answer; an empty list leaves the field
            // blank.
            text.setText(answer.isEmpty() ? null : answer.get(0));
            return text;
        }
        boolean multiple = question.getType() == FeedbackQuestion.TYPE_MULTIPLE;
        // Multiple-choice questions get a plain LinearLayout of check boxes; every other non-text
        // type gets a RadioGroup, so only one choice can be checked.
        LinearLayout group = multiple ? new LinearLayout(context) : new RadioGroup(context);
        // Rating choices sit in a row; all other choice lists stack vertically.
        group.setOrientation(question.getType() == FeedbackQuestion.TYPE_RATING ? HORIZONTAL : VERTICAL);
        for (FeedbackQuestion.Choice choice : question.getChoices()) {
            CompoundButton button = multiple ? new CheckBox(context) : new RadioButton(context);
            // Each button needs its own id for the RadioGroup to track which one is checked.
            button.setId(View.generateViewId());
            button.setText(choice.getText());
            // The tag holds the choice key that getAnswer reads back on submit.
            button.setTag(choice.getKey());
            group.addView(button);
            // Checked after adding, so the RadioGroup already tracks the button. A choice is
            // checked when its key is among the stored answers, e.g. stored ["b"] checks only the
            // button whose key is "b".
            button.setChecked(answer.contains(choice.getKey()));
        }
        return group;
    }

    /**
     * @return the answer the view holds, empty when none
     */
    private static String[] getAnswer(View view) {
        List<String> answer = new ArrayList<String>();
        if (view instanceof EditText) {
            // Whitespace alone counts as no answer: "  " gives an empty array, " good " gives
            // ["good"].
            String text = ((EditText) view).getText().toString().trim();
            if (text.length() > 0) {
                answer.add(text);
            }
        } else {
            LinearLayout group = (LinearLayout) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CompoundButton button = (CompoundButton) group.getChildAt(i);
                if (button.isChecked()) {
                    // Keys come out in the order of the buttons, not the order in which the user
                    // checked them.
                    answer.add((String) button.getTag());
                }
            }
        }
        return answer.toArray(new String[answer.size()]);
    }

    /**
     * Stores the answers given and those changed (an answer taken back is stored empty), then
     * syncs them when the feedback sync is on.
     */
    private void submit() {
        for (int i = 0; i < mQuestions.size(); i++) {
            String uid = mQuestions.get(i).getUid();
            String[] answer = getAnswer(mAnswerViews.get(i));
            String[] before = FeedbackAnswers.getAnswer(mEventSerial, uid);
            // Arrays.equals compares element by element in order, so an unchanged answer is not
            // written again.
            if (!Arrays.equals(answer, before)) {
                FeedbackAnswers.setAnswer(mEventSerial, uid, answer, mSetUid);
            }
        }
        if (FeedbackSyncApi.getInstance().isEnabled()) {
            // The sync is passed the hosting activity only when the view's context is one;
            // otherwise it gets null.
            FeedbackSyncApi.getInstance().sync(getContext() instanceof Activity ? (Activity) getContext() : null, null);
        }
        ViewUtil.displayInfoMsgOnUI(Settings.getString("SEMANTICS_feedback_submitted", R.string.feedback_submitted));
    }

    /**
     * Feedback is asked once the event has started.
     *
     * @return true when the event's feedback section is to be shown now
     */
    public static boolean isFeedbackVisible(Event event) {
        Date start = event.timeStart();
        // An event with no start time never shows feedback, while one starting exactly now does.
        return start != null && !start.after(new Date());
    }
}
