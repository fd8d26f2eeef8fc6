/*
 * Shows one forum's suggestions as a paged list with pull-to-refresh, load-on-scroll and a
 * floating button that opens the post-idea screen. setupView calls setupUserVoice, which finds a
 * client config and then loadForum. loadForum fetches the forum if none is set, then setupEvent2
 * attaches the list listeners, and LoadMore asks getSuggestions for the next page, whose callback
 * adds rows through setupSuggestionAdapter. The adapter's current page info is the shared
 * pagination state: when it is null, the next request is page 1 and its result replaces the
 * existing rows. The forum, the config and the loaded suggestions are kept across recreation
 * through the saved-state bundle.
 */
package com.uservoice.uservoicesdk.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.adapter.SuggestionAdapter;
import com.uservoice.uservoicesdk.bean.ClientConfig;
import com.uservoice.uservoicesdk.bean.Forum;
import com.uservoice.uservoicesdk.bean.ListSuggestions;
import com.uservoice.uservoicesdk.bean.PageInfo;
import com.uservoice.uservoicesdk.bean.Suggestion;
import com.uservoice.uservoicesdk.event.PostComplete;
import com.uservoice.uservoicesdk.event.UserLogin;
import com.uservoice.uservoicesdk.scrollable.CanScrollVerticallyDelegate;
import com.uservoice.uservoicesdk.service.ClientConfigService;
import com.uservoice.uservoicesdk.service.ForumService;
import com.uservoice.uservoicesdk.ui.FloatingActionButton;
import com.uservoice.uservoicesdk.ui.UListView;
import com.uservoice.uservoicesdk.util.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForumFragment extends UserVoiceBaseFragment implements CanScrollVerticallyDelegate, Callback<ListSuggestions> {
    private Forum forum;
    private ClientConfig mClientConfig;

    private SuggestionAdapter suggestionAdapter;
    private View ForumLoadingBar;
    private SwipeRefreshLayout swipeContainer;

    private FloatingActionButton floatingActionButton;
    private UListView suggestionListView;

    private ClientConfigService clientConfigService;
    private ForumService forumService;

    /**
     * Sets forum and config straight on the new instance, so its argument bundle stays empty and
     * these values survive recreation only through onSaveInstanceState. The fragment replaces
     * whatever is in the container and goes on the back stack under its class name.
     */
    public static void startForumFragment(Forum forum, ClientConfig clientConfig, FragmentActivity activity, int container) {
        ForumFragment forumFragment = getInstance();
        forumFragment.forum = forum;
        forumFragment.mClientConfig = clientConfig;
        activity.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit,
                R.anim.activity_close_enter, R.anim.activity_close_exit).replace(container, forumFragment, ForumFragment.class.getName())
                .addToBackStack(ForumFragment.class.getName()).commit();
    }

    public static ForumFragment getInstance() {
        ForumFragment forumFragment = new ForumFragment();
        Bundle args = new Bundle();
        forumFragment.setArguments(args);
        return forumFragment;
    }

    @Override
    protected int setupLayout() {
        return R.layout.uv_fragment_forum;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    protected boolean enableEventBus() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(Forum.class.getName(), forum);
        outState.putParcelable(ClientConfig.class.getName(), mClientConfig);
        if (suggestionAdapter != null) {
            // The adapter's list is copied into an ArrayList because putParcelableArrayList takes
            // only that type.
            outState.putParcelableArrayList(Suggestion.class.getName(), new ArrayList(suggestionAdapter.getListSuggestions()));
        }
    }

    /**
     * Holds the suggestions restored from state or last loaded; setupAdapter builds the adapter
     * from it when it is not null.
     */
    private List<ListSuggestions> tempListSuggestions;

    @Override
    public void onRestoreInstanceState(Bundle outState) {
        forum = outState.getParcelable(Forum.class.getName());
        mClientConfig = outState.getParcelable(ClientConfig.class.getName());
        // Reads back under the same keys that onSaveInstanceState writes.
        tempListSuggestions = outState.getParcelableArrayList(Suggestion.class.getName());
    }

    @Override
    protected void init() {
        forumService = new ForumService(getActivity());
        clientConfigService = new ClientConfigService(getActivity());
    }

    @Override
    protected void setupView(View view) {
        ForumLoadingBar = findViewById(R.id.ForumLoadingBar);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        suggestionListView = (UListView) findViewById(android.R.id.list);

        floatingActionButton = (FloatingActionButton) findViewById(R.id.button_floating_action);
        int color = 0;
        color = UserVoice.getConfig().getActionBarColor();

        // The button takes the configured action bar color, and the icon variant is picked by
        // whether that color is close to white.
        floatingActionButton.setColorNormal(UserVoice.getConfig().getActionBarColor());
        if (Utils.isSimilarToWhite(color))
            floatingActionButton.setImageResource(R.drawable.uv_ic_action_content_new_light);
        else
            floatingActionButton.setImageResource(R.drawable.uv_ic_action_content_new);
        // XOR with 0x999 flips bits only in the low twelve bits, so alpha and red stay the same;
        // for example 0xFF2196F3 becomes 0xFF219F6A.
        floatingActionButton.setColorPressed(UserVoice.getConfig().getActionBarColor() ^ 0x999);

        floatingActionButton.attachToListView(suggestionListView);

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until a forum has been set or loaded.
                if (forum != null) {
                    PostIdeaFragment.startPostIdeaFragment(forum, getActivity(), R.id.container);
                }
            }
        });

        setupUserVoice();
    }

    @Override
    protected void setupAdapter() {
        if (tempListSuggestions == null) {
            suggestionAdapter = new SuggestionAdapter(getActivity());
        } else {
            suggestionAdapter = new SuggestionAdapter(getActivity(), tempListSuggestions);
        }
        suggestionListView.setAdapter(suggestionAdapter);
    }

    @Override
    protected void setupEvent() {
    }

    /**
     * After a post, the list is cleared and reloaded with the refresh spinner showing; which page
     * LoadMore then asks for depends on the adapter's page info after clear.
     */
    public void onEvent(PostComplete event) {
        if (forum == null)
            return;
        swipeContainer.setRefreshing(true);
        suggestionAdapter.clear();
        LoadMore();
    }

    /**
     * Same reload as after a post, but without turning on the refresh spinner.
     */
    public void onEvent(UserLogin event) {
        if (forum == null)
            return;
        suggestionAdapter.clear();
        LoadMore();
    }

    private void setupUserVoice() {
        // The config comes from the fragment's own field first, then the global one, and only then
        // from the cache service.
        if (mClientConfig == null)
            mClientConfig = UserVoice.getClientConfig();
        if (mClientConfig != null) {
            loadForum();
        } else {
            // The spinner is switched on in a posted runnable, so it runs on a later pass of the
            // main loop rather than inside setupView.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    setLoadingBarVisible(true);
                }
            });
            clientConfigService.getClientConfigFromCache(new Callback<ClientConfig>() {
                @Override
                public void success(ClientConfig clientConfig, Response response) {
                    if (clientConfig != null) {
                        mClientConfig = clientConfig;
                        loadForum();
                    } else {
                        // A cache result of null closes the screen through finish.
                        finish();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    setLoadingBarVisible(false);
                }
            });
        }
    }

    private void loadForum() {
        if (forum == null) {
            // When feedback is disabled, no forum is fetched and no listeners are attached.
            if (mClientConfig.isFeedbackEnabled()) {
                // A configured forum id of -1 means the forum id from the client config is used
                // instead.
                int forumId = UserVoice.getConfig().getForumId();
                if (UserVoice.getConfig().getForumId() == -1)
                    forumId = mClientConfig.getForum().getId();
                forumService.getForum(forumId, new Callback<Forum>() {
                    @Override
                    public void success(Forum forum, Response response) {
                        // The response is dropped when the fragment is not visible, so no
                        // listeners are attached and no page is loaded.
                        if (isVisible()) {
                            ForumFragment.this.forum = forum;
                            setupEvent2();
                            LoadMore();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        setLoadingBarVisible(false);
                    }
                });
            }
        } else {
            // With a forum already present, only the listeners are attached and no page is
            // requested here; rows come from the restored adapter or later events.
            setupEvent2();
        }
    }

    /**
     * This must run only after forum is set, because each listener leads to LoadMore and
     * getSuggestions, which read forum.getId().
     */
    protected void setupEvent2() {
        suggestionListView.setOnLoadMoreListener(new UListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                LoadMore();
            }
        });

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the page info makes LoadMore ask for page 1, and setupSuggestionAdapter
                // then replaces the old rows with it.
                suggestionAdapter.clearCurrentPageInfo();
                LoadMore();
            }
        });

        suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 never opens a suggestion; other rows open the comment screen for the
                // adapter item at that position.
                if (position != 0 && suggestionAdapter != null) {
                    CommentFragment.startCommentFragment(forum, suggestionAdapter.getItem(position),
                            getActivity(), R.id.container);
                }
            }
        });
    }

    private void setupSuggestionAdapter(ListSuggestions listSuggestions) {
        // A null page info marks a first-page result, so old rows are dropped and the page
        // replaces them; later pages are appended.
        if (suggestionAdapter.getCurrentPageInfo() == null) {
            suggestionAdapter.clear();
        }
        suggestionAdapter.add(listSuggestions);
        // Keeps the current list so a new adapter can be rebuilt from it.
        tempListSuggestions = suggestionAdapter.getListSuggestions();
    }

    /**
     * Does the same as the anonymous callback in getSuggestions: hide the spinner, add the page
     * and end the list's load-more state.
     */
    @Override
    public void success(ListSuggestions listSuggestions, Response response) {
        setLoadingBarVisible(false);
        setupSuggestionAdapter(listSuggestions);
        suggestionListView.onLoadMoreComplete();
    }

    @Override
    public void failure(RetrofitError error) {
        setLoadingBarVisible(false);
        suggestionListView.onLoadMoreComplete();
    }

    /**
     * Number of suggestions asked for in each page request.
     */
    private int per_page = 20;

    private void getSuggestions(int page) {
        // The spinner is shown only for a first-page load.
        if (suggestionAdapter.getCurrentPageInfo() == null) {
            setLoadingBarVisible(true);
        }
        forumService.getForumSuggestions(
                page,
                per_page,
                mClientConfig.getSubdomain().getSuggestionSort(),
                forum.getId(),
                new Callback<ListSuggestions>() {
                    @Override
                    public void failure(RetrofitError error) {
                        setLoadingBarVisible(false);
                        suggestionListView.onLoadMoreComplete();
                    }

                    @Override
                    public void success(ListSuggestions listSuggestions, Response response) {
                        setLoadingBarVisible(false);
                        setupSuggestionAdapter(listSuggestions);
                        suggestionListView.onLoadMoreComplete();
                    }
                });
    }

    /**
     * Hiding the spinner also makes the floating button visible.
     */
    private void setLoadingBarVisible(boolean visible) {
        if (visible) {
            swipeContainer.setRefreshing(true);
        } else {
            swipeContainer.setRefreshing(false);
            floatingActionButton.setVisibility(View.VISIBLE);
        }
    }

    private void LoadMore() {
        if (suggestionAdapter.getCurrentPageInfo() != null) {
            PageInfo pageInfo = suggestionAdapter.getCurrentPageInfo();
            // Requests the next page only while records remain; with 45 total at 20 per page, page
            // 2 gives 45 > 40, so page 3 is fetched, and on page 3, 45 > 60 is false, so loading
            // stops.
            if (pageInfo.getTotal_records() > (pageInfo.getPage() * pageInfo.getPer_page())) {
                getSuggestions(pageInfo.getPage() + 1);
            }
        } else {
            getSuggestions(1);
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Returns false until the list view exists.
        return suggestionListView != null ? suggestionListView.canScrollVertically(direction)
                : false;
    }
}
