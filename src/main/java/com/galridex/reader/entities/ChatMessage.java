/*
 * Plain holder for one chat message: each getter and setter passes its value straight through with
 * no checks. Strings stay null and isadmin stays false until set.
 */
package com.galridex.reader.entities;

/**
 * One message of a live class chat, as stored in the chat room's "messages" collection: its text
 * ("txt"), the sender's name and id ("uname", "uid") and whether the sender is an admin. The id is
 * the document id.
 */
public class ChatMessage {

    private String id;
    private String txt;
    private String uname;
    private String uid;
    private boolean isadmin;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * The getter is named after the field isadmin, so the bean property derived from this getter
     * and setter pair is isadmin. Renaming either one changes that property name.
     */
    public boolean isIsadmin() {
        return isadmin;
    }

    public void setIsadmin(boolean isadmin) {
        this.isadmin = isadmin;
    }
}
