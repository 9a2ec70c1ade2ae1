/*
 * An Android service that owns one voice-chat connection and exposes it to bound clients through
 * LocalBinder. A start intent carrying host, ports and credentials makes startFromIntent build the
 * audio engine, a Connection and a Session, and start the connect thread. Connection, server and
 * talk-state callbacks are posted to mainHandler and then sent to each registered
 * ServiceStateListener. requestedState holds the last state the connection reported, and
 * updateConnectionState derives connectionState from it, sending an error to listeners when a live
 * or pending connection drops. tearDown releases the recorder, callbacks, session, connect thread
 * and audio engine in that order, and most public calls need a session that startFromIntent built
 * and tearDown has not yet cleared.
 */
package com.taldelor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.taldelor.jni.Native;
import com.taldelor.model.Channel;
import com.taldelor.model.Room;
import com.taldelor.model.User;
import com.taldelor.service.ChannelProtocol.ChannelInfo2;
import com.taldelor.service.ChannelProtocol.ErrorMsgType;
import com.taldelor.service.ChannelProtocol.MessageType;
import com.taldelor.service.ChannelProtocol.TalkState;
import com.taldelor.service.ChannelProtocol.UserState;
import com.taldelor.set.ErrorReporter;
import com.taldelor.set.Globals;
import com.taldelor.voice.AudioEngine;
import com.taldelor.voice.AudioRecorder;
import com.taldelor.voice.EchoCanceller;
import com.taldelor.voice.TalkStateListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

public class AiLiaoService extends Service {
    /**
     * The intent keys below are the ones startFromIntent reads, so senders should use these
     * constants rather than retyping the strings.
     */
    public static final String ACTION_CONNECT = "client.action.CONNECT";

    public static final String EXTRA_HOST = "client.extra.HOST";

    public static final String EXTRA_PORT = "client.extra.PORT";

    public static final String EXTRA_UDP_PORT = "client.extra.UDP_PORT";

    public static final String EXTRA_KEYSTORE_FILE = "client.extra.KEYSTORE_FILE";

    public static final String EXTRA_KEYSTORE_PASSWORD = "client.extra.KEYSTORE_PASSWORD";

    public static final String EXTRA_USERNAME = "client.extra.USERNAME";

    public static final String EXTRA_PASSWORD = "client.extra.PASSWORD";

    public static final String EXTRA_USER = "client.extra.USER";

    public static final String EXTRA_CHANNEL_ID = "clien.extra.CHANNEL_ID";

    public static final String EXTRA_CHANNEL_PASSWORD = "clien.extra.CHANNEL_PASSWORD";

    public static final String EXTRA_MESSAGE = "client.extra.MESSAGE";

    public static final String EXTRA_CONNECTION_STATE = "client.extra.CONNECTION_STATE";

    /**
     * The state codes 0 to 4 double as indexes into stateNames, so the two must stay in the same
     * order.
     */
    public static final int CONNECTION_STATE_DISCONNECTED = 0;

    public static final int CONNECTION_STATE_CONNECTING = 1;

    public static final int CONNECTION_STATE_SYNCHRONIZING = 2;

    public static final int CONNECTION_STATE_CONNECTED = 3;

    public static final int CONNECTION_STATE_CONNECT_FAILED = 4;

    /**
     * notifyChannelStatus indexes this array by the raw reported state; with four entries, only
     * indexes 0 and 1 name the same states as in stateNames.
     */
    static final String[] shortStateNames = { "Disconnected", "Connecting", "Connected", "Connect Failed" };

    private static final String[] stateNames = { "Disconnected", "Connecting", "Synchronizing", "Connected", "Connect Failed" };

    /**
     * These are the parameter types used for the reflective lookup of startForeground(int,
     * Notification) and stopForeground(boolean) in onCreate.
     */
    private static final Class<?>[] startForegroundSignature = new Class[] { int.class, Notification.class };

    private static final Class<?>[] stopForegroundSignature = new Class[] { boolean.class };

