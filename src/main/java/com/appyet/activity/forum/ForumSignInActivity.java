/*
 * Form screen for signing in: signIn checks both fields and calls the service in the background.
 * Only when the service reports success are the user name and password saved under this module's
 * keys in Preferences. The screen then finishes with RESULT_OK and the module id. A failed attempt
 * keeps the screen open with an error and stores nothing.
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
 * Signs in to the forum module with a user name and password, stores them as the module's
 * credentials (the forum screens sign in again with them) and returns RESULT_OK.
 */
public class ForumSignInActivity extends ForumActivity {

    public EditText userNameField;
    public EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity_form);
        setTitle(R.string.sign_in);
        userNameField = formField(R.id.forum_form_first, R.string.forum_user_name, InputType.TYPE_CLASS_TEXT);
        // The password variation masks the typed text.
        passwordField = formField(R.id.forum_form_second, R.string.forum_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button submit = findViewById(R.id.forum_form_submit);
        submit.setText(R.string.sign_in);
        submit.setOnClickListener(v -> signIn());
    }

    public void signIn() {
        final String[] texts = filledIn(userNameField, passwordField);
        if (texts == null) {
            return;
        }
        run(() -> appContext.forumManager.signIn(moduleId, texts[0], texts[1]), (ForumService.ApiResult<ForumUser> result) -> {
            if (result == null || !result.success) {
                showError(result);
                return;
            }
            // Stored only after a successful sign-in, so wrong credentials never replace saved
            // ones.
            appContext.preferences.setForumUserName(forumModule, texts[0]);
            appContext.preferences.setForumPassword(forumModule, texts[1]);
            // The returned intent carries the module id as ARG_MODULE_ID.
            setResult(RESULT_OK, new Intent().putExtra("ARG_MODULE_ID", moduleId));
            finish();
        });
    }
}
