/*
 * Hides the quick-settings media panel for sessions that have not actually played, while
 * "fix_media_startup" is enabled. The initMedia and getQsMediaData hooks record which controller
 * owns each view, so that both getQsMediaData and the view's refreshData can be gated through
 * allowed(). allowed() passes the session's identity and playing state to PlayedMediaHistory and
 * caches the verdict for 50 ms per MediaController. A refused target has its view cleared through
 * setMediaDataRemoved, and its button colour and playing-icon updates are forced to false. A
 * preference change clears the cache and posts refreshAll to the main thread, which re-evaluates
 * every known controller.
 */
package dev.ralrolio.flymemod;

import android.content.SharedPreferences;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

final class FlymeMediaStartupHooks {
    private static final String QS = "com.flyme.systemui.qs.media.QsMediaController";
    private final XposedInit module;
    private final SharedPreferences prefs;
    private final PlayedMediaHistory history = new PlayedMediaHistory();
    /**
     * Maps each media view to its controller, keyed weakly by view so discarded views drop out.
     */
    private final Map<Object, Object> owners = new WeakHashMap<>();
    /**
     * Marks targets currently hidden, only so that hide logs once per hidden period;
     * getQsMediaData clears the mark when the target becomes allowed again.
     */
    private final Map<Object, Boolean> hidden = new WeakHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let verdicts for released MediaController objects be collected.
     */
    private final Map<MediaController, CachedVerdict> verdictCache = new WeakHashMap<>();
    private volatile boolean fixEnabled;
    private final SharedPreferences.OnSharedPreferenceChangeListener changes =
            (sharedPrefs, key) -> {
                if (key == null || "fix_media_startup".equals(key)) {
                    fixEnabled = sharedPrefs.getBoolean(
                            "fix_media_startup", false);
                    // Cleared so the new flag applies at once instead of after the 50 ms window.
                    // Posted to the main thread because the cache and refreshAll's view and
                    // controller calls belong to it, and the listener's thread is not fixed.
                    main.post(() -> {
                        verdictCache.clear();
                        refreshAll();
                    });
                }
            };
    /**
     * These reflective handles are set by install before the change listener is registered, so
     * allowed, hide and refreshAll never see them unset.
     */
    private Field current;
    private Method getView;
    private Method clearView;
    private Method refresh;

    FlymeMediaStartupHooks(XposedInit module) {
        this.module = module;
        prefs = module.getRemotePreferences(CameraSettingsBridge.REMOTE_FILE);
        fixEnabled = prefs.getBoolean("fix_media_startup", false);
    }

    private boolean enabled() {
        return fixEnabled;
    }

    void install(ClassLoader classLoader) throws ReflectiveOperationException {
        Class<?> controller = classLoader.loadClass(QS);
        Class<?> view = classLoader.loadClass("com.flyme.systemui.qs.media.QsMediaView");
        Class<?> qsData = classLoader.loadClass(
                "com.flyme.systemui.qs.media.QsMediaController$QsMediaData");
        current = controller.getDeclaredField("mMediaController");
        current.setAccessible(true);
        getView = controller.getDeclaredMethod("getView");
        clearView = view.getDeclaredMethod("setMediaDataRemoved");
        refresh = controller.getDeclaredMethod("refreshUI", String.class);
        // Guard two observers:
        // 1. initMedia/getQsMediaData: where the view model becomes displayable.
        // 2. QsMediaView.refreshData: the view's UI writer.
        Method initMedia = controller.getDeclaredMethod(
                "initMedia", MediaController.class, String.class);
        Method getData = controller.getDeclaredMethod("getQsMediaData", boolean.class);
        Method refreshData = view.getDeclaredMethod("refreshData", qsData, String.class);
        Method updateButtons = controller.getDeclaredMethod("updateButtonColor", boolean.class);
        Method updateIcon = controller.getDeclaredMethod("updatePlayingIcon", boolean.class);

        module.hook(initMedia).intercept(chain -> {
            Object target = chain.getThisObject();
            Object surface = getView.invoke(target);
            // Recording the owner before proceeding lets the refreshData hook map this view back
            // to its controller.
            if (surface != null) owners.put(surface, target);
            return chain.proceed();
        });
        module.hook(getData).intercept(chain -> {
            Object target = chain.getThisObject();
            Object surface = getView.invoke(target);
            if (surface != null) owners.put(surface, target);
            if (allowed(target)) {
                hidden.remove(target);
                return chain.proceed();
            }
            // A refused target gets its view cleared and null instead of the data object.
            hide(target, surface);
            return null;
        });
        module.hook(refreshData).intercept(chain -> {
            Object surface = chain.getThisObject();
            Object target = owners.get(surface);
            // Views with no recorded owner, or an allowed owner, keep the original behaviour.
            if (target == null || allowed(target)) return chain.proceed();
            hide(target, surface);
            return null;
        });
        for (Method visual : new Method[]{updateButtons, updateIcon}) {
            // While the fix is on and the session is refused, the call proceeds with its boolean
            // argument replaced by false.
            module.hook(visual).intercept(chain -> enabled() && !allowed(chain.getThisObject())
                    ? chain.proceed(new Object[]{false}) : chain.proceed());
        }
        for (Method method : new Method[]{
                initMedia, getData, refreshData, updateButtons, updateIcon}) {
            module.deoptimize(method);
        }
        // Registered last so a refresh cannot run before the hooks and handles exist.
        prefs.registerOnSharedPreferenceChangeListener(changes);
        module.log(Log.INFO, "FlymeMod",
                "Flyme QS direct-session media guard installed", null);
    }

