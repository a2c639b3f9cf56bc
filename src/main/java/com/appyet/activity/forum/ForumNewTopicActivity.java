/*
 * Form screen for a new topic. The target forum id is read from the intent before the fields are
 * built. send posts the subject and text to that forum in the background and closes with
 * RESULT_FIRST_USER only when the service reports success.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import app.service.ForumService;

import com.news.console.games.hitech.R;

/**
 * Starts a topic (subject, text) in the forum "ARG_FORUM_ID"; returns RESULT_FIRST_USER, on which
 * ForumTopicFragment reloads its list.
 */
public class ForumNewTopicActivity extends ForumActivity {

    public String forumId;
    public EditText subjectField;
    public EditText textField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; a missing extra leaves it null, and it is passed to newTopic unchanged.
        forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        setContentView(R.layout.forum_activity_form);
        setTitle(R.string.new_thread);
        subjectField = formField(R.id.forum_form_first, R.string.forum_subject, InputType.TYPE_CLASS_TEXT);
        textField = formField(R.id.forum_form_second, R.string.forum_text, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        Button submit = findViewById(R.id.forum_form_submit);
        submit.setText(R.string.forum_send);
        submit.setOnClickListener(v -> send());
    }

    public void send() {
        // Both fields must pass filledIn; on null the request is never made.
        final String[] texts = filledIn(subjectField, textField);
        if (texts == null) {
            return;
        }
        run(() -> appContext.forumManager.newTopic(moduleId, forumId, texts[0], texts[1]), (ForumService.ApiResult<String> result) -> {
            // On failure the form stays open with its texts, so the user can send again.
            if (result == null || !result.success) {
                showError(result);
                return;
            }
            setResult(RESULT_FIRST_USER);
            finish();
        });
    }
}
