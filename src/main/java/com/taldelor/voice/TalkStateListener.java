package com.taldelor.voice;

import com.taldelor.model.User;

/**
 * state is a TalkState ordinal: 0 passive, 1 talking, 2 whispering, 3 shouting.
 */
public interface TalkStateListener {

    void onTalkStateChanged(User user, int state);

}
