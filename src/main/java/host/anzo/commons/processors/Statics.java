/*
 * Holds a shared string constant giving an annotation's fully qualified name.
 */
package host.anzo.commons.processors;

public class Statics {

    /**
     * Dot-separated, so createQualifiedName can split it into a select chain.
     */
    public static final String EXTENDED_ENUM_ANNOTATION_PATH = "host.anzo.commons.annotations.processors.ExtendedEnum";
}
