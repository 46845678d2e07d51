/*
 * Filled from Graph "me"; a missing last_name leaves lastName empty, while a missing gender fails
 * the request.
 */
package com.meldatra.facebook;

/**
 * The profile that FacebookHelper fills from Graph "me" and hands to native code.
 */
public class UserProfile {
    public String fid;
    public String name;
    public String firstName;
    public String lastName;
    public String gender;
    public String picUrl;
    public boolean isDefaultPic;
    public String link;
}
