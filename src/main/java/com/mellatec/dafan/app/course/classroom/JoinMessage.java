package com.mellatec.dafan.app.course.classroom;

/**
 * Notice that a user was put out of the room (the kick push).
 */
public class JoinMessage extends ChatMessage{
    private String userId;
    private String nickName;
    public JoinMessage(String userId,String nickName) {
        super("");
        this.userId=userId;
        this.nickName=nickName;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    @Override
    public CharSequence getDisplayText() {
        return String.format("%s已被请出",nickName);
    }
}
