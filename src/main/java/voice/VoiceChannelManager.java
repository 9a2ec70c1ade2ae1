/*
 * Lazily created singleton that passes each call straight to the VoiChannelAPI singleton, so the
 * rest of the program reaches the voice channel API through this class. It keeps no state besides
 * that reference. Two methods only rename their target: setTalkMode calls setChannelTalkMode, and
 * getVoiceTrafficSend returns getCurrentVoiceTrafficSend.
 */
package voice;

import android.content.Context;

import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPI;
import com.taldelor.api.voichannel.VoiChannelAPIListener;

public class VoiceChannelManager {

    private static volatile VoiceChannelManager instance;
    /**
     * Taken from the API's own getInstance when the wrapper is created, so every method here uses
     * that one object.
     */
    private VoiChannelAPI api = VoiChannelAPI.getInstance();
    
    /**
     * Double-checked locking over the volatile field, so concurrent first callers share a single
     * wrapper.
     */
    public static VoiceChannelManager getInstance() {
        if (instance == null) {
            synchronized (VoiceChannelManager.class) {
                if (instance == null) {
                    instance = new VoiceChannelManager();
                }
            }
        }
        return instance;
    }
    
    private VoiceChannelManager() {
        
    }
    
    public void init(Context context) {
        // Passes the context and a fixed application key string to the API.
        api.init(context, "YOUR_TALDELOR_APP_KEY");
    }
    
    public void addListener(VoiChannelAPIListener listener) {
        api.addListener(listener);
    }
    
    public void removeListener(VoiChannelAPIListener listener) {
        api.removeListener(listener);
    }
    
    public void removeAllListeners() {
        api.removeAllListeners();
    }
    
    public void demote(String chairId) {
        api.demote(chairId);
    }
    
    public void elevate(String chairId) {
        api.elevate(chairId);
    }
    
    
    public void setTalkMode(TalkMode mode) {
        api.setChannelTalkMode(mode);
    }
    
    public void setLoginInfo(LoginInfo info) {
        api.setLoginInfo(info);
    }
    
    public void silence(String senderId) {
        api.silence(senderId);
    }
    
    public void unsilence(String senderId) {
        api.unsilence(senderId);
    }
    
    public void startTalking() {
        api.startTalking();
    }
    
    public void stopTalking() {
        api.stopTalking();
    }
    
    public void exit() {
        api.exit();
    }
    
    public void exitChannel() {
        api.exitChannel();
    }
    
    public long getVoiceTrafficSend() {
        return api.getCurrentVoiceTrafficSend();
    }
    
    public void joinChannel(String channelId) {
        api.joinChannel(channelId);
    }
    
    public void kickMember(String memberId) {
        api.kickMember(memberId);
    }
    
    public void mute() {
        api.mute();
    }
    
    public void restore() {
        api.restore();
    }
    
    public void requestUserNickname(String[] userIds) {
        api.requestUserNickname(userIds);
    }
}
