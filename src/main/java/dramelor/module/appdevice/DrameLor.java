/*
 * Holds the state of one screen start while it is built. from stores the calling activity, a fresh
 * intent and reset animation ids in static fields. The per-screen builders put extras into that
 * shared intent, and go hands everything to DrameLorIndex.go. Because the state is static and
 * shared, two builds must not interleave: a second from before go replaces the first one's
 * activity and intent.
 */
package dramelor.module.appdevice;

import android.app.Activity;
import android.content.Intent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import dramelor.DrameLorIndex;

/**
 * The device module's router: from(activity).toXActivity().setKey(value).go() starts a screen with
 * plain intent extras; inject(target) fills the target's fields from them (see DrameLorIndex).
 */
public final class DrameLor {
    /**
     * Package-visible so the To…Activity builders write their extras straight into it; it is null
     * until the first from.
     */
    static Intent intent;
    /**
     * -1 means no transition, because DrameLorIndex.go sets one only when both ids are
     * non-negative.
     */
    static int enterAnim = -1;
    static int exitAnim = -1;
    private static Activity context;

    /** Marks a field filled from the extra of the same name (or of the given key). */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Extra {
        String value() default "";
    }

    private DrameLor() {
    }

    /**
     * Must come before any builder setter, because the setters write into intent.
     */
    public static ToActivity from(Activity activity) {
        context = activity;
        intent = new Intent();
        enterAnim = -1;
        exitAnim = -1;
        return new ToActivity();
    }

    public static void inject(Object target) {
        DrameLorIndex.inject(target, null);
    }

    /**
     * -1 as requestCode makes this a plain start rather than one for a result.
     */
    static void go(Class<?> target) {
        go(target, -1);
    }

    static void go(Class<?> target, int requestCode) {
        DrameLorIndex.go(context, intent, target, requestCode, enterAnim, exitAnim);
        // Drops the activity reference, so every go needs its own from; the intent stays until the
        // next from replaces it.
        context = null;
    }
}
