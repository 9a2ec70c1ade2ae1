/*
 * Chat notice telling the user that an administrator banned or restored their text chat (kind 0)
 * or their voice (any other kind). It hands empty text to ChatMessage and builds its display text
 * from kind and banned.
 */
package com.mellatec.dafan.app.course.classroom;

public class ChatBanMessage extends ChatMessage{
    private String nickname;
    private String userId;
    private int kind;
    private boolean banned;
    public ChatBanMessage(String nickname,String userId,int kind, boolean banned) {
        super("");
        this.nickname=nickname;
        this.userId=userId;
        this.kind=kind;
        this.banned=banned;
    }

    public String getNickName() {
        return nickname;
    }

    public String getUserId() {
        return userId;
    }

    public int getKind() {
        return kind;
    }

    @Override
    public CharSequence getDisplayText() {
        if(banned){
            return kind==0?"您被管理员禁止文聊":"您被管理员禁止语音";
        } else {
            return kind==0?"管理员恢复了您的文聊功能":"管理员恢复了您的语音功能";
        }
    }
}
