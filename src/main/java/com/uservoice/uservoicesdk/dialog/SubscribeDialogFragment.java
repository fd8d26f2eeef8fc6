/*
 * Shows a dialog that subscribes an e-mail address to one idea. The forum and idea travel as
 * parcelables in the arguments, and the e-mail field is prefilled from the user's account.
 * Subscribe sends the request through ForumService and saves the address. Cancel, backing out, an
 * empty address or a failed request all call cancelTarget, so the target fragment always hears
 * when no subscription was made.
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

import com.google.gson.JsonElement;
import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.bean.Forum;
import com.uservoice.uservoicesdk.bean.Suggestion;
import com.uservoice.uservoicesdk.service.ForumService;
import com.uservoice.uservoicesdk.util.UserAccountUtils;
import com.uservoice.uservoicesdk.util.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Subscribes the given e-mail to an idea. Backing out, or leaving the e-mail empty, cancels the
 * target fragment (a DialogInterface), which undoes its subscribed mark.
 */
public class SubscribeDialogFragment extends DialogFragment {

    /**
     * The forum and idea are stored under their class names, the same keys onCreateDialog reads
     * them back with.
     */
    public static SubscribeDialogFragment getInstance(Forum forum, Suggestion suggestion) {
        SubscribeDialogFragment fragment = new SubscribeDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(Forum.class.getName(), forum);
        args.putParcelable(Suggestion.class.getName(), suggestion);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The forum and idea are final locals so the button listeners can reach them when clicked,
     * long after this method returns.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.uv_dialog_subscribe, null);
        final EditText emailField = (EditText) view.findViewById(R.id.email_address);
        // Only a default: the user may edit the address before pressing Subscribe.
        emailField.setText(UserAccountUtils.getEMail(getActivity()));
        final Forum forum = getArguments().getParcelable(Forum.class.getName());
        final Suggestion suggestion = getArguments().getParcelable(Suggestion.class.getName());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.uv_subscribe)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelTarget();
                    }
                })
                .setPositiveButton(R.string.uv_subscribe, new DialogInterface.OnClickListener() {
                    // The address is read from the field at click time, so any edits the user made
                    // are used.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = emailField.getText().toString();
                        // A blank address cannot subscribe, so the target is cancelled to clear
                        // its subscribed mark, just as Cancel would.
                        if (TextUtils.isEmpty(email)) {
                            cancelTarget();
                            return;
                        }
                        Utils.saveEmailIfNew(getActivity(), email);
                        // The request is asynchronous and the dialog closes right away; only the
                        // failure branch reports back to the target.
                        new ForumService(getActivity()).subscribeSuggestion(email, UserAccountUtils.getName(getActivity()),
                                forum.getId(), suggestion.getId(), new Callback<JsonElement>() {
                                    @Override
                                    public void success(JsonElement jsonElement, Response response) {
                                    }

                                    // A failed request undoes the target's mark, because the
                                    // subscription did not happen.
                                    @Override
                                    public void failure(RetrofitError error) {
                                        cancelTarget();
                                    }
                                });
                    }
                })
                .create();
    }

    /**
     * Runs on back press or a touch outside the dialog, which do not go through the negative
     * button, so the target must be cancelled here as well.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelTarget();
    }

    /**
     * Does nothing when there is no target fragment or it does not implement DialogInterface.
     */
    final void cancelTarget() {
        if (getTargetFragment() instanceof DialogInterface) {
            ((DialogInterface) getTargetFragment()).cancel();
        }
    }
}
