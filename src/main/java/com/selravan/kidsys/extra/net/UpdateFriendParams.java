/*
 * Stores six caller values and writes them as quoted members in the order userkey, userid, imei,
 * friendid, relation, terminalid. Only relation is passed through the inherited string helper; the
 * rest go out unchanged.
 */
package com.selravan.kidsys.extra.net;

/**
 * Request body for the "updatefriend" call, type 1069.
 */
public class UpdateFriendParams extends Params {

    private String	userid;

    private String	userkey;

    private String	terminalid;

    private String	imei;

    private String	friendid;

    private String	relation;

    /**
     * Note the argument order: userId comes before userKey, while the output still starts with
     * userkey.
     */
    public UpdateFriendParams(String userId, String userKey, String terminalId, String imei,
            String friendId, String relation) {
        super("updatefriend");
        this.userid = userId;
        this.userkey = userKey;
        this.terminalid = terminalId;
        this.imei = imei;
        this.friendid = friendId;
        this.relation = relation;
    }

    @Override
    public int getType() {
        return 1069;
    }

    @Override
    protected void serialize() {
        builder.append("\"").append("userkey").append("\":\"").append(userkey).append("\",\"")
                .append("userid").append("\":\"").append(userid).append("\",\"").append("imei")
                .append("\":\"").append(imei).append("\",\"").append("friendid").append("\":\"")
                .append(friendid).append("\",\"").append("relation").append("\":\"")
                .append(string(relation)).append("\",\"").append("terminalid").append("\":\"")
                .append(terminalid).append("\"");
    }

}
