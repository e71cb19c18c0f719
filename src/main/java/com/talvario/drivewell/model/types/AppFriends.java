/*
 * Holds a server-returned list of friends and answers whether a contact shares any email with one
 * of them. contains builds the email set lazily through prepare on its first real check, and never
 * rebuilds it, so later changes to friends are not seen by contains.
 */
package com.talvario.drivewell.model.types;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppFriends extends AppServerResponse {
	public List<AppFriend> friends;
	Set<String> emails;

	void prepare() {
		emails = new HashSet<String>();
		if (friends == null) {
			return;
		}
		for (AppFriend friend : friends) {
			if (friend.email != null) {
				emails.add(friend.email);
			}
		}
	}

	public boolean contains(SimpleContact contact) {
		// A contact without emails never matches, and the set stays unbuilt.
		if (contact.emails == null || contact.emails.size() == 0) {
			return false;
		}
		if (emails == null) {
			prepare();
		}
		for (String e : contact.emails) {
			if (emails.contains(e)) {
				return true;
			}
		}
		return false;
	}

	public AppFriends(List<AppFriend> friends) {
		this.friends = friends;
	}

	@Override
	public String toString() {
		return "AppFriends{" + "friends=" + friends + "} " + super.toString();
	}

	public int size() {
		return friends == null ? 0 : friends.size();
	}
}
