/*
 * Presents a form for posting a new idea to the forum passed in the arguments. setupView pre-fills
 * the e-mail and name fields and shows a category spinner only when the forum has categories. On
 * submit, doSubmit validates the input, shows a progress dialog and sends the idea through
 * ForumService. On success it shows a toast, posts PostComplete on the default event bus and
 * leaves the screen; if the fragment is paused, leaving is put off until the next onResume through
 * mPop and mNeedPop. Pressing back with a title entered asks for confirmation first.
 */
package com.uservoice.uservoicesdk.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.adapter.SpinnerAdapter;
import com.uservoice.uservoicesdk.bean.Forum;
import com.uservoice.uservoicesdk.bean.Topic;
import com.uservoice.uservoicesdk.event.PostComplete;
import com.uservoice.uservoicesdk.service.ForumService;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PostIdeaFragment extends UserVoiceBaseFragment {
    /**
     * Read from the arguments in init; its id and categories feed the form and the request.
     */
    private Forum forum;

    private ForumService forumService;

    /**
     * True from onResume until onPause, so the back stack is only popped while the fragment is
     * resumed.
     */
    boolean mPop;
    /**
     * Set when a post succeeds while the fragment is paused; the next onResume pops the back stack
     * and clears it.
     */
    boolean mNeedPop;

    private EditText emailField;
    private EditText nameField;
    private EditText titleField;
    private EditText descriptionField;
    /**
     * Stays null when the forum has no categories, and doSubmit then sends a null category.
     */
    private Spinner categorySelect;

    private ProgressDialog progressDialog;

    /**
     * Replaces the container content and adds the change to the back stack, tagged with the class
     * name.
     */
    public static void startPostIdeaFragment(Forum forum, FragmentActivity act, int containerId) {
        act.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.activity_open_enter,
                        R.anim.activity_open_exit,
                        R.anim.activity_close_enter,
                        R.anim.activity_close_exit)
                .replace(containerId, PostIdeaFragment.getInstance(forum), PostIdeaFragment.class.getName())
                .addToBackStack(PostIdeaFragment.class.getName())
                .commit();
    }

    public static PostIdeaFragment getInstance(Forum forum) {
        PostIdeaFragment instance = new PostIdeaFragment();
        Bundle args = new Bundle();
        // Stored under the Forum class name, the same key init reads it back with.
        args.putParcelable(Forum.class.getName(), forum);
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected void init() {
        forum = getArguments().getParcelable(Forum.class.getName());
        forumService = new ForumService(getActivity());

        setTitle(R.string.uf_sdk_topic_form_title);
    }

    @Override
    protected void setupView(View view) {
        emailField = (EditText) findViewById(R.id.email_address);
        emailField.setText(getEMail());

        nameField = (EditText) findViewById(R.id.name);
        nameField.setText(getName());

        titleField = (EditText) findViewById(R.id.topic_text);
        descriptionField = (EditText) findViewById(R.id.topic_description);

        // With null or empty categories, the category area keeps its layout visibility and
        // categorySelect is never assigned.
        if (forum.getCategories() != null && forum.getCategories().size() > 0) {
            findViewById(R.id.categoryArea).setVisibility(View.VISIBLE);
            categorySelect = (Spinner) findViewById(R.id.category);
            categorySelect.setAdapter(new SpinnerAdapter(getActivity(), forum.getCategories()));
        }
    }

    @Override
    protected void setupAdapter() {

    }

    @Override
    protected void setupEvent() {
        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit();
            }
        });
    }

    @Override
    protected int setupLayout() {
        return R.layout.uv_fragment_post_idea;
    }

    @Override
    protected boolean enableEventBus() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // An empty title leaves back handling to the base class; otherwise a confirmation dialog
        // is shown and true is returned to consume the press, with "no" simply closing the dialog.
        if (TextUtils.isEmpty(titleField.getText().toString())) {
            return super.onBackPressed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.uv_confirm);
            builder.setMessage(R.string.uf_sdk_msg_confirm_discard_topic);
            builder.setPositiveButton(R.string.uv_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    popBackStack();
                }
            });
            builder.setNegativeButton(R.string.uv_no, null);
            builder.show();
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPop = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPop = true;
        if (mNeedPop) {
            popBackStack();
        }
        // Cleared whether or not a pop happened, so a stale flag cannot pop the screen later.
        mNeedPop = false;
    }

    final void doSubmit() {
        final String email = emailField.getText().toString();
        String title = titleField.getText().toString();
        String name = nameField.getText().toString();

        // The checks run in order and only the first failure shows a dialog: missing e-mail, then
        // bad format, then missing title.
        if (TextUtils.isEmpty(email)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.uv_error);
            builder.setMessage(R.string.uv_msg_user_identity_validation);
            builder.create().show();
        } else if (!emailFormat.matcher(email).matches()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.uv_error);
            builder.setMessage(R.string.uv_msg_bad_email_format);
            builder.create().show();
        } else if (TextUtils.isEmpty(title)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.uv_error);
            builder.setMessage(R.string.uv_msg_custom_fields_validation);
            builder.create().show();
        } else {
            // Reserved account names are rejected for both the e-mail local part and the name
            String frontEmail = email.split("@")[0];
            // Only the text before the first "@" is checked; the fixed names are compared ignoring
            // case, and the pattern is matched against the lower-cased text.
            if (frontEmail.equalsIgnoreCase("ExampleVendor") || frontEmail.equalsIgnoreCase("ExampleVendorApp") || illegalFormat.matcher(frontEmail.toLowerCase()).matches()) {
                // setError marks the field and stops the submit; the name check below does the
                // same for its field.
                emailField.setError(getResources().getString(R.string.uf_sdk_email_illigal));
            } else if (name.equalsIgnoreCase("ExampleVendor") || name.equalsIgnoreCase("ExampleVendorApp") || illegalFormat.matcher(name.toLowerCase()).matches()) {
                nameField.setError(getResources().getString(R.string.uf_sdk_name_illigal));
            } else {
                // The progress dialog stays up until one of the two callbacks hides it.
                setSubmitProgressBarVisible(true);
                hideKeyboard();
                Topic.Category category = categorySelect == null ? null : (Topic.Category) categorySelect.getSelectedItem();
                forumService.createSuggestion(email, name, forum.getId(), category, title, descriptionField.getText().toString(), new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        // The dialog is dismissed whenever one is showing.
                        if (progressDialog != null) {
                            setSubmitProgressBarVisible(false);
                        }

                        showToast(R.string.uf_sdk_msg_topic_created);
                        // mPop is false while paused, so the pop is left for onResume rather than
                        // done now.
                        if (mPop) {
                            popBackStack();
                        } else {
                            mNeedPop = true;
                        }

                        // Sent on the default bus for other subscribers; this fragment turns off
                        // its own bus handling through enableEventBus.
                        EventBus.getDefault().post(new PostComplete());

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (progressDialog != null) {
                            setSubmitProgressBarVisible(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * The dialog is created on first use and thrown away when hidden, so each show builds a new
     * one; it cannot be cancelled by the user while the request runs.
     */
    final void setSubmitProgressBarVisible(boolean visible) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.uv_loading));
        }

        if (visible) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
