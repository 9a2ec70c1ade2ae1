package com.mellatec.dafan.app.course.classroom;

/**
 * Class start or end notice. Only teacherName and status affect the displayed text.
 */
public class ClassStatusMessage extends ChatMessage{
    private String courseName;
    private String teacherName;
    private int status;//1:开始 其他:结束
    private String time;
    public ClassStatusMessage(int status,String courseName,String teacherName,String time) {
        super("");
        this.status=status;
        this.courseName=courseName;
        this.teacherName=teacherName;
        this.time=time;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getTime() {
       return time;
    }

    @Override
    public CharSequence getDisplayText() {
        // Example: status 1 with teacher "A" gives "A:上课喽~~". Any other status gives the
        // end-of-class text.
        return new StringBuilder().append(String.format("%s:",teacherName))
                .append(status==1?"上课喽~~":
                        "本节课已经结束，请到自学园地自学或到广场实战练习!");
    }
}
