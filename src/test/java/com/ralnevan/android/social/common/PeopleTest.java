/*
 * Issues people calls for logged-in user 1001, keyed by name, and compares each answer with the
 * server's seeded users and friends. A single user is recorded as its JSON, which holds only the
 * fields asked for. A list is reduced to its ids plus the paging result. The second test checks
 * that null or empty ids fail before any JSON-RPC people request is sent, while an unknown id is
 * refused by the server.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.User.Field;

import example.Host;
import localserver.LocalServer;

/** People calls after login answer from the server's users and friends. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	/** What reached the game's callbacks, one line per answer. */
	private final List<String> answers = new CopyOnWriteArrayList<String>();

	private People.OnGetUserComplete user(final String name) {
		return new People.OnGetUserComplete() {
			@Override
			public void onSuccess(User user) {
				answers.add(name + " " + user.toJson());
			}

			@Override
			public void onError(Error error) {
				answers.add(name + " " + error);
			}
		};
	}

	private People.OnGetUsersComplete users(final String name) {
		return new People.OnGetUsersComplete() {
			@Override
			public void onSuccess(ArrayList<User> users, PagingResult pr) {
				List<String> ids = new ArrayList<String>();
				for (User u : users) {
					// optString yields an empty string for a user fetched without the id field.
					ids.add(u.toJson().optString("id"));
				}
				answers.add(name + " " + ids + " " + pr.toJsonObject());
			}

			@Override
			public void onError(Error error) {
				answers.add(name + " " + error);
			}
		};
	}

	private String answer(final String name) {
		Host.idleUntil(name, () -> answers.stream().anyMatch(a -> a.startsWith(name + " ")), 20000);
		return answers.stream().filter(a -> a.startsWith(name + " ")).findFirst().get().substring(name.length() + 1);
	}

	@Test
	public void usersAndFriendsComeWithTheFieldsAskedFor() throws Exception {
		Host.loggedIn("1001");
		People.getCurrentUser(new Field[] { Field.ID, Field.NICKNAME }, user("me"));
		People.getUser("1002", new Field[] { Field.DISPLAY_NAME, Field.AGE }, user("one"));
		// Users come back in the order asked for, 1004 before 1003, not sorted.
		People.getUsers(new ArrayList<String>(Arrays.asList("1004", "1003")), new Field[] { Field.ID }, users("some"));
		PagingOption first = new PagingOption();
		// A start of 0 is written back as 1 into this same option object, as the check after the
		// answers shows.
		first.start = 0;
		first.count = 3;
		People.getFriends("@me", new Field[] { Field.ID }, first, users("friends"));
		PagingOption second = new PagingOption();
		second.start = 4;
		second.count = 3;
		// 1001 is the same user as @me; from start 4 with count 3, only 1005 is left of the 4
		// friends, so the result's count is 1.
		People.getFriends("1001", new Field[] { Field.ID }, second, users("more friends"));
		// With no paging option the whole list comes back: 1002 and 1004 are the friends who have
		// the game.
		People.getFriendsWithGame("@me", new Field[] { Field.ID, Field.HAS_APP }, null, users("players"));

		assertEquals("{\"id\":\"1001\",\"nickname\":\"zhangsan\"}", answer("me"));
		assertEquals("{\"displayName\":\"李四\",\"age\":31}", answer("one"));
		assertEquals("[1004, 1003] {\"start\":1,\"count\":2,\"total\":2}", answer("some"));
		assertEquals(1, first.start);
		assertEquals("[1002, 1003, 1004] {\"start\":1,\"count\":3,\"total\":4}", answer("friends"));
		assertEquals("[1005] {\"start\":4,\"count\":1,\"total\":4}", answer("more friends"));
		assertEquals("[1002, 1004] {\"start\":1,\"count\":2,\"total\":2}", answer("players"));
	}

	@Test
	public void nullAndUnknownUsersAreErrors() throws Exception {
		Host.loggedIn("1001");
		LocalServer server = LocalServer.start();
		// Clearing the record first makes the count below see only requests sent by this test.
		server.received.clear();
		People.getUser(null, null, user("null user"));
		People.getUsers(new ArrayList<String>(), null, users("no users"));
		People.getFriends(null, null, null, users("null friends"));
		People.getFriendsWithGame(null, null, null, users("null players"));
		assertEquals("Error [code=400, description=UserID are empty]", answer("null user"));
		assertEquals("Error [code=400, description=UserIDs are empty]", answer("no users"));
		assertEquals("Error [code=400, description=UserID are empty]", answer("null friends"));
		assertEquals("Error [code=400, description=UserID are empty]", answer("null players"));
		// The people.get substring also matches the other people methods, so this shows that none
		// of the four calls reached the server.
		assertEquals(0, server.received("/social/api/jsonrpc/v2").stream().filter(r -> r.body.contains("people.get")).count());

		People.getUser("9999", null, user("unknown"));
		assertEquals("Error [code=404, description=no such user: 9999]", answer("unknown"));
	}
}
