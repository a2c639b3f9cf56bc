/*
 * Form screen for a new conversation. onCreate builds three fields in the shared form layout, and
 * the submit button calls send. send checks the fields and posts the conversation in the
 * background. The screen closes only on success and otherwise stays open showing the error.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import app.service.ForumService;

import com.news.console.games.hitech.R;

/**
 * Starts a conversation (recipients by user name, comma separated; subject; text); returns
 * RESULT_FIRST_USER, on which ForumConversationBoxFragment reloads its list.
 */
public class ForumNewConversationActivity extends ForumActivity {

    public EditText recipientField;
    public EditText subjectField;
    public EditText textField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity_form);
        setTitle(R.string.new_conversation);
        recipientField = formField(R.id.forum_form_first, R.string.forum_recipient, InputType.TYPE_CLASS_TEXT);
        subjectField = formField(R.id.forum_form_second, R.string.forum_subject, InputType.TYPE_CLASS_TEXT);
        textField = formField(R.id.forum_form_third, R.string.forum_text, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        Button submit = findViewById(R.id.forum_form_submit);
        submit.setText(R.string.forum_send);
        submit.setOnClickListener(v -> send());
    }

    public void send() {
        // filledIn gives the field texts in the order passed, or null, in which case nothing is
        // sent.
        final String[] texts = filledIn(recipientField, subjectField, textField);
        if (texts == null) {
            return;
        }
        // The recipient text goes to the service exactly as typed, commas included.
        run(() -> appContext.forumManager.newConversation(moduleId, texts[0], texts[1], texts[2]), (ForumService.ApiResult<String> result) -> {
            if (result == null || !result.success) {
                showError(result);
                return;
            }
            // The conversation id in result.data is not read; only this result code tells the
            // caller to reload.
            setResult(RESULT_FIRST_USER);
            finish();
        });
    }
}
