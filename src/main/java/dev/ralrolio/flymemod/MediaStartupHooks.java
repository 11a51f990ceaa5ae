/*
 * Guards SystemUI's media pipeline while the fix_media_startup preference is on: resumption
 * browsers are disconnected instead of connecting, resumption loading methods are skipped, and
 * each loaded media entry must pass PlayedMediaHistory before the filters keep it. The arguments
 * of every onMediaDataLoaded call are cached per filter instance, including calls that were
 * rejected. When the preference changes, refresh disconnects the tracked browsers and replays the
 * cached calls through the hooked method, so entries are judged again under the new setting.
 * install must run first, because it resolves the MediaData getters that allowed() relies on.
 */
package dev.ralrolio.flymemod;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Guards SystemUI media resumption and media-data loading while the media startup fix is enabled.
 */
final class MediaStartupHooks {
    private static final String PIPE = "com.android.systemui.media.controls.domain.pipeline.";
    private static final String RESUME = "com.android.systemui.media.controls.domain.resume.";

    private final XposedInit module;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PlayedMediaHistory history = new PlayedMediaHistory();
    /**
     * Maps each filter instance, held weakly, to its live media keys, in insertion order, with the
     * six original onMediaDataLoaded arguments for each key, kept for replay.
     */
    private final Map<Object, Map<String, Object[]>> entries = new WeakHashMap<>();
    /**
     * Every ResumeMediaBrowser that tried to connect, held weakly, so it can be disconnected
     * later; refresh copies the set under its lock before iterating.
     */
    private final Set<Object> browsers =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private final SharedPreferences.OnSharedPreferenceChangeListener changes = (preferences, key) -> {
        // A null key is treated as a full change; refresh is posted to the main looper rather than
        // run in the listener's own call.
        if (key == null || "fix_media_startup".equals(key)) {
            fixEnabled = preferences.getBoolean("fix_media_startup", false);
            main.post(this::refresh);
        }
    };
    private Context context;
    /**
     * Set while the loaded hook itself calls onMediaDataRemoved, so the removal hook keeps the
     * cached arguments of a rejected entry for later replay.
     */
    private boolean internalRemoval;
    /**
     * Written by the preference listener and read from the hooks, so it is volatile.
     */
    private volatile boolean fixEnabled;
    private Method user;
    private Method pkg;
    private Method token;
    private Method song;
    private Method artist;
    private Method disconnect;

    MediaStartupHooks(XposedInit module) {
        this.module = module;
        prefs = module.getRemotePreferences(CameraSettingsBridge.REMOTE_FILE);
        fixEnabled = prefs.getBoolean("fix_media_startup", false);
    }

    private boolean enabled() {
        return fixEnabled;
    }

    void install(ClassLoader classLoader) throws ReflectiveOperationException {
        Class<?> mediaData = classLoader.loadClass("com.android.systemui.media.controls.shared.model.MediaData");
        user = mediaData.getMethod("getUserId");
        pkg = mediaData.getMethod("getPackageName");
        token = mediaData.getMethod("getToken");
        song = mediaData.getMethod("getSong");
        artist = mediaData.getMethod("getArtist");

        Class<?> resumeBrowser = classLoader.loadClass(RESUME + "ResumeMediaBrowser");
        disconnect = resumeBrowser.getDeclaredMethod("disconnect");
        Method connect = resumeBrowser.getDeclaredMethod(
                "connectBrowser", MediaBrowser.class, String.class);
        // The browser is recorded even when the connection is blocked, so that refresh can find
        // and disconnect it later.
        module.hook(connect).intercept(chain -> {
            browsers.add(chain.getThisObject());
            if (enabled()) {
                disconnect.invoke(chain.getThisObject());
                return null;
            }
            return chain.proceed();
        });
        module.deoptimize(connect);

        Class<?> resumeListener = classLoader.loadClass(RESUME + "MediaResumeListener");
        block(resumeListener.getDeclaredMethod("loadMediaResumptionControls"));
        block(resumeListener.getDeclaredMethod(
                "onMediaDataLoaded", String.class, String.class,
                mediaData, boolean.class, int.class, boolean.class));
        block(resumeListener.getDeclaredMethod(
                "tryUpdateResumptionList", String.class, ComponentName.class));

        // Both class names must load; a missing class throws out of install before the preference
        // listener is registered.
        for (String type : new String[]{"LegacyMediaDataManagerImpl", "MediaDataProcessor"}) {
            Class<?> processor = classLoader.loadClass(PIPE + type);
            block(processor.getDeclaredMethod(
                    "addResumptionControls", int.class, MediaDescription.class,
                    Runnable.class, MediaSession.Token.class, String.class,
                    PendingIntent.class, String.class));
            Field processorContext = processor.getDeclaredField("context");
            processorContext.setAccessible(true);
            Method notify = processor.getDeclaredMethod(
                    "notifyMediaDataLoaded", String.class, String.class, mediaData);
            module.hook(notify).intercept(chain -> {
                // The processor's context is remembered for allowed(), which needs it to build a
                // MediaController.
                context = (Context) processorContext.get(chain.getThisObject());
                // The verdict is discarded here and the notification always proceeds; the filter
                // hook below decides whether the entry is shown.
                allowed(chain.getArg(2));
                return chain.proceed();
            });
            module.deoptimize(notify);
        }

        for (String type : new String[]{"LegacyMediaDataFilterImpl", "MediaDataFilterImpl"}) {
            Class<?> filter = classLoader.loadClass(PIPE + type);
            Method loaded = filter.getDeclaredMethod(
                    "onMediaDataLoaded", String.class, String.class,
                    mediaData, boolean.class, int.class, boolean.class);
            Method removed = filter.getDeclaredMethod(
                    "onMediaDataRemoved", String.class, boolean.class);
            module.hook(loaded).intercept(chain -> {
                Object owner = chain.getThisObject();
                String key = (String) chain.getArg(0);
                String oldKey = (String) chain.getArg(1);
                Map<String, Object[]> cached = entries.computeIfAbsent(owner, ignored ->
                        new LinkedHashMap<>());
                // On a key rename, the old key's cached arguments are dropped so a replay does not
                // bring the old key back.
                if (oldKey != null && !oldKey.equals(key)) {
                    cached.remove(oldKey);
                }
                Object[] arguments = {
                        key, oldKey, chain.getArg(2), chain.getArg(3),
                        chain.getArg(4), chain.getArg(5)
                };
                // The arguments are cached before the decision, so a rejected entry can still be
                // replayed once the fix is turned off.
                cached.put(key, arguments);
                if (allowed(arguments[2])) {
                    return chain.proceed();
                }
                // A rejected entry is removed from the filter under both its old and its new key,
                // so an entry that was already shown disappears too; returning null skips the
                // original call.
                internalRemoval = true;
                try {
                    if (oldKey != null && !oldKey.equals(key)) {
                        removed.invoke(owner, oldKey, false);
                    }
                    removed.invoke(owner, key, false);
                } finally {
                    internalRemoval = false;
                }
                return null;
            });
            module.hook(removed).intercept(chain -> {
                if (!internalRemoval) {
                    // A removal coming from SystemUI forgets the cached arguments, so refresh will
                    // not replay entries that SystemUI itself dropped.
                    Map<String, Object[]> cached = entries.get(chain.getThisObject());
                    if (cached != null) {
                        cached.remove((String) chain.getArg(0));
                    }
                }
                return chain.proceed();
            });
            module.deoptimize(loaded);
            module.deoptimize(removed);
        }
        prefs.registerOnSharedPreferenceChangeListener(changes);
        module.log(Log.INFO, "FlymeMod", "Media startup query guards installed", null);
    }

