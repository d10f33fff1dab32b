/*
 * Keeps the scene module's build state in static fields. from sets the activity, a fresh intent
 * and -1 animation ids, the ToAddSceneActivity setters add extras to that intent, and go starts
 * the screen through DrameLorIndex.go. Builds must not interleave, because a second from replaces
 * the shared state.
 */
package dramelor.module.appscene;

import android.app.Activity;
import android.content.Intent;

import dramelor.DrameLorIndex;

/**
 * The scene module's router: from(activity).toAddSceneActivity().setIsEdit(..).setScene(..).go()
 * starts a screen with plain intent extras; inject(target) fills the target's fields from them.
 */
public final class DrameLor {
    /**
     * Package-visible so the builders write into it directly; it is null until the first from.
     */
    static Intent intent;
    static int enterAnim = -1;
    static int exitAnim = -1;
    private static Activity context;

    private DrameLor() {
    }

    /**
     * Must come before any setter, because the setters write into intent.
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

    static void go(Class<?> target) {
        go(target, -1);
    }

    static void go(Class<?> target, int requestCode) {
        DrameLorIndex.go(context, intent, target, requestCode, enterAnim, exitAnim);
        // Drops the activity reference, so a second go needs a new from.
        context = null;
    }
}
