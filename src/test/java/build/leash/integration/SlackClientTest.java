/*
 * Drives SlackClient through LeashIntegrations against a SlackStubServer that is started fresh for
 * each test, so messages posted in one test never show in another. Tests chain calls: a ts or
 * next_cursor taken from one answer feeds the next request. Answers are read as the maps and lists
 * that Gson gives back. The assertions rely on the workspace file holding three channels, C01 to
 * C03 in order, and two users, the second being U02.
 */
package build.leash.integration;

import build.leash.sdk.LeashError;
import build.leash.sdk.LeashIntegrations;
import build.leash.stub.SlackStubServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SlackClientTest {

    private SlackStubServer stub;
    private SlackClient slack;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port; port() then reads the bound one, and the
        // client's address is built from it.
        stub = new SlackStubServer(0, Path.of("stubs/workspace.json"));
        slack = new SlackClient(new LeashIntegrations("http://localhost:" + stub.port(), "key"));
    }

    @AfterEach
    void stop() {
        stub.stop();
    }

    private static Object get(Object answer, String key) {
        return ((Map<?, ?>) answer).get(key);
    }

    /**
     * Collects one field from each item of the list under key, for example the ids on a page of
     * channels.
     */
    private static List<?> items(Object answer, String key, String field) {
        return ((List<?>) get(answer, key)).stream().map(item -> get(item, field)).toList();
    }

    private String post(String text) throws LeashError {
        return (String) get(slack.slackPostMessage(
                new SlackClient.SlackPostMessageParams().channelId("C01").text(text)), "ts");
    }

    @Test
    void pagesOfChannelsAndUsersHandOnTheirCursor() throws LeashError {
        // With three channels and a limit of 2, the page holds C01 and C02 and carries next_cursor
        // "2".
        Object first = slack.slackListChannels(new SlackClient.SlackListChannelsParams().limit(2.0));
        assertEquals(List.of("C01", "C02"), items(first, "channels", "id"));
        // This call passes no limit, so the page runs from index 2 to the end and holds only C03,
        // with no further cursor.
        Object rest = slack.slackListChannels(
                new SlackClient.SlackListChannelsParams().cursor((String) get(first, "next_cursor")));
        assertEquals(List.of("C03"), items(rest, "channels", "id"));
        Object users = slack.slackGetUsers(new SlackClient.SlackGetUsersParams().limit(1.0));
        // The first page of one user gives next_cursor "1", so this page starts at the second
        // user.
        Object next = slack.slackGetUsers(
                new SlackClient.SlackGetUsersParams().cursor((String) get(users, "next_cursor")));
        assertEquals(List.of("U02"), items(next, "members", "id"));
    }

    @Test
    void postShowsInHistoryNewestFirst() throws LeashError {
        post("first");
        String ts = post("second");
        Object history = slack.slackGetChannelHistory(
                new SlackClient.SlackGetChannelHistoryParams().channelId("C01").limit(1.0));
        // History is newest first, so a limit of 1 keeps only the second post. The two ts values
        // differ even within one second, because the server appends the count of stored messages.
        assertEquals(List.of(ts), items(history, "messages", "ts"));
    }

    @Test
    void replyShowsInThreadReplies() throws LeashError {
        String ts = post("question");
        slack.slackReplyToThread(
                new SlackClient.SlackReplyToThreadParams().channelId("C01").threadTs(ts).text("answer"));
        Object thread = slack.slackGetThreadReplies(
                new SlackClient.SlackGetThreadRepliesParams().channelId("C01").threadTs(ts));
        // The thread lists its first message and then its replies, oldest first.
        assertEquals(List.of("question", "answer"), items(thread, "messages", "text"));
    }

    @Test
    void reactionShowsOnItsMessage() throws LeashError {
        String ts = post("ship it");
        slack.slackAddReaction(
                new SlackClient.SlackAddReactionParams().channelId("C01").timestamp(ts).reaction("rocket"));
        Object history = slack.slackGetChannelHistory(
                new SlackClient.SlackGetChannelHistoryParams().channelId("C01"));
        // The only top-level message in the channel is the one posted, and its reactions come back
        // as a list of names.
        assertEquals(List.of(List.of("rocket")), items(history, "messages", "reactions"));
    }

    @Test
    void profileComesBackForItsUser() throws LeashError {
        Object profile = slack.slackGetUserProfile(new SlackClient.SlackGetUserProfileParams().userId("U02"));
        assertEquals("alan@example.com", get(profile, "email"));
    }

    @Test
    void paramsLeaveOutUnsetOptionalKeysAndKeepRequiredOnes() {
        // Unset optional keys are dropped, so an empty params object sends {}.
        assertEquals(Map.of(), new SlackClient.SlackGetUsersParams().toMap());
        assertEquals(Map.of("channel_id", "C01"),
                new SlackClient.SlackGetChannelHistoryParams().channelId("C01").toMap());
        // A required key stays in the map even when it was never set, so the server sees the key
        // and can report it as missing.
        assertTrue(new SlackClient.SlackReplyToThreadParams().toMap().containsKey("thread_ts"));
        // The limit is kept as the Double given; an Integer 50 would not equal 50.0 here.
        assertEquals(50.0, new SlackClient.SlackListChannelsParams().limit(50.0).toMap().get("limit"));
    }

    @Test
    void errorsBecomeLeashErrors() {
        LeashError missing = assertThrows(LeashError.class,
                () -> slack.slackPostMessage(new SlackClient.SlackPostMessageParams().text("hi")));
        // The server rejects the missing channel_id with HTTP 400 and an error field, and
        // LeashIntegrations uses that field's text as the message.
        assertEquals("Missing required value: channel_id", missing.getMessage());
        stub.stop();
        // Once the server is stopped, the send fails with an IOException, which becomes the cause.
        // Errors reported by the server carry no cause.
        assertNotNull(assertThrows(LeashError.class, () -> post("hi")).getCause());
    }
}
