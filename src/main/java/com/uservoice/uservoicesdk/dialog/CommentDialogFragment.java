/*
 * Shows a dialog with e-mail and comment fields for one idea, the e-mail prefilled from the user's
 * account. Posting checks that both fields are filled, remembers the e-mail, then sends the
 * comment through ForumService. The reply is not shown here; it goes out on the default EventBus,
 * so only screens registered there learn the outcome.
 */
package com.uservoice.uservoicesdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.bean.Comment;
import com.uservoice.uservoicesdk.service.ForumService;
import com.uservoice.uservoicesdk.util.UserAccountUtils;
import com.uservoice.uservoicesdk.util.Utils;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks for a comment on an idea and posts it under the user's e-mail; the outcome goes out on the
 * default EventBus as PostCommentSuccessEvent or PostCommentFailureEvent.
 */
public class CommentDialogFragment extends DialogFragment {
    /**
     * Key of the idea's id in the fragment's arguments.
     */
    private static final String SUGGESTION_ID = "suggestion_id";

    public static class PostCommentSuccessEvent {
        private final Comment mComment;

        public PostCommentSuccessEvent(Comment comment) {
            mComment = comment;
        }

        public Comment getComment() {
            return mComment;
        }
    }

    public static class PostCommentFailureEvent {
    }

    /**
     * The id goes into the arguments so it survives when the system recreates the dialog.
     */
    public static CommentDialogFragment getInstance(int suggestionId) {
        CommentDialogFragment fragment = new CommentDialogFragment();
        Bundle args = new Bundle();
        args.putInt(SUGGESTION_ID, suggestionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No root is given because the AlertDialog supplies its own container for the view.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.uv_dialog_comment, null);
        final EditText emailField = (EditText) view.findViewById(R.id.email_address);
        final EditText textField = (EditText) view.findViewById(R.id.uv_comment_edit_text);
        // The user may change the prefilled address before posting.
        emailField.setText(UserAccountUtils.getEMail(getActivity()));
        final ForumService forumService = new ForumService(getActivity());
        // Read once and captured by the click listener below.
        final int suggestionId = getArguments().getInt(SUGGESTION_ID);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.uv_post_a_comment)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.uv_post_comment, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = emailField.getText().toString();
                        String text = textField.getText().toString();
                        // With either field empty nothing is sent, yet the positive button still
                        // closes the dialog, as AlertDialog does.
                        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(text)) {
                            return;
                        }
                        // Saved before the request, so it is kept even if the post fails.
                        Utils.saveEmailIfNew(getActivity(), email);
                        // The author name comes from the account, not from the dialog.
                        forumService.createComment(suggestionId, email, UserAccountUtils.getName(getActivity()), text,
                                new Callback<Comment>() {
                                    @Override
                                    public void success(Comment comment, Response response) {
                                        // Subscribers get the comment as the server returned it.
                                        EventBus.getDefault().post(new PostCommentSuccessEvent(comment));
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // No error detail travels with the failure event.
                                        EventBus.getDefault().post(new PostCommentFailureEvent());
                                    }
                                });
                    }
                })
                .create();
    }
}
