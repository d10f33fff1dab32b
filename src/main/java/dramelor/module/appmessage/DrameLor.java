/*
 * Lets message screens fill their fields from their own intent. It passes null extras to
 * DrameLorIndex.inject.
 */
package dramelor.module.appmessage;

import dramelor.DrameLorIndex;

/** The message module's router: inject(target) fills the target's fields from its intent extras. */
public final class DrameLor {
    private DrameLor() {
    }

    /**
     * The target must be an Activity unless it has a generated injector.
     */
    public static void inject(Object target) {
        DrameLorIndex.inject(target, null);
    }
}