    private boolean allowed(Object target) throws IllegalAccessException {
        // With the fix off, every target passes, so all hooks behave like the originals.
        if (!enabled()) return true;
        MediaController value = (MediaController) current.get(target);
        // A controller with no current session is refused.
        if (value == null) return false;
        long now = SystemClock.uptimeMillis();
        CachedVerdict cached = verdictCache.get(value);
        // A short per-controller TTL avoids re-evaluating the history when several hooks fire together.
        if (cached != null && now - cached.updatedAt < 50L) return cached.allowed;
        try {
            MediaMetadata metadata = value.getMetadata();
            PlaybackState playback = value.getPlaybackState();
            String title = "";
            String artist = "";
            String mediaId = "";
            long duration = 0L;
            if (metadata != null) {
                title = Objects.toString(metadata.getString(
                        MediaMetadata.METADATA_KEY_TITLE), "");
                artist = Objects.toString(metadata.getString(
                        MediaMetadata.METADATA_KEY_ARTIST), "");
                mediaId = Objects.toString(metadata.getString(
                        MediaMetadata.METADATA_KEY_MEDIA_ID), "");
                duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
            }
            // The session key is package, token, title, artist, media ID and duration; missing
            // metadata contributes empty strings and a duration of 0.
            boolean result = history.allow(
                    Arrays.asList(value.getPackageName(), value.getSessionToken(), title,
                            artist, mediaId, duration),
                    playback != null && playback.getState() == PlaybackState.STATE_PLAYING,
                    true);
            verdictCache.put(value, new CachedVerdict(now, result));
            return result;
        } catch (RuntimeException ignored) {
            // The remote session may already be gone; treat it as not allowed.
            return false;
        }
    }

    private record CachedVerdict(long updatedAt, boolean allowed) {
    }

    private void hide(Object target, Object surface) throws ReflectiveOperationException {
        if (surface != null) clearView.invoke(surface);
        // put returns null only on the first hide since the target was last allowed, so repeated
        // hides log once.
        if (hidden.put(target, Boolean.TRUE) == null) {
            module.log(Log.INFO, "FlymeMod",
                    "Hidden unplayed Flyme QS session metadata", null);
        }
    }

    private void refreshAll() {
        try {
            // Copying into a HashSet visits a controller that owns several views only once, and
            // keeps the loop unaffected by owners.put calls made during it.
            for (Object target : new HashSet<>(owners.values())) {
                Object surface = getView.invoke(target);
                if (!allowed(target)) hide(target, surface);
                // Called for every target, so allowed sessions are redrawn too after the setting
                // changes.
                refresh.invoke(target, "module media visibility changed");
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            module.log(Log.ERROR, "FlymeMod",
                    "Cannot refresh direct-session media visibility", error);
        }
    }
}
