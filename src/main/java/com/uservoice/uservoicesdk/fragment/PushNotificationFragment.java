/*
 * Shows the stored push messages as a scrolling list of cards and shows an empty view when the
 * load returns none. onAttach keeps the context that binding later uses for strings. onCreateView
 * wires the RecyclerView, its linear layout manager, the adapter and the empty view, and building
 * the adapter starts the background load. Each card gets a title, text, date, a category label
 * with colour and icon, and an optional large picture, and tapping it passes the message to its
 * own startIntent. canScrollVertically reports whether the list can still scroll, so an enclosing
 * scroll container can decide who takes the gesture.
 */
package com.uservoice.uservoicesdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.push.messagemgr.bean.Message;
import com.teltario.push.messagemgr.db.MessageCenterManager;
import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.scrollable.CanScrollVerticallyDelegate;
import com.uservoice.uservoicesdk.util.AsyncTaskUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PushNotificationFragment extends Fragment implements CanScrollVerticallyDelegate {
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter<MyAdapter.MyViewHolder> mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Set in onAttach and read in onBindViewHolder for category strings, so binding relies on the
     * fragment having been attached first.
     */
    private Context mContext;
    /**
     * Only ever made visible, by showEmpty; nothing here hides it again.
     */
    private View mEmptyView;

    /**
     * Takes no arguments and returns a new fragment on each call.
     */
    public static PushNotificationFragment getInstance() {
        return new PushNotificationFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.uf_sdk_fragment_message_center, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new MyAdapter();
        // The adapter's constructor starts the message load, so each time the view is recreated
        // the messages are queried again; the list starts with zero items and fills in when the
        // load finishes.
        mRecyclerView.setAdapter(mAdapter);

        // Assigning this after the adapter is still in time: onPostExecute runs on the main
        // thread, which is busy in this method, so showEmpty cannot run before onCreateView
        // returns.
        mEmptyView = rootView.findViewById(R.id.empty_view);
        return rootView;
    }

    /**
     * Called by the adapter when the load returns no messages.
     */
    public void showEmpty() {
        mEmptyView.setVisibility(View.VISIBLE);
    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        //one box is one message
        private List<Message> myDataset = new ArrayList<Message>();

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public View mCardView;
            public TextView mTitle;
            public TextView mMessage;
            public TextView mType;
            public TextView mDate;
            public ImageView mBigPicture;
            public ImageView mTypePicture;

            /**
             * Looks up each child view once per holder so that binding does not search the view
             * tree on every scroll; the card gets compat padding so its shadow has room.
             */
            public MyViewHolder(View messageView) {
                super(messageView);
                //bind
                mCardView = messageView.findViewById(R.id.cv);
                ((CardView)mCardView).setUseCompatPadding(true);
                mTitle = (TextView) messageView.findViewById(R.id.message_title);
                mMessage = (TextView) messageView.findViewById(R.id.message_content);
                mType = (TextView) messageView.findViewById(R.id.message_type);
                mDate = (TextView) messageView.findViewById(R.id.message_date);
                mBigPicture = (ImageView)messageView.findViewById(R.id.big_picture_icon);
                mTypePicture = (ImageView)messageView.findViewById(R.id.type_picture_icon);
            }
        }

        /**
         * Runs the query off the main thread through a parallel AsyncTask. The context is captured
         * as a final local so the background method can use it.
         */
        public MyAdapter() {
            final Context context = getActivity();
            AsyncTaskUtil.executeInParallel(new AsyncTask<Void, Void, List<Message>>() {
                @Override
                protected List<Message> doInBackground(Void... params) {
                    // When the host app's package equals one fixed name, every stored message is
                    // loaded; any other app gets only the messages filtered by its own package
                    // name.
                    return context.getPackageName().equals("com.teltario.userfeedback") ?
                            MessageCenterManager.getInstance(context).getAllMessages() :
                            MessageCenterManager.getInstance(context).getAllMessages(context.getPackageName());
                }

                @Override
                protected void onPostExecute(List<Message> messages) {
                    super.onPostExecute(messages);
                    // Replaces the whole list with the loaded one and then tells the RecyclerView
                    // to rebind everything.
                    myDataset = messages;
                    notifyDataSetChanged();
                    // For example, if the query returns zero messages, getItemCount stays 0 and
                    // the empty view is shown instead of a blank list.
                    if(myDataset.size() <= 0) {
                        showEmpty();
                    }
                }
            }, new Void[]{});
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.uf_sdk_card_message_layout, parent, false);
            // Inflating with attachToRoot false gives the card layout params from the parent,
            // while the RecyclerView attaches the view itself.
            return new MyAdapter.MyViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            final Message msg = myDataset.get(position);
            // Holders are reused across positions, so every field on the card is set again on each
            // bind rather than only when a value is present.
            holder.mTitle.setText(msg.getTitle());
            holder.mMessage.setText(msg.getMessage());
            Date date = msg.getTime();
            // The date field reads " | " followed by the date part alone, in the device's default
            // locale and style, with no time of day.
            String date_and_time = " | ";
            date_and_time += DateFormat.getDateInstance().format(date);
            holder.mDate.setText(date_and_time);
            String typeText = null;
            Message.MessageType type = msg.getMessageType();
            // The icon is cleared first so a recycled card showing a NONE message does not keep
            // the icon of the message it showed before.
            holder.mTypePicture.setImageDrawable(null);
            // typeText stays null for NONE or any type not matched below, so the label is cleared
            // when it is set.
            if(type != Message.MessageType.NONE) {
                if (type == Message.MessageType.ANNOUNCEMENT) {
                    typeText = mContext.getResources().getString(R.string.uf_sdk_notification_category1);
                    holder.mType.setTextColor(getResources().getColor(R.color.uf_sdk_announcement_color));

                    //set icon
                    holder.mTypePicture.setImageDrawable(getResources().getDrawable(R.drawable.uf_sdk_message_announcement));
                } else if (type == Message.MessageType.TIP) {
                    typeText = mContext.getResources().getString(R.string.uf_sdk_notification_category2);
                    holder.mType.setTextColor(getResources().getColor(R.color.uf_sdk_tip_color));
                    //set icon
                    holder.mTypePicture.setImageDrawable(getResources().getDrawable(R.drawable.uf_sdk_message_tips));
                } else if (type == Message.MessageType.PROMOTION) {
                    typeText = mContext.getResources().getString(R.string.uf_sdk_notification_category3);
                    holder.mType.setTextColor(getResources().getColor(R.color.uf_sdk_promotion_color));
                    //set icon
                    holder.mTypePicture.setImageDrawable(getResources().getDrawable(R.drawable.uf_sdk_message_promotions));
                } else if (type == Message.MessageType.EVENT) {
                    typeText = mContext.getResources().getString(R.string.uf_sdk_notification_category4);
                    holder.mType.setTextColor(getResources().getColor(R.color.uf_sdk_event_color));
                    //set icon
                    holder.mTypePicture.setImageDrawable(getResources().getDrawable(R.drawable.uf_sdk_message_events));
                }
            }
            holder.mType.setText(typeText);
            // TextUtils.isEmpty treats null and "" alike, so in both cases the picture view is
            // removed from the layout.
            if(TextUtils.isEmpty(msg.getBigImageUrl())) {
                holder.mBigPicture.setVisibility(View.GONE);
            }
            else {
                holder.mBigPicture.setVisibility(View.VISIBLE);
                // Made visible before loading so a recycled card hidden by an earlier message
                // shows this one's picture.
                msg.loadBigPicture(holder.mBigPicture);
            }
            // Each bind installs a new listener, replacing the one from the card's earlier
            // position; it captures this position's message, so a tap opens the right one.
            holder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msg.startIntent(v.getContext());
                }
            });
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Reads the current list, which holds zero items until the background load has
            // finished.
            return myDataset.size();
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Before onCreateView has run there is no list, so it reports that it cannot scroll.
        if (mRecyclerView != null)
            return mRecyclerView.canScrollVertically(direction);
        return false;
    }
}
