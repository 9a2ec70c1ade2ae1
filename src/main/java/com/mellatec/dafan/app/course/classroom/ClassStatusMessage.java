package com.mellatec.dafan.app.course.classroom;

/**
 * Class start or end notice from the teacher. Only nickName and status affect the displayed text.
 */
public class ClassStatusMessage extends ChatMessage{
    private String userId;
    private String nickName;
    private int status;//1:开始 其他:结束
    private String avatar;
    public ClassStatusMessage(int status,String userId,String nickName,String avatar) {
        super("");
        this.status=status;
        this.userId=userId;
        this.nickName=nickName;
        this.avatar=avatar;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatar() {
       return avatar;
    }

    @Override
    public CharSequence getDisplayText() {
        // Example: status 1 with teacher "A" gives "A:上课喽~~". Any other status gives the
        // end-of-class text.
        return new StringBuilder().append(String.format("%s:",nickName))
                .append(status==1?"上课喽~~":
                        "本节课已经结束，请到自学园地自学或到广场实战练习!");
    }
}
