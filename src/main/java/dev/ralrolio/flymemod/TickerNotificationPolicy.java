/*
 * Pure flag and mode checks for the hooks. Mode 1 forces non-lyric notifications into the ticker
 * and mode 2 blocks them, while native lyric notifications are exempt from both.
 */
package dev.ralrolio.flymemod;

final class TickerNotificationPolicy {
    /** 系统原生歌词通知的标志位。 */
    static final int FLAG_LYRIC_TICKER = 0x1000000;

    private TickerNotificationPolicy() {
    }

    static boolean nativeLyrics(int flags) {
        return (flags & FLAG_LYRIC_TICKER) != 0;
    }

    static boolean force(int mode, int flags) {
        return mode == 1 && !nativeLyrics(flags);
    }

    static boolean block(int mode, int flags) {
        return mode == 2 && !nativeLyrics(flags);
    }

    /**
     * Returns true only for an update of an ongoing non-lyric notification; for example, added
     * false with FLAG_ONGOING_EVENT set returns true.
     */
    static boolean suppressOngoingUpdate(boolean added, int flags) {
        return !nativeLyrics(flags)
                && !added && (flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0;
    }
}
