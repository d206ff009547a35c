package host.anzo.commons.annotations.processors;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks an enum for {@code host.anzo.commons.processors.ExtendedEnumProcessor}, which adds
 * lookup caches and getters to it.
 */
@Target(ElementType.TYPE)
public @interface ExtendedEnum {

    /**
     * Names of fields, or of zero-argument methods written with a trailing {@code ()}, whose
     * values key an extra cache and its {@code getValueOf<Name>} getters.
     */
    String[] cacheKeys() default {};
}
