import build.leash.integration.SlackClient;
import build.leash.sdk.LeashError;
import build.leash.sdk.LeashIntegrations;

/**
 * Lists the channels and posts a message.
 * Arguments: the platform's address, a channel ID and the message;
 * the key comes from LEASH_API_KEY.
 */
public class SlackExample {

    public static void main(String[] args) {
        String apiKey = System.getenv().getOrDefault("LEASH_API_KEY", "");
        SlackClient slack = new SlackClient(new LeashIntegrations(args[0], apiKey));
        try {
            Object channels = slack.slackListChannels(new SlackClient.SlackListChannelsParams());
            System.out.println("Channels: " + channels);
            Object posted = slack.slackPostMessage(new SlackClient.SlackPostMessageParams()
                    .channelId(args[1])
                    .text(args[2]));
            System.out.println("Posted: " + posted);
        } catch (LeashError e) {
            System.out.println("Error: " + e.getMessage());
        }
    }
}
