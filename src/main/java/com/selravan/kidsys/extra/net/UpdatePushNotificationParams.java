/*
 * Builds the "updatepushnotificationforgetui" body. It sends the caller's channel_id and push user
 * id, the inherited accountSystem as channel, a fixed system value and a status.
 */
package com.selravan.kidsys.extra.net;

public class UpdatePushNotificationParams extends Params {

    /**
     * Always 1, since nothing else assigns it; serialize writes it as a bare number.
     */
    private int		system	= 1;

    private String	userkey;

    private String	userid;

    private String	channel_id;

    private String	user_id;

    private int		status;

    /**
     * pushUserId goes to the user_id key, which is separate from the userid member built from
     * userId.
     */
    public UpdatePushNotificationParams(String userKey, String userId, String channelId,
            String pushUserId, int status) {
        super("updatepushnotificationforgetui");
        this.userkey = userKey;
        this.userid = userId;
        this.channel_id = channelId;
        this.user_id = pushUserId;
        this.status = status;
    }

    @Override
    public int getType() {
        return 1040;
    }

    @Override
    protected void serialize() {
        // channel_id is the caller's argument, while channel is the inherited accountSystem;
        // system and status close the body unquoted, as in "system":1,"status":0.
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("userid").append("\":\"").append(userid).append("\",\"").append("channel_id")
                .append("\":\"").append(channel_id).append("\",\"").append("user_id").append("\":\"")
                .append(user_id).append("\",\"").append("channel").append("\":\"")
                .append(accountSystem).append("\",\"").append("system").append("\":").append(system)
                .append(",\"").append("status").append("\":").append(status);
    }
}
