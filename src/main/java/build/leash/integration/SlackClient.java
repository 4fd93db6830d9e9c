package build.leash.integration;

import build.leash.sdk.LeashError;
import build.leash.sdk.LeashIntegrations;

import java.util.HashMap;
import java.util.Map;

/**
 * Type-safe client for Slack tools.
 *
 * <pre>
 * SlackClient slack = new SlackClient(leash);
 * slack.slackListChannels(new SlackClient.SlackListChannelsParams());
 * </pre>
 */
public class SlackClient {

    private final LeashIntegrations leash;

    /**
     * The instance is stored as given, and every tool method goes through it.
     */
    public SlackClient(LeashIntegrations leash) {
        this.leash = leash;
    }

    /** Parameters for slack_list_channels */
    public static class SlackListChannelsParams {
        private Double limit;
        private String cursor;

        /** Maximum number of channels to return */
        public SlackListChannelsParams limit(Double limit) {
            this.limit = limit;
            return this;
        }

        /** Pagination cursor for next page of results */
        public SlackListChannelsParams cursor(String cursor) {
            this.cursor = cursor;
            return this;
        }

        /**
         * Keys left unset are omitted rather than sent as null, so an empty params object produces
         * an empty map.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            // A Double limit goes out unchanged, so limit(50.0) puts the boxed value 50.0, not the
            // integer 50.
            if (limit != null) map.put("limit", limit);
            if (cursor != null) map.put("cursor", cursor);
            return map;
        }
    }

    /** Parameters for slack_post_message */
    public static class SlackPostMessageParams {
        private String channelId;
        private String text;

        /** The ID of the channel to post the message to */
        public SlackPostMessageParams channelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        /** The message content to post */
        public SlackPostMessageParams text(String text) {
            this.text = text;
            return this;
        }

        /**
         * Both keys are always present, even if a setter was never called, in which case the value
         * is null.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            // The snake_case keys are the tool's parameter names, so renaming a Java field must
            // not change them.
            map.put("channel_id", channelId);
            map.put("text", text);
            return map;
        }
    }

    /** Parameters for slack_reply_to_thread */
    public static class SlackReplyToThreadParams {
        private String channelId;
        private String threadTs;
        private String text;

        /** The ID of the channel containing the thread */
        public SlackReplyToThreadParams channelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        /** The thread timestamp to reply to */
        public SlackReplyToThreadParams threadTs(String threadTs) {
            this.threadTs = threadTs;
            return this;
        }

        /** The reply message content */
        public SlackReplyToThreadParams text(String text) {
            this.text = text;
            return this;
        }

        /**
         * All three keys are always put, so an unset thread timestamp reaches the call as a null
         * value.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("channel_id", channelId);
            map.put("thread_ts", threadTs);
            map.put("text", text);
            return map;
        }
    }

    /** Parameters for slack_add_reaction */
    public static class SlackAddReactionParams {
        private String channelId;
        private String timestamp;
        private String reaction;

        /** The ID of the channel containing the message */
        public SlackAddReactionParams channelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        /** The timestamp of the message to add reaction to */
        public SlackAddReactionParams timestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /** The name of the emoji reaction */
        public SlackAddReactionParams reaction(String reaction) {
            this.reaction = reaction;
            return this;
        }

        /**
         * Every key is required here, and a missing setter call leaves its value null in the map.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("channel_id", channelId);
            map.put("timestamp", timestamp);
            map.put("reaction", reaction);
            return map;
        }
    }

    /** Parameters for slack_get_channel_history */
    public static class SlackGetChannelHistoryParams {
        private String channelId;
        private Double limit;

        /** The ID of the channel to get history from */
        public SlackGetChannelHistoryParams channelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        /** Number of messages to retrieve */
        public SlackGetChannelHistoryParams limit(Double limit) {
            this.limit = limit;
            return this;
        }

        /**
         * channel_id is always sent, while limit is dropped when null, matching the optional and
         * required split used elsewhere.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("channel_id", channelId);
            if (limit != null) map.put("limit", limit);
            return map;
        }
    }

    /** Parameters for slack_get_thread_replies */
    public static class SlackGetThreadRepliesParams {
        private String channelId;
        private String threadTs;

        /** The ID of the channel containing the thread */
        public SlackGetThreadRepliesParams channelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        /** The thread timestamp to get replies from */
        public SlackGetThreadRepliesParams threadTs(String threadTs) {
            this.threadTs = threadTs;
            return this;
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("channel_id", channelId);
            map.put("thread_ts", threadTs);
            return map;
        }
    }

    /** Parameters for slack_get_users */
    public static class SlackGetUsersParams {
        private String cursor;
        private Double limit;

        /** Pagination cursor for next page of results */
        public SlackGetUsersParams cursor(String cursor) {
            this.cursor = cursor;
            return this;
        }

        /** Maximum number of users to return */
        public SlackGetUsersParams limit(Double limit) {
            this.limit = limit;
            return this;
        }

        /**
         * Both keys are optional, so a default instance requests the first page with no explicit
         * limit.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            if (cursor != null) map.put("cursor", cursor);
            if (limit != null) map.put("limit", limit);
            return map;
        }
    }

    /** Parameters for slack_get_user_profile */
    public static class SlackGetUserProfileParams {
        private String userId;

        /** The ID of the user */
        public SlackGetUserProfileParams userId(String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * user_id is sent even when null, and nothing here checks it before the call.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("user_id", userId);
            return map;
        }
    }

    /** List all channels in the workspace */
    public Object slackListChannels(SlackListChannelsParams params) throws LeashError {
        // The first argument names the integration and the second must match the tool's registered
        // name exactly.
        return leash.call("slack", "slack_list_channels", params.toMap());
    }

    /** Posts a new message to a Slack channel */
    public Object slackPostMessage(SlackPostMessageParams params) throws LeashError {
        // The raw result is returned untyped, and callers must cast it to whatever leash.call
        // produces.
        return leash.call("slack", "slack_post_message", params.toMap());
    }

    /** Replies to a message thread in Slack */
    public Object slackReplyToThread(SlackReplyToThreadParams params) throws LeashError {
        return leash.call("slack", "slack_reply_to_thread", params.toMap());
    }

    /** Add a reaction emoji to a message */
    public Object slackAddReaction(SlackAddReactionParams params) throws LeashError {
        return leash.call("slack", "slack_add_reaction", params.toMap());
    }

    /** Get recent messages from a channel */
    public Object slackGetChannelHistory(SlackGetChannelHistoryParams params) throws LeashError {
        return leash.call("slack", "slack_get_channel_history", params.toMap());
    }

    /** Get all replies in a message thread */
    public Object slackGetThreadReplies(SlackGetThreadRepliesParams params) throws LeashError {
        return leash.call("slack", "slack_get_thread_replies", params.toMap());
    }

    /** Get a list of users in the workspace */
    public Object slackGetUsers(SlackGetUsersParams params) throws LeashError {
        return leash.call("slack", "slack_get_users", params.toMap());
    }

    /** Get profile information for a specific user */
    public Object slackGetUserProfile(SlackGetUserProfileParams params) throws LeashError {
        return leash.call("slack", "slack_get_user_profile", params.toMap());
    }
}