    private final Object[] invokeArgs2 = new Object[2];

    /**
     * hideNotification reuses this one-slot array for every reflective call instead of allocating
     * a new one.
     */
    private final Object[] invokeArgs1 = new Object[1];

    /**
     * This is the state reported to clients. It is only ever derived from requestedState inside
     * updateConnectionState.
     */
    int connectionState;

    /**
     * This holds the last state pushed by the connection through ConnectionCallbacks.
     * startFromIntent also uses it to decide whether a new start intent rebuilds the connection.
     */
    int requestedState;

    String lastError;

    /**
     * When true, a requested SYNCHRONIZING state is reported as CONNECTED by
     * updateConnectionState.
     */
    boolean synchronizedFlag;

    /**
     * Set by onBind and cleared by onUnbind. backgroundServiceCheck only stops the service while
     * this is false.
     */
    boolean bound;

    /**
     * This echo canceller is static, so it is shared by every instance in the process.
     * initSharedEngine creates it once, and tearDown leaves it in place.
     */
    public static EchoCanceller m_ec = null;

    private Connection connection;

    private Session session;

    private AudioEngine audioEngine;

    private Method startForegroundMethod;

    private Method stopForegroundMethod;

    private Thread connectThread;

    private Thread recordThread;

    private ConnectionCallbacks connectionCallbacks;

    private EventCallbacks eventCallbacks;

    private ErrorReporter backgroundSettings;

    /**
     * These hold the three values the native settings call fills in from the device model. They
     * are passed to AudioEngine in the order C, A, B.
     */
    private int audioSettingA, audioSettingB, audioSettingC;

    private TalkStateNotifier talkStateNotifier;

    Notification foregroundNotification;

    public AtomicBoolean bCanSpeak = new AtomicBoolean(false);

    public Object object = new Object();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, which
     * is the main thread, so every posted broadcast runs there.
     */
    final Handler mainHandler = new Handler();

    /**
     * tearDown empties userList and channelList but not messageList. The getters hand out
     * read-only views backed by these live lists.
     */
    final List<Room> messageList = new LinkedList<Room>();

    final List<Channel> channelList = new ArrayList<Channel>();

    final List<User> userList = new ArrayList<User>();

    /**
     * Each observer is both the key and the value, so registering the same listener twice keeps a
     * single entry. ConcurrentHashMap rejects a null key with a NullPointerException.
     */
    private final Map<Object, ServiceStateListener> observers = new ConcurrentHashMap<Object, ServiceStateListener>();

    private final LocalBinder localBinder = new LocalBinder();

    /**
     * This is the only session accessor that tolerates a missing session; it returns false before
     * startFromIntent or after tearDown.
     */
    public boolean canSpeak() {
        return session != null && session.canSpeak;
    }

    public List<Channel> getChannelList() {
        return Collections.unmodifiableList(channelList);
    }

