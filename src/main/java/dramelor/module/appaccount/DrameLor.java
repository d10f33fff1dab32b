/*
 * Lets account screens fill their fields from their own intent. It hands the target to
 * DrameLorIndex.inject with null extras, so the target's own intent is read.
 */
package dramelor.module.appaccount;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import dramelor.DrameLorIndex;

/** The account module's router: inject(target) fills the target's fields from its intent extras. */
public final class DrameLor {
    /** Marks a field filled from the String or Boolean extra of the given key. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Attribute {
        /**
         * Both keys default to the empty string. Filling goes through DrameLorIndex.inject, which
         * uses its extras table or a generated injector, not this annotation.
         */
        String stringKey() default "";

        String booleanKey() default "";
    }

    private DrameLor() {
    }

    /**
     * The target must be an Activity unless it has a generated injector, since null extras means
     * its own intent is read.
     */
    public static void inject(Object target) {
        DrameLorIndex.inject(target, null);
    }
}
