/*
 * Tracks, for the running process, the lessons the user has already accepted as free trials, and
 * decides whether opening a lesson must first go through the free-trial prompt. tryFreeTrial reads
 * the logged-in user from AccountManager and shows a confirm dialog or a notice. Callers mark a
 * lesson with markTrialLesson, and a marked lesson skips the prompt after that.
 */
package com.mellatec.dafan.app.course.classroom;

import android.content.Context;

import com.mellatec.dafan.core.data.UserInfo;

import java.util.HashMap;

import account.AccountManager;
import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;

public class FreeTrialManager {
    private static FreeTrialManager instance;
    /**
     * Used as a set: keys and values are both lesson ids, and only the keys are read. Held in
     * memory only.
     */
    private HashMap<Integer, Integer> trialLessonIds = new HashMap<>();

    private FreeTrialManager() {

    }

    public static FreeTrialManager getInstance() {
        if (instance == null) {
            synchronized (FreeTrialManager.class) {
                if (instance == null) {
                    instance = new FreeTrialManager();
                }
            }
        }
        return instance;
    }

    public boolean isTrialLesson(int lessonId) {
        return trialLessonIds.containsKey(lessonId);
    }

    public void markTrialLesson(int lessonId) {
        trialLessonIds.put(lessonId, lessonId);
    }

    /**
     * True only for a logged-in user whose cost is above 0.
     */
    public boolean isPaidUser() {
        return AccountManager.getInstance().isLoggedIn() &&
                AccountManager.getInstance().getUserInfo().getCost() > 0;
    }

    /**
     * Returns true when the caller must stop opening the lesson: the user is logged in, is not
     * type 1 or 2, has no VIP level, has no cost and has not marked this lesson. Such a user with
     * free lessons left sees a confirm dialog whose OK calls listener.onConfirm; with none left,
     * they see only a notice. Otherwise it returns false. The lesson is not marked here.
     */
    public boolean tryFreeTrial(Context context, int lessonId,
            final TrialConfirmListener listener) {
        boolean needInterrupt = false;
        if (AccountManager.getInstance().isLoggedIn()) {
            UserInfo userInfo = AccountManager.getInstance().getUserInfo();
            if (userInfo.getUserType() != 2 && userInfo.getUserType() != 1 &&
                    userInfo.getVIPLevel() <= 0 && userInfo.getCost() <= 0 &&
                    !trialLessonIds.containsKey(lessonId)) {
                if (userInfo.getFreeLessonCount() > 0) {
                    Dialogs.showConfirmDialog(context, "提示", String.format(
                            "您还有%d次免费试听机会，试听本课将用去一次机会。是否试听？",
                            userInfo.getFreeLessonCount()),
                            new ButtonDialog.Callback<MessageDialog>() {
                                @Override
                                public void onResult(MessageDialog dialog) {
                                    if (listener != null) {
                                        listener.onConfirm();
                                    }
                                }
                            }, null);
                } else {
                    Dialogs.showMessage(context, "您的免费试听机会已经用完");
                }
                needInterrupt = true;
            }
        }
        return needInterrupt;
    }

    public interface TrialConfirmListener {
        void onConfirm();
    }
}
