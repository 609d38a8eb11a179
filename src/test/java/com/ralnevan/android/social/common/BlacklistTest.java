/*
 * Sends four blacklist checks for logged-in user 1001 at once and matches each answer by name. Two
 * checks ask for pages of one entry from the whole list; one names a target that is listed and one
 * a target that is not. Each success is recorded as the returned ids followed by the paging
 * result's JSON.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;

import example.Host;

/** Blacklist.checkBlacklist answers from the server's blacklists, paged or for one target. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

	private final List<String> answers = new CopyOnWriteArrayList<String>();

	private void check(final String name, String userId, String targetId, int start, int count) {
		// Start counts from 1: start 1 gives 1003 and start 2 gives 1005, the second of a total of
		// 2.
		PagingOption option = new PagingOption();
		option.start = start;
		option.count = count;
		Blacklist.checkBlacklist(userId, targetId, option, new Blacklist.OnCheckBlacklistComplete() {
			@Override
			public void onSuccess(ArrayList<String> userIds, PagingResult pr) {
				answers.add(name + " " + userIds + " " + pr.toJsonObject());
			}

			@Override
			public void onError(Error error) {
				answers.add(name + " " + error);
			}
		});
	}

	private String answer(final String name) {
		Host.idleUntil(name, () -> answers.stream().anyMatch(a -> a.startsWith(name + " ")), 20000);
		return answers.stream().filter(a -> a.startsWith(name + " ")).findFirst().get().substring(name.length() + 1);
	}

	@Test
	public void listedIdsComePagedOrForOneTarget() throws Exception {
		Host.loggedIn("1001");
		check("page 1", "1001", null, 1, 1);
		// @me stands for the logged-in user, and an empty target behaves like null, asking for the
		// whole list.
		check("page 2", "@me", "", 2, 1);
		check("listed", "1001", "1005", 1, 10);
		// An unlisted target gives an empty list with count and total 0.
		check("not listed", "1001", "1002", 1, 10);
		assertEquals("[1003] {\"start\":1,\"count\":1,\"total\":2}", answer("page 1"));
		assertEquals("[1005] {\"start\":2,\"count\":1,\"total\":2}", answer("page 2"));
		assertEquals("[1005] {\"start\":1,\"count\":10,\"total\":1}", answer("listed"));
		assertEquals("[] {\"start\":1,\"count\":0,\"total\":0}", answer("not listed"));
	}
}
