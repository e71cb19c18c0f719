/*
 * Lets the user search for another user by exact username and send that user a friend invite.
 * Typing in the action-bar SearchView is debounced through a Handler. Once typing pauses for DELAY
 * ms, the userStoppedTyping runnable either clears the list or asks the friend manager to validate
 * the name. Search results and the friend list arrive through Otto @Subscribe methods. These fill
 * the shared usernames list and the friends field, which the adapter reads to choose between an
 * add button and an already-friends label. Tapping add pushes an invite and updates that row from
 * the network callback.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.AppFriend;
import com.talvario.drivewell.model.types.AppFriends;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.InviteFriendRequest;
import com.talvario.drivewell.model.types.InviteFriendsResponse;
import com.talvario.drivewell.model.types.NetworkCallback;
import com.talvario.drivewell.model.types.SearchUsernameResponse;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class AddFriendFragment extends DwFragment {
    public static final String TAG = "AddFriendFragment";

    private TextView mAddFriendEmptyMessage;
    private ListView mAddFriendListView;
    /**
     * Backing list handed to the adapter; clear and addAll on mAdapter change this same list, so
     * the adapter's own usernames field sees the current rows.
     */
    private List<String> usernames;
    private AddFriendAdapter mAdapter;
    private ProgressBar mProgressBar;
    /**
     * Latest query text, written on every keystroke and read later by the debounce runnable and
     * the response handler; null until the user first types.
     */
    private String searchString;
    /**
     * Friends from the last successful or cached load; stays null until then, which contains
     * treats as having no friends.
     */
    private List<AppFriend> friends;

    /**
     * Debounce window in milliseconds: a search runs only after the query has stayed unchanged
     * this long.
     */
    private final long DELAY = 1000;

    public static AddFriendFragment newInstance() {
        return new AddFriendFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inherited fields holding the layout and title resources for this screen.
        mLayoutResId = R.layout.fragment_add_friend;
        mTitleResId = R.string.menu_add_friends;

        mAnalyticsTitle = getString(R.string.analytics_leaderboard_usermatch);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        buttonPressAnalytics(getString(R.string.open_invite_usermatch));

        // set up list adaper and stuff
        mAddFriendEmptyMessage = (TextView) mFragmentView.findViewById(R.id.add_friend_empty_message);
        mAddFriendListView = (ListView) mFragmentView.findViewById(R.id.add_friend_listview);
        mProgressBar = (ProgressBar) mFragmentView.findViewById(R.id.progress_bar);

        // ArrayAdapter keeps a reference to this list rather than a copy, which keeps getView
        // positions and later clear/addAll calls in step.
        usernames = new ArrayList<>();
        mAdapter = new AddFriendAdapter(getContext(), R.layout.username_item, usernames);
        mAddFriendListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume()  {
        super.onResume();

        // Loads and pulls friends on every resume; the friends field used by the adapter only
        // changes when an AppFriends event reaches onFriendsLoaded.
        mModel.getFriendManager().loadFriends();
        mModel.getFriendManager().pullFriends(Delay.OK, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard when leaving, since the search field is given focus as soon as
        // the menu is prepared.
        hideSoftKeyboard();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // hook up the friend search feature.  A menu option for starting the search mode.
        final MenuItem item = menu.findItem(R.id.action_search);
        // The search item may be absent from the menu, in which case no search setup happens.
        if (item != null) {
            SearchView searchView = (SearchView) item.getActionView();
            searchView.setQueryHint(getString(R.string.friend_search_hint));
            // Reaches the SearchView's internal text field by the support library id to make the
            // text and hint white.
            EditText searchData = (EditText) searchView.findViewById(R.id.search_src_text);
            searchData.setTextColor(Color.WHITE);
            searchData.setHintTextColor(Color.WHITE);

            searchView.setIconifiedByDefault(true);
            searchView.setFocusable(true);
            // Expands the field at once instead of showing just the icon, and focuses it so the
            // user can type immediately.
            searchView.setIconified(false);
            searchView.requestFocus();

            final Handler mHandler = new Handler();

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Spinner shows and list hides on every change, even when the text is cleared;
                    // onSearchUsernameResponse restores both, while for an empty query the
                    // runnable only hides the spinner.
                    mProgressBar.setVisibility(View.VISIBLE);
                    mAddFriendListView.setVisibility(View.GONE);
                    // Removes every pending callback before scheduling a new one, so only the last
                    // change within DELAY runs: typing "b", "bo", "bob" quickly yields a single
                    // search for "bob" one second after the last key.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(userStoppedTyping, DELAY);
                    // The empty message is visible only while the query is empty.
                    if (!newText.isEmpty()) {
                        mAddFriendEmptyMessage.setVisibility(View.GONE);
                    } else {
                        mAddFriendEmptyMessage.setVisibility(View.VISIBLE);
                    }

                    searchString = newText;
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning true marks submit as handled so the view takes no default action;
                    // searching relies only on the debounce.
                    return true;
                }
            });
        }
    }

    @Subscribe
    public void onFriendsLoaded(AppFriends resp) {
        // A failed, uncached response leaves the previous friend list in place.
        if (resp.isSuccess || resp.isCached()) {
            friends = resp.friends;
        }
    }

    @Subscribe
    public void onSearchUsernameResponse(SearchUsernameResponse response) {
        mProgressBar.setVisibility(View.GONE);
        mAddFriendListView.setVisibility(View.VISIBLE);

        // An unsuccessful response only restores list visibility and keeps the previous rows.
        if (response.isSuccess) {
            // Local list shadowing the field; its contents are copied into the adapter below.
            ArrayList<String> usernames = new ArrayList<>();
            // Keeps returned names only while they equal the query ignoring case, stopping at the
            // first that differs: for query "bob", ["Bob","bobby"] keeps ["Bob"], while
            // ["bobby","Bob"] keeps nothing.
            for (String username : response.usernames) {
                if(!username.toLowerCase().equals(
                        searchString.toLowerCase())) break;
                usernames.add(username);
            }
            boolean isValidResponse = true;
            // With no match the typed text itself is listed, but isAddValid false hides its add
            // button, so the row only displays the name.
            if (usernames.isEmpty()) {
                isValidResponse = false;
                usernames.add(searchString);
            }
            if (isValidResponse) {
                buttonPressAnalytics(getString(R.string.analytics_action_usermatch_matched));
            }
            mAdapter.setIsAddValid(isValidResponse);

            mAdapter.clear();
            mAdapter.addAll(usernames);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Renders one row per username with an add button, an already-friends or invite-sent label and
     * a per-row spinner, caching the row's views in a Holder stored as the view tag.
     */
    private class AddFriendAdapter extends ArrayAdapter {
        List<String> usernames;
        /**
         * Set from each search response; when false every row hides its add button.
         */
        boolean isAddValid;
        Holder holder;
        final LayoutInflater mInflater;

        public AddFriendAdapter(Context context, int resId, List<String> usernames) {
            super(context, resId, usernames);
            this.usernames = usernames;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String username = usernames.get(position);
            Holder holder;
            // Rows without a holder tag are inflated fresh; otherwise the recycled row's holder is
            // reused.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.username_item, parent, false);
                holder = new Holder();
                holder.usernameView = (TextView) convertView.findViewById(R.id.username);
                holder.addButton = (ImageView) convertView.findViewById(R.id.add_friend_button);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                holder.addedView = (TextView) convertView.findViewById(R.id.user_added_text);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Resets state left by a previous username in a recycled row before applying this one.
            holder.progressBar.setVisibility(View.GONE);
            holder.addedView.setVisibility(View.GONE);
            if (isAddValid) {
                // show the add buttom;
                if (contains(username)) {
                    holder.addButton.setVisibility(View.GONE);
                    holder.addedView.setVisibility(View.VISIBLE);
                    holder.addedView.setText(R.string.already_friends);
                } else {
                    // Pre-loads the label shown after a successful invite; it stays hidden until
                    // then.
                    holder.addedView.setText(R.string.added_friend);
                    holder.addButton.setVisibility(View.VISIBLE);
                }
            } else {
                holder.addButton.setVisibility(View.GONE);
            }
            holder.usernameView.setText(username);
            // Final copy captured by the click and network callbacks, which update this row's
            // views.
            final Holder localHolder = holder;
            // The listener is replaced on each bind so a click invites the username currently
            // shown in the row.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonPressAnalytics(getString(R.string.analytics_action_send_friend_request));
                    localHolder.progressBar.setVisibility(View.VISIBLE);
                    // The invitee is identified by username; the spinner shown above is hidden
                    // when the callback posts, whether or not the invite succeeded.
                    mModel.getFriendManager().pushInvite(new InviteFriendRequest(InviteFriendRequest.getInviteeByUsername(username)),
                            new NetworkCallback<InviteFriendsResponse>() {
                        @Override
                        public void post(InviteFriendsResponse resp) {
                            localHolder.progressBar.setVisibility(View.GONE);
                            if (resp.isSuccess) {
                                buttonPressAnalytics(getString(R.string.analytics_action_send_friend_request_success));
                                localHolder.addedView.setVisibility(View.VISIBLE);
                                localHolder.addButton.setVisibility(View.GONE);
                            } else {
                                buttonPressAnalytics(getString(R.string.analytics_action_send_friend_request_fail));
                                Toast.makeText(getActivity(), R.string.add_friend_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            return convertView;
        }

        class Holder {
            TextView usernameView;
            ImageView addButton;
            ProgressBar progressBar;
            TextView addedView;
        }

        public void setIsAddValid(boolean isValid) {
            this.isAddValid = isValid;
        }

        /**
         * Exact, case-sensitive comparison with friend names, unlike the case-insensitive matching
         * used on search results.
         */
        public boolean contains(String username) {
            // friends are not known until they have been loaded
            if (friends == null) {
                return false;
            }
            for (AppFriend friend : friends) {
                if (username.equals(friend.name)) {
                    return true;
                }
            }
            return false;
        }
    }
    /**
     * Runs after DELAY with no further typing: an empty query clears the rows and hides the
     * spinner; otherwise the name is passed for validation with a null callback.
     */
    Runnable userStoppedTyping = new Runnable() {
        @Override
        public void run() {
            if (searchString.isEmpty()) {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
            } else {
                mModel.getFriendManager().validateUsername(searchString, null);
            }
        }
    };
}
