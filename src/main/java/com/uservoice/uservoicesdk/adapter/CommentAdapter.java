/*
 * Shows a suggestion and its comments as one list of uv_text_item rows. Position 0 is the
 * suggestion and position p of 1 or more is comment p - 1, so getCount is the number of comments
 * plus one. addListComments appends a page of comments at the end, while addNewComment puts a
 * just-posted comment at the top and takes the updated suggestion with it. Each change calls
 * notifyDataSetChanged so the list redraws.
 */
package com.uservoice.uservoicesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.bean.Comment;
import com.uservoice.uservoicesdk.bean.ListComments;
import com.uservoice.uservoicesdk.bean.Suggestion;

import java.util.ArrayList;
import java.util.List;

/**
 * Row 0 is the idea itself with its comment count; the comments follow, newest posted first.
 */
public class CommentAdapter extends BaseAdapter {
    private final Context mContext;
    private Suggestion mSuggestion;
    /**
     * The adapter keeps its own list, and the constructor copies the given comments into it.
     * getListComments returns this live list, not a copy.
     */
    private final List<Comment> mComments = new ArrayList<>();

    public CommentAdapter(Context context, Suggestion suggestion) {
        mContext = context;
        mSuggestion = suggestion;
    }

    public CommentAdapter(Context context, Suggestion suggestion, List<Comment> comments) {
        this(context, suggestion);
        mComments.addAll(comments);
    }

    public Suggestion getSuggestion() {
        return mSuggestion;
    }

    public List<Comment> getListComments() {
        return mComments;
    }

    public void addListComments(ListComments listComments) {
        mComments.addAll(listComments.getComments());
        notifyDataSetChanged();
    }

    public void addNewComment(Suggestion suggestion, Comment comment) {
        mSuggestion = suggestion;
        // Index 0 of the list is row 1, directly under the suggestion.
        mComments.add(0, comment);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Even with no comments there is one row, the suggestion itself.
        return mComments.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // For example, position 3 returns mComments.get(2).
        return position == 0 ? mSuggestion : mComments.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id shifts whenever a comment is inserted at the top.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is, and a row is only inflated when none is offered.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.uv_text_item, parent, false);
        }
        TextView title = ViewHolder.get(convertView, R.id.uv_title);
        TextView detail = ViewHolder.get(convertView, R.id.uv_detail);
        if (position == 0) {
            title.setText(mSuggestion.getTitle());
            // The count comes from the suggestion, not from mComments.size(). It both picks the
            // plural form and fills in the number, so a count of 1 uses the singular form.
            detail.setText(mContext.getResources().getQuantityString(R.plurals.uv_comments,
                    mSuggestion.getCommentsCount(), mSuggestion.getCommentsCount()));
        } else {
            Comment comment = mComments.get(position - 1);
            title.setText(comment.getText());
            detail.setText(comment.getCreatorName());
        }
        return convertView;
    }
}
