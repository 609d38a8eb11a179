/*
 * Drives the Unity bridge's static UnityProxy calls for a logged-in user and checks two things:
 * the message that reaches Unity's callback object, and the local server's stored data, read
 * afterwards through seed(). Each call goes through unity(), which notes how many messages were
 * already sent, runs the call and idles until a new one arrives, so answers are read one per call,
 * in call order. The location tests feed fixes through Robolectric's shadow location manager. The
 * feed-screen test reads a dialog and a toast rather than a Unity message.
 */
package com.ralnevan.android.unity3d;

import static com.ralnevan.android.unity3d.UnityCalls.assertAnswer;
import static com.ralnevan.android.unity3d.UnityCalls.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.ralnevan.android.Ralnevan;
import com.unity3d.player.UnityPlayer;

import example.Host;
import localserver.LocalServer;

/**
 * The Unity bridge's app data, profanity, leaderboard, location and feed calls, made as Unity makes
 * them (static calls with key::value strings) after the game's login, read from what Unity
 * receives and from the local server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameDataTest {

	@Before
	public void clearUnity() {
		// UnityPlayer.sent is static and outlives a test. The location test reads index 0 directly
		// instead of going through unity(), so a message left from an earlier test would be read
		// in place of its answer.
		UnityPlayer.sent.clear();
	}

	/**
	 * The tests call this after bridge calls to see what the server stored, so what it returns
	 * must reflect writes made by those calls.
	 */
	private static JSONObject seed() throws Exception {
		return LocalServer.start().data.seed;
	}

	@Test
	public void entriesAreUpdatedReadAndDeleted() throws Exception {
		Host.loggedIn("1001");
		// The answer lists the updated keys joined by commas, in no order the test relies on, so
		// it is compared as a set.
		UnityPlayer.Message updated = unity(() -> UnityProxy.UpdateEntries("{hp:90,mp:40}"));
		assertEquals("OnUpdateEntriesCompleteSuccess", updated.method);
		assertEquals(new HashSet<String>(Arrays.asList("hp", "mp")), new HashSet<String>(Arrays.asList(updated.payload.split(","))));

		// "none" has no entry and is left out of the answer, so four keys asked give three
		// entries. "level" comes from the seed, not from the update above.
		UnityPlayer.Message read = unity(() -> UnityProxy.GetEntries("{hp,mp,level,none}"));
		assertEquals("OnGetEntriesCompleteSuccess", read.method);
		JSONObject entries = new JSONObject(read.payload);
		assertEquals(3, entries.length());
		assertEquals("90", entries.getString("hp"));
		assertEquals("40", entries.getString("mp"));
		assertEquals("3", entries.getString("level"));

		// Only keys that were really removed are answered: "hp" existed and "none" did not, so the
		// payload is just "hp". The stored data then keeps "mp" under app 12000126 and user 1001.
		assertAnswer("OnDeleteEntriesCompleteSuccess", "hp", unity(() -> UnityProxy.DeleteEntries("{hp,none}")));
		assertEquals("40", seed().getJSONObject("appdata").getJSONObject("12000126").getJSONObject("1001").getString("mp"));
		assertTrue(!seed().getJSONObject("appdata").getJSONObject("12000126").getJSONObject("1001").has("hp"));
	}

	@Test
	public void singleKeyAndEmptyKeyList() throws Exception {
		Host.loggedIn("1001");
		// A single key still answers a JSON object, here with one entry.
		assertAnswer("OnGetEntriesCompleteSuccess", "{\"level\":\"3\"}", unity(() -> UnityProxy.GetEntries("{level}")));
		assertAnswer("OnDeleteEntriesCompleteSuccess", "coins", unity(() -> UnityProxy.DeleteEntries("{coins}")));
		// "{}" is the one empty key "", which has no entry.
		assertAnswer("OnGetEntriesCompleteSuccess", "{}", unity(() -> UnityProxy.GetEntries("{}")));
		// Deleting the empty key removes nothing and answers an empty list, as the unchanged
		// "level" below confirms.
		assertAnswer("OnDeleteEntriesCompleteSuccess", "", unity(() -> UnityProxy.DeleteEntries("{}")));
		assertEquals("3", seed().getJSONObject("appdata").getJSONObject("12000126").getJSONObject("1001").getString("level"));
	}

	@Test
	public void profanityIsFoundInTextWithAListedWord() throws Exception {
		Host.loggedIn("1001");
		// The answer is the upper-case string "TRUE" or "FALSE", not a JSON boolean. The listed
		// word is found inside longer text, both in Chinese and in English.
		assertAnswer("OnCheckProfanityCompleteSuccess", "FALSE", unity(() -> UnityProxy.CheckProfanity("今天天气很好")));
		assertAnswer("OnCheckProfanityCompleteSuccess", "TRUE", unity(() -> UnityProxy.CheckProfanity("你这个笨蛋")));
		assertAnswer("OnCheckProfanityCompleteSuccess", "TRUE", unity(() -> UnityProxy.CheckProfanity("DAMN it")));
	}

	@Test
	public void leaderboardsWithTheFieldsAskedFor() throws Exception {
		Host.loggedIn("1001");
		// The text after leaderboardId:: picks the board, and the remaining bare names choose
		// which fields appear, in the order asked. Several boards take a nested {a,b} list. Their
		// answers are joined by commas with no outer array, and they come as lb_time then
		// lb_score, not in the order asked.
		assertAnswer("OnGetLeaderBoardCompleteSuccess", "{\"title\":\"最高分\",\"reverse\":false}",
				unity(() -> UnityProxy.GetLeaderBoard("{leaderboardId::lb_score,title,reverse}")));
		assertAnswer("OnGetLeaderBoardsCompleteSuccess", "{\"title\":\"最快通关\"},{\"title\":\"最高分\"}",
				unity(() -> UnityProxy.GetLeaderBoards("{leaderboardId::{lb_time,lb_score},title}")));
		// The list of all boards includes the archived lb_season1.
		assertAnswer("OnGetAllLeaderBoardsCompleteSuccess",
				"{\"id\":\"lb_score\",\"archived\":false},{\"id\":\"lb_time\",\"archived\":false},{\"id\":\"lb_season1\",\"archived\":true}",
				unity(() -> UnityProxy.GetAllLeaderBoards("{id,archived}")));
		// An unknown board answers the Error method, with a JSON payload whose code is 404.
		UnityPlayer.Message unknown = unity(() -> UnityProxy.GetLeaderBoard("{leaderboardId::lb_none}"));
		assertEquals("OnGetLeaderBoardCompleteError", unknown.method);
		assertEquals(404, new JSONObject(unknown.payload).getInt("code"));
	}

	@Test
	public void scoresChangeTheRankingTheNextCallReturns() throws Exception {
		Host.loggedIn("1001");
		// OptStart is 1-based: start 1, count 2 gives ranks 1 and 2. With no field names given,
		// all four fields are answered.
		assertAnswer("OnGetTopScorelistCompleteSuccess",
				"{\"displayValue\":\"2300分\",\"userId\":\"1004\",\"rank\":1,\"value\":2300},"
						+ "{\"displayValue\":\"1500分\",\"userId\":\"1002\",\"rank\":2,\"value\":1500}",
				unity(() -> UnityProxy.GetTopScoresList("{leaderboardId::lb_score,OptStart::1,OptCount::2}")));
		// 2000 falls between 2300 and 1500, so it takes rank 2. Its displayValue carries the
		// board's unit.
		assertAnswer("OnUpdateUserScoreCompleteSuccess", "{\"displayValue\":\"2000分\",\"userId\":\"1001\",\"rank\":2,\"value\":2000}",
				unity(() -> UnityProxy.UpdateCurrentUserScore("{leaderboardId::lb_score,value::2000}")));
		// Ranks 2 and 3 are now 1001 and then 1002, which the new score pushed down from rank 2.
		assertAnswer("OnGetTopScorelistCompleteSuccess", "{\"userId\":\"1001\",\"rank\":2},{\"userId\":\"1002\",\"rank\":3}",
				unity(() -> UnityProxy.GetTopScoresList("{leaderboardId::lb_score,OptStart::2,OptCount::2,userId,rank}")));
		// A lower score does not replace a better one on this leaderboard.
		assertAnswer("OnUpdateUserScoreCompleteSuccess", "{\"displayValue\":\"2000分\",\"userId\":\"1001\",\"rank\":2,\"value\":2000}",
				unity(() -> UnityProxy.UpdateCurrentUserScore("{leaderboardId::lb_score,value::1000}")));
		// The friends list for 1001 holds 1004 and 1001 itself, ordered by value from high to low.
		assertAnswer("OnGetFriendScorelistCompleteSuccess", "{\"userId\":\"1004\",\"value\":2300},{\"userId\":\"1001\",\"value\":2000}",
				unity(() -> UnityProxy.GetFriendsScoresList("{leaderboardId::lb_score,OptStart::1,OptCount::2,userId,value}")));
		assertAnswer("OnGetScoreCompleteSuccess", "{\"userId\":\"1001\",\"rank\":2,\"value\":2000}",
				unity(() -> UnityProxy.GetScore("{leaderboardId::lb_score,userId::1001,value,rank}")));
		// Deleting takes the bare board id, not a key::value list.
		assertAnswer("OnDeleteUserScoreCompleteSuccess", "", unity(() -> UnityProxy.DeleteCurrentUserScore("lb_score")));
		UnityPlayer.Message gone = unity(() -> UnityProxy.GetScore("{leaderboardId::lb_score,userId::1001}"));
		assertEquals("OnGetScoreCompleteError", gone.method);
		assertEquals(404, new JSONObject(gone.payload).getInt("code"));
		// With 1001's score gone, 1002 moves back up from rank 3 to rank 2.
		assertAnswer("OnGetScoreCompleteSuccess", "{\"userId\":\"1002\",\"rank\":2}",
				unity(() -> UnityProxy.GetScore("{leaderboardId::lb_score,userId::1002,rank}")));
	}

	@Test
	public void reverseLeaderboardRanksLowestFirstAndArchivedOneTakesNoScore() throws Exception {
		Host.loggedIn("1001");
		// lb_time ranks lower values first. 60 takes rank 2, so exactly one stored time is below
		// 60. 57.5 then replaces it at rank 1, so that stored time lies between 57.5 and 60. The
		// displayValue always shows one decimal, while value 60 is answered as a whole number.
		assertAnswer("OnUpdateUserScoreCompleteSuccess", "{\"displayValue\":\"60.0秒\",\"userId\":\"1001\",\"rank\":2,\"value\":60}",
				unity(() -> UnityProxy.UpdateCurrentUserScore("{leaderboardId::lb_time,value::60}")));
		assertAnswer("OnUpdateUserScoreCompleteSuccess", "{\"displayValue\":\"57.5秒\",\"userId\":\"1001\",\"rank\":1,\"value\":57.5}",
				unity(() -> UnityProxy.UpdateCurrentUserScore("{leaderboardId::lb_time,value::57.5}")));
		// Deleting the score leaves lb_time as the seed had it.
		assertAnswer("OnDeleteUserScoreCompleteSuccess", "", unity(() -> UnityProxy.DeleteCurrentUserScore("lb_time")));
		// An archived board refuses the score with code 409, and the stored 800 for 1001 stays
		// unchanged.
		UnityPlayer.Message archived = unity(() -> UnityProxy.UpdateCurrentUserScore("{leaderboardId::lb_season1,value::999}"));
		assertEquals("OnUpdateUserScoreCompleteError", archived.method);
		assertEquals(409, new JSONObject(archived.payload).getInt("code"));
		assertEquals(800, seed().getJSONObject("leaderboardScores").getJSONObject("lb_season1").getInt("1001"));
	}

	private static ShadowLocationManager locationManager() {
		return shadowOf((LocationManager) Ralnevan.getCurrentActivity().getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Altitude and accuracy are fixed so the answer's fields can be checked against known numbers.
	 */
	private static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(43.5);
		location.setAccuracy(12);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void getLocationAnswersTheDevicesFix() throws Exception {
		Host.loggedIn("1001");
		ShadowLocationManager manager = locationManager();
		manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// getLocation is not wrapped in unity() because its answer comes only after a fix is
		// simulated. That fix must arrive after the bridge has registered its listener, which the
		// wait below ensures.
		UnityProxy.getLocation();
		Host.idleUntil("the location request", () -> !manager.getLocationUpdateListeners().isEmpty(), 5000);
		manager.simulateLocation(location(39.9087, 116.3975));
		Host.idleUntil("the fix", () -> !UnityPlayer.sent.isEmpty(), 5000);
		UnityPlayer.Message m = UnityPlayer.sent.get(0);
		assertEquals("OnGetLocationCompleteSuccess", m.method);
		JSONObject fix = new JSONObject(m.payload);
		assertEquals(39.9087, fix.getDouble("latitude"), 1e-9);
		assertEquals(116.3975, fix.getDouble("longitude"), 1e-9);
		assertEquals(43.5, fix.getDouble("altitude"), 1e-9);
		assertEquals(12, fix.getDouble("accuracy"), 1e-9);
	}

	@Test
	public void locationOffShowsTheSettingScreenAndItsCloseAnswersAnError() throws Exception {
		Host.loggedIn("1001");
		ShadowLocationManager manager = locationManager();
		// With both providers off, the bridge answers nothing yet and starts the location settings
		// screen instead.
		manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		UnityProxy.getLocation();
		// There is no message to wait for, so the test idles for a fixed time.
		Host.idleFor(200);
		Intent started = shadowOf(Ralnevan.getCurrentActivity()).getNextStartedActivity();
		assertEquals(CNSetViewActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric does not launch the started activity, so the test builds it from the
		// recorded intent. The error answer comes when the screen is destroyed, which is why the
		// teardown runs inside unity().
		ActivityController<CNSetViewActivity> screen = Robolectric.buildActivity(CNSetViewActivity.class, started).setup();
		screen.get().finish();
		UnityPlayer.Message m = unity(() -> screen.pause().stop().destroy());
		assertAnswer("OnGetLocationCompleteError", "{\"code\":501,\"message\":\"Get location failed!\"}", m);
	}

	@Test
	public void updatedLocationFindsNearbyUsersAndFriends() throws Exception {
		Host.loggedIn("1002");
		ShadowLocationManager manager = locationManager();
		manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The fix is simulated before updateLocation, and the call answers it as "{lat,lng}" once
		// it has been stored under locations/1002.
		manager.simulateLocation(location(39.9087, 116.3975));
		assertAnswer("OnUpdateLBSCompleteSuccess", "{39.9087,116.3975}", unity(() -> UnityProxy.updateLocation()));
		assertEquals(39.9087, seed().getJSONObject("locations").getJSONObject("1002").getDouble("latitude"), 1e-9);

		UnityPlayer.Message users = unity(() -> UnityProxy.getNearbyUsers("{distance::10,OptStart::1,OptCount::2}"));
		assertEquals("OnGetNearbyUsersCompleteSuccess", users.method);
		// 1001 is 0.9 km away, 1003 4.6 km, 1005 7.7 km; 1004 is in Shanghai.
		String[] parts = users.payload.split("\\},\\{start::");
		JSONArray found = new JSONArray("[" + parts[0].substring("{{Users::".length()) + "]");
		assertEquals(2, found.length());
		assertEquals("1001", found.getJSONObject(0).getString("id"));
		assertEquals(0.88, found.getJSONObject(0).getDouble("distance"), 0.05);
		assertEquals("1003", found.getJSONObject(1).getString("id"));
		assertEquals("1}{count::2}{total::3}}", parts[1]);

		// Among the nearby users only 1001 is a friend of 1002, so the total is 1.
		UnityPlayer.Message friends = unity(() -> UnityProxy.getNearbyFriends("{distance::10,OptStart::1,OptCount::10}"));
		assertEquals("OnGetNearbyFriendsCompleteSuccess", friends.method);
		assertTrue(friends.payload, friends.payload.startsWith("{{Users::{\"id\":\"1001\","));
		assertTrue(friends.payload, friends.payload.endsWith("},{start::1}{count::1}{total::1}}"));
	}

	@Test
	public void feedScreenPostsTheEditedFeed() throws Exception {
		Host.loggedIn("1001");
		// The call shows an AlertDialog titled with the feed's title, whose view is an EditText
		// filled with the content. The text as edited there is what gets posted.
		UnityProxy.openActivityFeeds("{title::新纪录,content::我打出了2300分,imageUrl::http://localhost:8888/img/f.png,linkText::一起来玩}");
		Host.idleFor(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新纪录", shadowOf(dialog).getTitle().toString());
		EditText content = (EditText) shadowOf(dialog).getView();
		assertEquals("我打出了2300分", content.getText().toString());
		content.setText("我打出了2300分！");
		// New feeds are appended, so the posted one sits at the old length.
		int before = seed().getJSONArray("feeds").length();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Completion is shown by a toast rather than a Unity message, so the test waits on the
		// toast's text.
		Host.idleUntil("the post", () -> "已发布".equals(ShadowToast.getTextOfLatestToast()), 10000);
		JSONObject posted = seed().getJSONArray("feeds").getJSONObject(before);
		assertEquals("1001", posted.getString("userId"));
		assertEquals("我打出了2300分！", posted.getString("content"));
		assertEquals("一起来玩", posted.getString("linkText"));
	}

	@Test
	public void feedWithoutUiIsPostedAtOnceAndAnEmptyOneIsRefused() throws Exception {
		Host.loggedIn("1001");
		int before = seed().getJSONArray("feeds").length();
		// Title and content contain commas yet come through whole, as the checks below show. The
		// answer on success is empty.
		assertAnswer("OnOpenActivityFeedsCompleteSuccess", "", unity(() -> UnityProxy.openActivityFeedsWithoutUi(
				"{title::第3关,通关,content::用时58秒, 无伤,imageUrl::http://localhost:8888/img/f.png,linkText::挑战}")));
		JSONObject posted = seed().getJSONArray("feeds").getJSONObject(before);
		assertEquals("第3关,通关", posted.getString("title"));
		assertEquals("用时58秒, 无伤", posted.getString("content"));
		// An empty content is refused. The error payload is an "Error [code=..., description=...]"
		// text, not JSON.
		assertAnswer("OnOpenActivityFeedsCompleteError", "Error [code=400, description=a feed needs a content]",
				unity(() -> UnityProxy.openActivityFeedsWithoutUi("{title::空,content::,imageUrl::x,linkText::y}")));
	}
}