    private void block(Method method) {
        // Blocked methods return null without calling the original, and only while the fix is
        // enabled.
        module.hook(method).intercept(chain -> enabled() ? null : chain.proceed());
        module.deoptimize(method);
    }

    private boolean allowed(Object data) throws ReflectiveOperationException {
        boolean muteStartup = enabled();
        // With the fix off, every entry passes and the history is never consulted.
        if (!muteStartup) {
            return true;
        }
        MediaSession.Token mediaToken = (MediaSession.Token) token.invoke(data);
        String title = Objects.toString(song.invoke(data), "");
        String subtitle = Objects.toString(artist.invoke(data), "");
        String session = "";
        long duration = 0;
        boolean playing = false;
        // Playing counts only when the session reports STATE_PLAYING and its metadata title is
        // absent or equal to the song; a RuntimeException keeps the defaults of not playing, an
        // empty media id and zero duration.
        if (mediaToken != null && context != null) {
            try {
                MediaController controller = new MediaController(context, mediaToken);
                PlaybackState state = controller.getPlaybackState();
                playing = state != null && state.getState() == PlaybackState.STATE_PLAYING;
                MediaMetadata metadata = controller.getMetadata();
                CharSequence sessionTitle = metadata == null ? null
                        : metadata.getText(MediaMetadata.METADATA_KEY_TITLE);
                if (metadata != null) {
                    session = Objects.toString(
                            metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID), "");
                    duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
                }
                playing = playing && (sessionTitle == null || title.contentEquals(sessionTitle));
            } catch (RuntimeException ignored) {
            }
        }
        // The identity is built with Arrays.asList, whose equals and hashCode compare element by
        // element across user, package, token, title, artist, media id and duration.
        List<?> identity = Arrays.asList(
                user.invoke(data), pkg.invoke(data), mediaToken,
                title, subtitle, session, duration);
        return history.allow(identity, playing, muteStartup);
    }

    private void refresh() {
        try {
            // Browsers are disconnected only when the fix turns on; when it turns off they are
            // left alone and the resumption hooks simply pass through.
            if (enabled()) {
                List<Object> activeBrowsers;
                synchronized (browsers) {
                    activeBrowsers = new ArrayList<>(browsers);
                }
                for (Object browser : activeBrowsers) {
                    disconnect.invoke(browser);
                }
            }
            // Snapshots are iterated because each replayed call re-enters the loaded hook, which
            // removes and adds entries in these same maps.
            for (Map.Entry<Object, Map<String, Object[]>> filterEntry : new ArrayList<>(entries.entrySet())) {
                Object owner = filterEntry.getKey();
                if (owner == null) {
                    continue;
                }
                for (Object[] arguments : new ArrayList<>(filterEntry.getValue().values())) {
                    // The method is found on the runtime class with the cached MediaData's class
                    // and invoked through the hooked method, so allowed() runs again under the
                    // current setting; a failed lookup or call is caught below, is logged and ends
                    // the rest of the replay.
                    Method loaded = owner.getClass().getMethod(
                            "onMediaDataLoaded", String.class, String.class,
                            arguments[2].getClass(), boolean.class,
                            int.class, boolean.class);
                    loaded.invoke(owner, arguments);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            module.log(Log.ERROR, "FlymeMod", "Cannot refresh media startup filtering", error);
        }
    }
}
