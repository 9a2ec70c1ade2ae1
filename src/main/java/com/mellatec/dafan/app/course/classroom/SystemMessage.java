package com.mellatec.dafan.app.course.classroom;

/**
 * Notice that a user entered the place (房间 or 课堂). The city is named only when known.
 */
public class SystemMessage extends ChatMessage{
    private String userId;
    private String nickName;
    private String city;
    private String place;
    public SystemMessage(String userId,String nickName,String city,String place) {
        super("");
        this.userId=userId;
        this.nickName=nickName;
        this.city=city;
        this.place=place;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    @Override
    public CharSequence getDisplayText() {
        // Example: "Tom", no city, place "课堂" gives "欢迎Tom进入课堂".
        if(city==null||city.length()==0){
            return String.format("欢迎%s进入%s",nickName,place);
        }
        return String.format("欢迎来自%s的%s进入%s",city,nickName,place);
    }
}
