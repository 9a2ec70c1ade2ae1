package com.mellatec.dafan.app.course.classroom;

/**
 * A member's chat text. Shown as "nickname: text", so the nickname can be made a link.
 */
public class ChatMessageItem extends ChatMessage{
    private String userId;
    private String nickName;
    private String avatar;
    public ChatMessageItem(CharSequence text,String userId,String nickName,String avatar) {
        super(text);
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
        // Example: nickname "Tom" and text "hi" give "Tom: hi".
        return new StringBuilder().append(String.format("%s: ",nickName)).append(getText());
    }
}
