/*
 * Static helpers that each return a new Android notification, locale or java.nio.file exception
 * object by calling one constructor with the arguments unchanged, alongside seven empty
 * no-argument methods. No state is shared and calls need no order.
 */
package io.dcloud.p;

import android.app.Notification;
import android.app.NotificationChannelGroup;
import android.content.Context;
import android.os.LocaleList;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.NoSuchFileException;
import java.util.Locale;

public final class ApiModelOutline0 {
    // No-op stubs.
    public static void outline0() {
    }

    public static void outline1() {
    }

    public static void outline2() {
    }

    public static void outline3() {
    }

    public static void outline4() {
    }

    public static void outline5() {
    }

    public static void outline6() {
    }

    /**
     * The id names the notification channel that the built notification posts to; this
     * two-argument builder constructor exists from Android API 26 on.
     */
    public static Notification.Builder newNotificationBuilder(Context context, String id) {
        return new Notification.Builder(context, id);
    }

    public static NotificationChannelGroup newNotificationChannelGroup(String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }

    public static LocaleList newLocaleList(Locale[] vararg) {
        return new LocaleList(vararg);
    }

    public static FileSystemException newFileSystemException(String file) {
        return new FileSystemException(file);
    }

    /**
     * Arguments reach the constructor in the same order: the failing path, a second path involved,
     * then a reason text.
     */
    public static FileSystemException newFileSystemException(String file, String other, String reason) {
        return new FileSystemException(file, other, reason);
    }

    public static FileSystemLoopException newFileSystemLoopException(String file) {
        return new FileSystemLoopException(file);
    }

    public static NoSuchFileException newNoSuchFileException(String file, String other, String reason) {
        return new NoSuchFileException(file, other, reason);
    }
}
