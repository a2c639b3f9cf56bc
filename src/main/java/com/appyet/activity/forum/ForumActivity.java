package com.appyet.activity.forum;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;

import app.data.forum.ForumModule;
import app.helper.BackgroundTask;
import app.service.ForumService;
import app.util.Logger;

import com.appyet.context.ApplicationContext;
import com.news.console.games.hitech.R;

import java.util.concurrent.Callable;

/**
 * The common part of the small forum screens: the forum module named by "ARG_MODULE_ID", the up
 * button, running a forum call off the main thread, and the form fields of forum_activity_form.
 */
public abstract class ForumActivity extends AppCompatActivity {

    public ApplicationContext appContext;
    public long moduleId;
    public ForumModule forumModule;

    /**
     * Receives the answer of a forum call on the main thread; null when the call threw.
     */
    public interface Done<T> {
        void done(T result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (overlaysActionBar()) {
            supportRequestWindowFeature(WindowCompat.FEATURE_ACTION_BAR_OVERLAY);
        }
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        forumModule = appContext.forumManager.getForumModule(moduleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * A screen whose fragment leaves room for the action bar above its list draws under the bar.
     */
    public boolean overlaysActionBar() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public <T> void run(final Callable<T> call, final Done<T> done) {
        new BackgroundTask<Void, Void, T>() {
            @Override
            public T doInBackground(Void... params) {
                try {
                    return call.call();
                } catch (Exception ex) {
                    Logger.logException(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(T result) {
                if (!isFinishing()) {
                    done.done(result);
                }
            }
        }.execute();
    }

    /**
     * Shows the failure of a forum call: the server's message, else the standard error.
     */
    public void showError(ForumService.ApiResult<?> result) {
        String message = result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the fragment in forum_activity_frame with the given arguments, unless it is restored.
     */
    public void showFragment(Bundle savedInstanceState, Fragment fragment, Bundle arguments) {
        if (savedInstanceState == null) {
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_activity_frame, fragment).commit();
        }
    }

    /**
     * Shows one field of forum_activity_form with its hint and input type.
     */
    public EditText formField(int id, int hint, int inputType) {
        EditText field = findViewById(id);
        field.setVisibility(View.VISIBLE);
        field.setHint(hint);
        field.setInputType(inputType);
        // A password field would otherwise switch its hint to a monospace face
        field.setTypeface(Typeface.DEFAULT);
        return field;
    }

    /**
     * The texts of the fields, or null (with a message shown) when one of them is empty.
     */
    public String[] filledIn(EditText... fields) {
        String[] texts = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            texts[i] = fields[i].getText().toString();
            if (texts[i].trim().length() == 0) {
                fields[i].setError(getString(R.string.forum_field_required));
                Toast.makeText(this, R.string.forum_field_required, Toast.LENGTH_LONG).show();
                return null;
            }
        }
        return texts;
    }
}
