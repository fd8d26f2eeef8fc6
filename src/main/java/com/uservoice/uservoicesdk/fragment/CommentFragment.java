/*
 * Shows the comments on one suggestion with paged loading, a subscribe toggle and a button that
 * opens the comment dialog. The forum and suggestion arrive as parcelable arguments. The saved
 * state keeps them together with the loaded comments and the last page info, so the adapter and
 * the paging can start again where they left off. Pages are fetched through ForumService with this
 * fragment as the Retrofit callback, and currentComments keeps the last page info used to work out
 * the next request. New comments are reported through EventBus events from CommentDialogFragment.
 * The subscription flag flips at once on each tap, and the DialogInterface cancel() flips it back.
 */
package com.uservoice.uservoicesdk.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.adapter.CommentAdapter;
import com.uservoice.uservoicesdk.bean.Comment;
import com.uservoice.uservoicesdk.bean.Forum;
import com.uservoice.uservoicesdk.bean.ListComments;
import com.uservoice.uservoicesdk.bean.PageInfo;
import com.uservoice.uservoicesdk.bean.Suggestion;
import com.uservoice.uservoicesdk.dialog.CommentDialogFragment;
import com.uservoice.uservoicesdk.dialog.SubscribeDialogFragment;
import com.uservoice.uservoicesdk.service.ForumService;
import com.uservoice.uservoicesdk.ui.UListView;
import com.uservoice.uservoicesdk.util.UserAccountUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommentFragment extends UserVoiceBaseFragment implements DialogInterface, Callback<ListComments> {

    private CommentAdapter commentAdapter;
    Suggestion suggestion;
    Forum forum;

    /**
     * Local subscription state; it flips as soon as the user taps, before any server reply.
     */
    boolean isSubscribed;

    ForumService forumService;
    private UListView commentListView;
    private ViewGroup postComment;
    private Handler handler;
    /**
     * Last page returned by the server; null means no page has been loaded yet, so the next load
     * asks for page 1.
     */
    private ListComments currentComments;

    private TextView subscriberStatus;
    private ViewGroup subscriber;
    /**
     * Comments restored from saved state; when present, setupAdapter seeds the adapter with them
     * instead of starting empty.
     */
    private List<Comment> tempData;

    @Override
    protected boolean enableEventBus() {
        return true;
    }

    public static void startCommentFragment(Forum forum, Suggestion suggestion, FragmentActivity fragmentActivity, int replaceId) {

        CommentFragment fragment = CommentFragment.getInstance(forum, suggestion);

        // Replaces the container's fragment with animations and adds the change to the back stack,
        // so Back returns to the previous screen.
        fragmentActivity.getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.activity_open_enter, R.anim.activity_open_exit,
                R.anim.activity_close_enter, R.anim.activity_close_exit)
                .replace(replaceId, fragment, CommentFragment.class.getName()).addToBackStack(CommentFragment.class.getName())
                .commit();

    }

    public static CommentFragment getInstance(Forum forum, Suggestion suggestion) {

        CommentFragment fragment = new CommentFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(Forum.class.getName(), forum);
        bundle.putParcelable(Suggestion.class.getName(), suggestion);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void init() {
        handler = new Handler();

        suggestion = getArguments().getParcelable(Suggestion.class.getName());
        forum = getArguments().getParcelable(Forum.class.getName());
        currentComments = null;
        forumService = new ForumService(getActivity());

        setTitle("");
        // The starting subscribe state is taken from the suggestion the caller passed in.
        isSubscribed = suggestion.isSubscribed();

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is replaced with the forum name once the activity exists, overriding the empty
        // title set in init.
        setTitle(forum.getName());
    }

    @Override
    protected void setupView(View layout) {



        commentListView = (UListView) findViewById(R.id.commentListview);
        subscriberStatus = (TextView) findViewById(R.id.uv_subscriber_status);
        setupSubscriberStatus(isSubscribed);

        subscriber = (ViewGroup) findViewById(R.id.uv_subscriber);
        postComment = (ViewGroup) findViewById(R.id.comment);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(Forum.class.getName(), forum);
        outState.putParcelable(Suggestion.class.getName(), suggestion);
        if (commentAdapter != null) {
            // The adapter's comments are copied into a new ArrayList because
            // putParcelableArrayList accepts only an ArrayList.
            outState.putParcelableArrayList(Comment.class.getName(), new ArrayList<>(commentAdapter.getListComments()));
        }
        outState.putParcelable(ListComments.class.getName(), currentComments);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        forum = savedInstanceState.getParcelable(Forum.class.getName());
        suggestion = savedInstanceState.getParcelable(Suggestion.class.getName());
        tempData = savedInstanceState.getParcelableArrayList(Comment.class.getName());
        currentComments = savedInstanceState.getParcelable(ListComments.class.getName());
    }

    @Override
    protected void setupAdapter() {

        if (tempData == null) {
            commentAdapter = new CommentAdapter(getActivity(), suggestion);
        } else {
            commentAdapter = new CommentAdapter(getActivity(), suggestion, tempData);
        }
        commentListView.setAdapter(commentAdapter);

    }

    @Override
    protected void setupEvent() {

        commentListView.setOnLoadMoreListener(new UListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Each load-more request ends in success or failure below, and both call
                // onLoadMoreComplete on the list.
                loadComment();
            }
        });


        subscriber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unsubscribing calls the service directly; subscribing opens a dialog with this
                // fragment as its target. The flag flips in both cases.
                if (isSubscribed) {
                    forumService.CancelSubscribeSuggestion(UserAccountUtils.getEMail(getActivity()), UserAccountUtils.getName(getActivity()), forum.getId(), suggestion.getId());
                } else {
                    DialogFragment fragment = SubscribeDialogFragment.getInstance(forum, suggestion);
                    fragment.setTargetFragment(CommentFragment.this, 0);
                    fragment.show(getFragmentManager(), SubscribeDialogFragment.class.getName());
                }

                isSubscribed = !isSubscribed;
                setupSubscriberStatus(isSubscribed);
            }
        });

        postComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                CommentDialogFragment fragment = CommentDialogFragment.getInstance(suggestion.getId());
                fragment.setTargetFragment(CommentFragment.this, 0);
                fragment.show(getFragmentManager(), CommentDialogFragment.class.getName());
            }
        });
    }

    /**
     * Delivered because enableEventBus returns true; the success event carries the new comment,
     * which may be null.
     */
    public void onEvent(CommentDialogFragment.PostCommentSuccessEvent event) {
        postCommentComplete(event.getComment());

    }

    public void onEvent(CommentDialogFragment.PostCommentFailureEvent event) {

    }


    /**
     * The next page is requested only when the total exceeds the records seen so far. With page 2,
     * 10 per page and 25 records, 25 > 20 requests page 3; with 20 records, 20 > 20 fails and no
     * request is sent.
     */
    final void loadComment() {
        if (currentComments == null) {
            forumService.getSuggestionComments(1, forum.getId(), suggestion.getId(), this);
        } else {
            PageInfo pageInfo = currentComments.getPageInfo();
            if (pageInfo.getTotal_records() > pageInfo.getPage() * pageInfo.getPer_page()) {
                forumService.getSuggestionComments(pageInfo.getPage() + 1, forum.getId(), suggestion.getId(), this);
            }

        }
    }

    @Override
    protected int setupLayout() {
        return R.layout.uv_fragment_comment;
    }

    @Override
    public void failure(RetrofitError error) {

        // currentComments is left unchanged, so the next load-more asks for the same page again.
        commentListView.onLoadMoreComplete();

    }

    @Override
    public void success(ListComments listComments, Response response) {

        // The new page info replaces the old one so the next loadComment moves one page further,
        // and the adapter appends the comments.
        this.currentComments = listComments;
        commentAdapter.addListComments(listComments);
        commentListView.onLoadMoreComplete();
    }

    final void setupSubscriberStatus(boolean isSelected) {
        if (isSelected) {
            // When subscribed, the label joins the "cancel" and "subscribe" strings.
            subscriberStatus.setText(getString(R.string.uv_cancel) + getString(R.string.uv_subscribe));
        } else {
            subscriberStatus.setText(R.string.uv_subscribe);
        }
    }

    private void postCommentComplete(Comment comment) {

        // The keyboard is hidden 2 s later; the guard skips this if the fragment has lost its
        // activity or view in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getView() == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 2000);

        // A null comment only triggers the keyboard hiding; no toast appears and the count is not
        // changed.
        if (comment != null) {

            showToast(getString(R.string.uv_msg_comment_posted));

            Suggestion suggestion = commentAdapter.getSuggestion();
            // The adapter's suggestion gets its comment count raised by one before the new comment
            // is added.
            suggestion.setCommentsCount(suggestion.getCommentsCount() + 1);
            commentAdapter.addNewComment(suggestion, comment);
        }
    }

    @Override
    public void onDestroy() {
        // Matches the EventBus registration, so events stop arriving once the fragment is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void cancel() {
        // Reverses the flip made on the last subscribe tap and refreshes the label.
        isSubscribed = !isSubscribed;
        setupSubscriberStatus(isSubscribed);
    }

    @Override
    public void dismiss() {

    }
}