    /**
     * A codec of -1 marks a connection whose codec is unsupported. It is turned into an
     * IllegalStateException rather than returned.
     */
    public int getCodec() {
        if (session.codec == -1)
            throw new IllegalStateException("Called getCodec on a connection with unsupported codec");
        return session.codec;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * This getter and the session-backed calls below it dereference session directly, so they
     * throw NullPointerException when no connection is set up.
     */
    public Channel getCurrentChannel() {
        return session.channel;
    }

    public User getCurrentUser() {
        return session.user;
    }

    /**
     * The error is returned only once, because reading it also clears it; a second call returns
     * null until a new error is stored.
     */
    public String getError() {
        String ret = lastError;
        lastError = null;
        return ret;
    }

    public List<String> getChannelMemberNames(int id) {
        return session.getMemberNames(id);
    }

    public List<Room> getMessageList() {
        return Collections.unmodifiableList(messageList);
    }

    public List<User> getUserList() {
        return Collections.unmodifiableList(userList);
    }

    public boolean isConnected() {
        return connectionState == CONNECTION_STATE_CONNECTED;
    }

    /**
     * Recording is considered active exactly while a recorder thread object is held, from
     * setRecording(true) until setRecording(false) has joined it.
     */
    public boolean isRecording() {
        return recordThread != null;
    }

    public void joinChannel(int channelId, String password) {
        session.joinChannel(channelId, password);
    }

    public void startTalking() {
        session.requestTalk();
    }

    public void stopTalking() {
        session.stopTalk();
    }

    public void changeUserType(String name, int type) {
        session.changeUserType(name, type);
    }

    public void changeTalkMode(int newMode) {
        session.changeTalkMode(newMode);
    }

    public final void makeMemberMute(int uid) {

        session.muteMember(uid);

    }

    public final void makeMemberUnMute(int uid) {

        session.unmuteMember(uid);

    }

    public final void makeMemberDeaf(int uid) {

        session.deafMember(uid);

    }

    public final void makeMemberUnDeaf(int uid) {

        session.undeafMember(uid);

    }

    public final void makeMemberMute(String name) {

        session.muteMember(name);

    }

    public final void makeMemberUnMute(String name) {

        session.unmuteMember(name);

    }

    public final void makeMemberDeaf(String name) {

        session.deafMember(name);

    }

    public final void makeMemberUnDeaf(String name) {

        session.undeafMember(name);

    }

    public final void makeMemberMuteAndDeaf(String name) {

        session.muteAndDeafMember(name);

    }

    public final void makeMemberUnMuteAndDeaf(String name) {

        session.unmuteAndDeafMember(name);

    }

    public final void selfMuteAndDeaf() {

        session.muteSelfAndDeaf();

    }

    public final void selfUnMuteAndDeaf() {

        session.unmuteSelfAndDeaf();

    }

    public final void selfMute() {

        session.muteSelf();

    }

    public final void selfUnMute() {

        session.unmuteSelf();

    }

    public final void selfDeaf() {

        session.deafSelf();

    }

    public final void selfUnDeaf() {

        session.undeafSelf();

    }

    public final void changeChannelName(String channelName) {

        session.changeChannelName(channelName);

    }

    public final void changeChannelPassword(String channelPassword) {

    }

    public boolean isSpeaking(String wxUserId) {
        return session.isSpeaking(wxUserId);
    }

    public final void kickMember(String wxUserId) {

        session.kickMember(wxUserId);

    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;

        Globals.logInfo(this, "Bound");

        return localBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;

        Globals.logInfo(this, "Unbound");

        // Returning false tells the system not to call onRebind when clients bind again later.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        backgroundSettings = new ErrorReporter(this);

        try {
            // getMethod searches the public methods of the runtime class, including inherited
            // ones. If either lookup fails, both references are cleared, and hideNotification
            // falls back to NotificationManager.
            startForegroundMethod = getClass().getMethod("startForeground", startForegroundSignature);
            stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundSignature);
        } catch (NoSuchMethodException e) {
            startForegroundMethod = stopForegroundMethod = null;
        }

        Globals.logInfo(this, "Created");

        connectionState = CONNECTION_STATE_DISCONNECTED;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // tearDown already releases and nulls audioEngine, so the check below only acts if
        // tearDown left an engine behind.
        tearDown();

        if (audioEngine != null) {
            audioEngine.release();
            audioEngine = null;
        }

        dismissNotification();

        Globals.logInfo(this, "Destroyed");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // onStart is the older start callback. It shares startFromIntent with onStartCommand but
        // ignores the returned start mode.
        startFromIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return startFromIntent(intent);
    }

    public void registerObserver(ServiceStateListener observer) {
        observers.put(observer, observer);
    }

    public void sendChannelTextMessage(String message, Channel channel) {
        session.sendTextMessage(message, channel);
    }

    public void sendUdpMessage(byte[] message, int length) {
        // This sends over the current connection without a null check, so it needs a started
        // connection.
        connection.send(message, length, false);
    }

