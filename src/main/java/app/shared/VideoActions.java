/*
 * Holds a single action string for showing a video list.
 */
package app.shared;

public class VideoActions {
    public static final String showVideoListAction = "action_show_video_list";
}
