/*
 * Registration request for the "register" command. It can be filled through the four-argument
 * constructor, or through the no-argument one plus the setters. serialize then reads the fields as
 * they stand and writes username, userpwd, channel, country and validcode as quoted pairs.
 */
package com.selravan.kidsys.extra.net;

public class RegisterParams extends Params {

    private String username;

    private String userpwd;

    private String validcode;

    private String country;


    /**
     * All four fields stay null until the setters run.
     */
    public RegisterParams() {
        super("register");
    }


    public RegisterParams(String username, String userpwd, String validcode, String country) {
        super("register");
        this.username = username;
        this.userpwd = userpwd;
        this.validcode = validcode;
        this.country = country;
    }


    public String getCountry() {
        return country;
    }


    @Override
    public int getType() {
        return 1001;
    }


    public String getUsername() {
        return username;
    }


    public String getUserpwd() {
        return userpwd;
    }


    public String getValidcode() {
        return validcode;
    }


    @Override
    protected void serialize() {
        // userpwd passes through the inherited string helper, and channel comes from the inherited
        // accountSystem. A field that was never set is appended by StringBuilder as the text null.
        builder.append("\"").append("username").append("\":\"").append(username).append("\",\"").append("userpwd")
                .append("\":\"").append(string(userpwd)).append("\",\"").append("channel").append("\":\"")
                .append(accountSystem).append("\",\"").append("country").append("\":\"").append(country).append("\",\"")
                .append("validcode").append("\":\"").append(validcode).append("\"");
    }


    public void setCountry(String country) {
        this.country = country;
    }


    public void setUsername(String username) {
        this.username = username;
    }


    public void setUserpwd(String userpwd) {
        this.userpwd = userpwd;
    }


    public void setValidcode(String validcode) {
        this.validcode = validcode;
    }
}
