/*
 * Base for classroom chat entries: holds the text and an id that is set after construction, and
 * subclasses override getDisplayText to compute what is shown.
 */
package com.mellatec.dafan.app.course.classroom;

public abstract class ChatMessage {
    private long id;
    private CharSequence text;

    public ChatMessage(CharSequence text) {
        this.text=text;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public CharSequence getText() {
        return text;
    }
    public CharSequence getDisplayText(){
        return text;
    }
}
