/*
 * Field holder for one friend; isDefaultPic carries Graph's is_silhouette flag.
 */
package com.meldatra.facebook;

/**
 * One entry of Graph "me/friends", as FacebookHelper hands it to native code.
 */
public class FriendInfo {
    public String fid;
    public String name;
    public String picUrl;
    public boolean isDefaultPic;
}
