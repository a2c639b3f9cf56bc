/*
 * Registration screen: signUp reads the name, e-mail and password, then in one background call
 * registers the user. Only if that succeeds does it sign in with the same name and password.
 * Either failure reaches the callback as an unsuccessful result and is shown. On success the name
 * and password are saved for the module, as in sign-in, and the screen finishes with RESULT_OK and
 * the module id.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import app.data.forum.ForumModule.ForumUser;
import app.service.ForumService;

import com.news.console.games.hitech.R;

/**
 * Registers a new forum user (name, e-mail, password), then signs in as that user and stores the
 * credentials like ForumSignInActivity; returns RESULT_OK.
 */
public class ForumSignUpActivity extends ForumActivity {

    public EditText userNameField;
    public EditText emailField;
    public EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity_form);
        setTitle(R.string.sign_up);
        userNameField = formField(R.id.forum_form_first, R.string.forum_user_name, InputType.TYPE_CLASS_TEXT);
        emailField = formField(R.id.forum_form_second, R.string.forum_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordField = formField(R.id.forum_form_third, R.string.forum_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button submit = findViewById(R.id.forum_form_submit);
        submit.setText(R.string.sign_up);
        submit.setOnClickListener(v -> signUp());
    }

    public void signUp() {
        final String[] texts = filledIn(userNameField, emailField, passwordField);
        if (texts == null) {
            return;
        }
        run(() -> {
            // texts holds the name, e-mail and password, in that order.
            ForumService.ApiResult<String> signUp = appContext.forumManager.signUp(moduleId, texts[0], texts[1], texts[2]);
            if (!signUp.success) {
                // The sign-up failure is wrapped in a result of the sign-in type so that one
                // callback handles both steps; only the message is carried over.
                ForumService.ApiResult<ForumUser> failed = new ForumService.ApiResult<ForumUser>();
                failed.message = signUp.message;
                return failed;
            }
            // Sign-in uses the password, texts[2], not the e-mail.
            return appContext.forumManager.signIn(moduleId, texts[0], texts[2]);
        }, (ForumService.ApiResult<ForumUser> result) -> {
            if (result == null || !result.success) {
                showError(result);
                return;
            }
            // Saved only after both registration and sign-in have succeeded.
            appContext.preferences.setForumUserName(forumModule, texts[0]);
            appContext.preferences.setForumPassword(forumModule, texts[2]);
            setResult(RESULT_OK, new Intent().putExtra("ARG_MODULE_ID", moduleId));
            finish();
        });
    }
}
