/*
 * Carries a quiz and the contact details the user entered into an ACTION_SUBMIT_QUIZ_RESULTS
 * action. The constructor stores each value once, and the getters hand them unchanged to the code
 * that sends the submission.
 */
package com.pritelor.core.auth;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.DataObject;

/**
 * Submission of a quiz's answers with the contact details the user entered.
 */
public class ActionQuizSubmission extends AuthAction {
    /**
     * Name, email and phone may each be null; they are stored as given, with no trimming or
     * validation here.
     */
    private final String mUserName;
    private final String mUserEmail;
    private final String mUserPhone;
    /**
     * Two independent opt-in flags; neither is checked against whether an email was given.
     */
    private final boolean mEmailSubscribe;
    private final boolean mEmailSubscribe2;

    public ActionQuizSubmission(@Nullable Activity activity, @NonNull DataObject quiz,
                                @Nullable String userName, @Nullable String userEmail,
                                @Nullable String userPhone, boolean emailSubscribe,
                                boolean emailSubscribe2, @Nullable IListener listener) {
        super(activity, Type.ACTION_SUBMIT_QUIZ_RESULTS, quiz, listener);
        mUserName = userName;
        mUserEmail = userEmail;
        mUserPhone = userPhone;
        mEmailSubscribe = emailSubscribe;
        mEmailSubscribe2 = emailSubscribe2;
    }

    @Nullable
    public String getUserName() {
        return mUserName;
    }

    @Nullable
    public String getUserEmail() {
        return mUserEmail;
    }

    @Nullable
    public String getUserPhone() {
        return mUserPhone;
    }

    public boolean getEmailSubscribe() {
        return mEmailSubscribe;
    }

    public boolean getEmailSubscribe2() {
        return mEmailSubscribe2;
    }
}