    public void setRecording(boolean recording) {
        // A recorder starts only with a logged-in user, no recorder already running, and recording
        // requested. Its codec, frame size and bitrate come from the current session and audio
        // engine.
        if (session != null && session.user != null && recordThread == null && recording) {
            recordThread = new Thread(new AudioRecorder(this, session.codec, audioEngine.getFrameSamples(), audioEngine.bitrate), "record");
            recordThread.start();
        } else if (recordThread != null && !recording) {
            // The recorder is interrupted and then joined, so when this returns the thread has
            // finished. Any exception from join is swallowed.
            recordThread.interrupt();
            try {
                recordThread.join();
            } catch (Exception e) {
            }
            // Every other combination of arguments, such as stopping when nothing records, falls
            // through and changes nothing.
            recordThread = null;
        }
    }

    public void setTalkState(int state) {
        // This needs a live talkStateNotifier and session. It reports the new state for the
        // current user, and the change is applied later on the main thread.
        talkStateNotifier.onTalkStateChanged(session.user, state);
    }

    public void unregisterObserver(ServiceStateListener observer) {
        observers.remove(observer);
    }

    /**
     * A null intent, such as a system restart, does nothing. Otherwise the intent either replaces
     * the whole connection or, for the same server, joins a channel.
     */
    private int startFromIntent(Intent intent) {
        if (intent != null) {
            Globals.logInfo(this, "Starting service");

            final String host = intent.getStringExtra(EXTRA_HOST);
            // Missing ports default to -1 and a missing channel id to 1, and these defaults are
            // passed on to Connection unchanged.
            final int port = intent.getIntExtra(EXTRA_PORT, -1);
            final int udpPort = intent.getIntExtra(EXTRA_UDP_PORT, -1);
            final String username = intent.getStringExtra(EXTRA_USERNAME);
            final String password = intent.getStringExtra(EXTRA_PASSWORD);
            final String keystoreFile = intent.getStringExtra(EXTRA_KEYSTORE_FILE);
            final String keystorePassword = intent.getStringExtra(EXTRA_KEYSTORE_PASSWORD);
            final int channelId = intent.getIntExtra(EXTRA_CHANNEL_ID, 1);
            final String channelPassword = intent.getStringExtra(EXTRA_CHANNEL_PASSWORD);

            // A rebuild happens when there is no connection, when the last requested state is
            // neither connecting nor synchronizing, or when host, ports or username differ. For
            // example, a second intent for the same server while synchronizing skips the rebuild.
            if (connection == null || (requestedState != CONNECTION_STATE_CONNECTING && requestedState != CONNECTION_STATE_SYNCHRONIZING)
                    || !connection.matches(host, port, udpPort, username))
            // make sure we are not reconnecting to the same server
            {
                // The old connection is torn down and DISCONNECTED is published before anything
                // new is built, so listeners see the drop first.
                tearDown();
                requestedState = CONNECTION_STATE_DISCONNECTED;
                updateConnectionState();
                dismissNotification();

                // The native call reads the device model name and fills the three-element array
                // that configures the audio engine.
                byte[] xBytes = Build.MODEL.getBytes();
                int[] dx = new int[3];
                Native.ailiaoSettings(xBytes, xBytes.length, dx);

                audioSettingA = dx[0];
                audioSettingB = dx[1];
                audioSettingC = dx[2];

                // The audio engine must be initialised before the Session is built, because the
                // Session and later the recorder both take it.
                audioEngine = new AudioEngine(audioSettingC, audioSettingA, audioSettingB);
                audioEngine.init(getApplicationContext());

                eventCallbacks = new EventCallbacks();
                connectionCallbacks = new ConnectionCallbacks();
                talkStateNotifier = new TalkStateNotifier();

                // The connection is started with the session as its handler, and the returned
                // thread is kept so that tearDown can interrupt and join it.
                connection = new Connection(connectionCallbacks, host, port, udpPort, username, password, keystoreFile, keystorePassword, false, channelId);
                session = new Session(eventCallbacks, talkStateNotifier, connection, getApplicationContext(), audioEngine);
                connectThread = connection.start(session);
                initSharedEngine();
            } else if (requestedState == CONNECTION_STATE_SYNCHRONIZING) {
                joinChannel(channelId, channelPassword);
            }

        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start intent arrives.
        return START_NOT_STICKY;
    }

    private void initSharedEngine() {
        // The canceller is created once per process, because m_ec is static and never reset in
        // this class.
        if (m_ec == null) {
            m_ec = new EchoCanceller();
            m_ec.create();
        }
    }

    void tearDown() {
        // Recording stops first, while the session and audio engine it was built from still exist.
        setRecording(false);

        // The callback objects are disconnected and dropped before the session is released. A
        // later start builds fresh ones.
        if (eventCallbacks != null) {
            eventCallbacks.disconnect();
            eventCallbacks = null;
        }
        if (connectionCallbacks != null) {
            connectionCallbacks.disconnect();
            connectionCallbacks = null;
        }
        if (talkStateNotifier != null) {
            talkStateNotifier.disconnect();
            talkStateNotifier = null;
        }
        if (session != null) {
            session.release();
            session = null;
        }
        // The connection is stopped first, then its thread is interrupted and joined, so no
        // connect work runs after tearDown returns. An interrupted join is ignored.
        if (connection != null && connectThread != null) {
            connection.stop();
            connectThread.interrupt();
            try {
                connectThread.join();
            } catch (InterruptedException e) {
            }
            connectThread = null;
        }

        if (audioEngine != null) {
            audioEngine.release();
            audioEngine = null;
        }

        // The lists and the speaking flag are reset so that a later connection starts from an
        // empty state.
        userList.clear();
        channelList.clear();
        bCanSpeak.getAndSet(false);
    }

    /**
     * This is the full disconnect path: release everything, publish DISCONNECTED, remove the
     * notification, then possibly stop the service.
     */
    public void doConnectionDisconnect() {
        tearDown();
        requestedState = CONNECTION_STATE_DISCONNECTED;
        updateConnectionState();

        dismissNotification();
        backgroundServiceCheck();
    }

    public void backgroundServiceCheck() {
        // The service stops itself only when no client is bound and the background-service setting
        // is off.
        if (!bound && !backgroundSettings.isBackgroundServiceEnabled()) {
            Globals.logInfo(this, "Service disconnected while there are no connections up and user disabled the background service in settings");
            stopSelf();
        }
    }

    void dismissNotification() {
        if (foregroundNotification != null) {
            // Notification id 1 is the one passed to hideNotification. The field is cleared so
            // that the next dismiss does nothing.
            hideNotification(1);
            foregroundNotification = null;
        }
    }

    void onConnectedHook() {

    }

    void hideNotification(int id) {
        if (stopForegroundMethod != null) {
            // Boolean.TRUE asks stopForeground to remove the notification as well as leave the
            // foreground state.
            invokeArgs1[0] = Boolean.TRUE;
            try {
                stopForegroundMethod.invoke(this, invokeArgs1);
            } catch (InvocationTargetException e) {
                Globals.logError(this, "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                Globals.logError(this, "Unable to invoke stopForeground", e);
            }
        } else {
            // Without the reflective method, the notification is cancelled by id through
            // NotificationManager instead.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager.cancel(id);
        }
    }

    /**
     * Only requestedState drives connectionState. A change is logged through stateNames, and
     * observers are told only when a connection drops.
     */
    void updateConnectionState() {
        final int oldState = connectionState;
        switch (requestedState) {
            case CONNECTION_STATE_DISCONNECTED:
                connectionState = CONNECTION_STATE_DISCONNECTED;
                break;
            case CONNECTION_STATE_CONNECTING:
                connectionState = CONNECTION_STATE_CONNECTING;
                break;
            case CONNECTION_STATE_SYNCHRONIZING:
                // Synchronizing counts as connected once synchronizedFlag is set.
                connectionState = synchronizedFlag ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_SYNCHRONIZING;
                break;
            // A requested value of 3 is reported as state 4, CONNECT_FAILED.
            case 3:
                connectionState = CONNECTION_STATE_CONNECT_FAILED;
                break;
            default:
                // Any other requested value, including 4, reaches Assert.fail, which throws
                // AssertionFailedError.
                Assert.fail();
        }
        if (oldState != connectionState) {
            Globals.logInfo(this, "client: Connection state changed to " + stateNames[connectionState]);

            // Only a move from connected, connecting or synchronizing to disconnected or failed
            // sends the connection error to each observer. For example, going from 0 to 1 only
            // logs.
            if ((oldState == CONNECTION_STATE_CONNECTED || oldState == CONNECTION_STATE_CONNECTING || oldState == CONNECTION_STATE_SYNCHRONIZING)
                    && (connectionState == CONNECTION_STATE_DISCONNECTED || connectionState == CONNECTION_STATE_CONNECT_FAILED)) {

                for (final ServiceStateListener observer : observers.values()) {
                    observer.onError(ErrorMsgType.ALSDKErrorMsgConnection, null);
                }

            }
        }
    }

    /**
     * Bound clients call getService to reach this instance directly in the same process.
     */
    public class LocalBinder extends Binder {
        public AiLiaoService getService() {
            return AiLiaoService.this;
        }
    }

    class ConnectionCallbacks extends ServiceBroadcaster implements ChannelCallback {
        public boolean ready = false;

        int retryCount = 5;

        /**
         * This keeps the synchronizing hook and the state update from running again for repeated
         * synchronizing reports until a disconnect clears it.
         */
        public boolean synchronizing = false;

        @Override
        public void notifyChannelStatus(final int state) {
            // The state change runs on the main thread, so requestedState and the teardown paths
            // are touched from one thread.
            mainHandler.post(new ConnectionObservers() {
                @Override
                public void beforeBroadcast() {
                    // A report equal to the current requested state is ignored, except that the
                    // listener step below still runs.
                    if (requestedState != state) {
                        requestedState = state;

                        Globals.logInfo(this, "Connection state changed to " + shortStateNames[state]);

                        // On the first synchronizing report, onConnectedHook runs before the state
                        // is recomputed.
                        if (state == CONNECTION_STATE_SYNCHRONIZING) {
                            if (!synchronizing) {
                                synchronizing = true;

                                onConnectedHook();

                                updateConnectionState();
                            }
                        } else if (state == CONNECTION_STATE_DISCONNECTED)
                        {
                            if (synchronizing) {
                                synchronizing = false;

                            }

                            // A DISCONNECTED report runs the full disconnect path, which also
                            // releases this callback object.
                            doConnectionDisconnect();
                        } else if (state == AiLiaoService.CONNECTION_STATE_CONNECTED) {
                            // A CONNECTED report tears the connection down, then recomputes the
                            // state; with requestedState 3 that yields CONNECT_FAILED.
                            tearDown();

                            updateConnectionState();
                        } else {
                            updateConnectionState();
                        }
                    }
                }

                @Override
                protected void notifyListener(ServiceStateListener observer) {
                    // 如果是已连接，就需要通知；否则不要通知
                    if (requestedState == AiLiaoService.CONNECTION_STATE_SYNCHRONIZING) {
                        observer.onMessage(MessageType.ALSDKMsgConnected, null);
                    }

                }
            });
        }

        @Override
        public void notifyChannelStatusWithMessage(int state, final String message) {
            // The state argument is ignored. The message is passed to every observer as a transfer
            // error.
            mainHandler.post(new ConnectionObservers() {

                @Override
                public void beforeBroadcast() {

                }

                @Override
                protected void notifyListener(ServiceStateListener observer) throws RemoteException {
                    observer.onError(ErrorMsgType.ALSDKErrorMsgTranferException, message);

                }

            });
        }

        abstract class ConnectionObservers extends BroadcastTask {
            @Override
            protected Iterable<ServiceStateListener> getListeners() {
                return observers.values();
            }
        }
    }

    /**
     * Each server event is posted to the main thread and sent unchanged to the matching listener
     * method; none of them changes service state first.
     */
    class EventCallbacks extends ServiceBroadcaster implements ServerEventListener {
        @Override
        public void onRoomUpdate(final MessageType msgType, final Object object) {
            mainHandler.post(new EventObservers() {
                @Override
                public void beforeBroadcast() {

                }

                @Override
                protected void notifyListener(ServiceStateListener observer) throws RemoteException {

                    observer.onMessage(msgType, object);
                }
            });
        };

        @Override
        public void onRoomError(final MessageType msgType, final Object object) {
            mainHandler.post(new EventObservers() {
                @Override
                public void beforeBroadcast() {

                }

                @Override
                protected void notifyListener(ServiceStateListener observer) throws RemoteException {

                    observer.onChannelMessage(msgType, object);
                }
            });
        };

        @Override
        public void onMemberAction(final MessageType message, final ChannelInfo2 object1, final UserState object2) {
            mainHandler.post(new EventObservers() {
                @Override
                public void beforeBroadcast() {

                }

                @Override
                protected void notifyListener(ServiceStateListener observer) throws RemoteException {

                    observer.onChannelEvent(message, object1, object2);
                }
            });

        };

        @Override
        public void onMemberChange(final MessageType msgType, final UserState obj1, final UserState obj2) {
            mainHandler.post(new EventObservers() {
                @Override
                public void beforeBroadcast() {

                }

                @Override
                protected void notifyListener(ServiceStateListener observer) throws RemoteException {

                    observer.onUserStateChanged(msgType, obj1, obj2);

                }
            });
        };

        @Override
        public void onMemberUpdate(final ErrorMsgType type, final Object o) {
            // Member updates arrive as an error type and are sent to listeners through onError.
            mainHandler.post(new EventObservers() {
                @Override
                public void beforeBroadcast() {
                }

                @Override
                protected void notifyListener(ServiceStateListener observer) throws RemoteException {
                    observer.onError(type, o);
                }
            });
        }

        abstract class EventObservers extends BroadcastTask {
            @Override
            protected Iterable<ServiceStateListener> getListeners() {
                return observers.values();
            }
        }
    }

    /**
     * Talk-state changes from the audio side are applied to the User object on the main thread
     * before listeners hear of them.
     */
    class TalkStateNotifier extends ServiceBroadcaster implements TalkStateListener {
        @Override
        public void onTalkStateChanged(final User user, final int state) {
            // The talk mode is written in beforeBroadcast, which keeps the old one, and each
            // listener then gets its own UserState snapshot of the new state. A listener is told
            // only when the state changed. Both must be valid TalkState ordinals, or building the
            // log line throws.
            mainHandler.post(new TalkStateObservers() {
                int oldState;

                @Override
                public void beforeBroadcast() {
                    oldState = user.talkMode;
                    user.talkMode = state;
                }

                @Override
                protected void notifyListener(ServiceStateListener observer) throws RemoteException {
                    final UserState stateobj = new UserState();
                    stateobj.update(user);
                    if (oldState != state) {
                        Globals.logDebug(this, "user " + stateobj.userName + " talk state changed from " + TalkState.values()[oldState] + " to "
                                + stateobj.talkState);
                        observer.onUserStateChanged(MessageType.ALSDKMsgUserTalkStateChange, stateobj, null);
                    }
                }
            });
        }

        /**
         * All three broadcaster kinds read the same observers map, so a listener added or removed
         * before the posted task runs is included or skipped.
         */
        abstract class TalkStateObservers extends BroadcastTask {
            @Override
            protected Iterable<ServiceStateListener> getListeners() {
                return observers.values();
            }
        }
    }
}
