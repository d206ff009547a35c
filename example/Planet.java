/*
 * Shows the lookups that the processor generates for an enum: by ordinal, by name with or without
 * a default, by the code field, and by the label() method.
 */
import host.anzo.commons.annotations.processors.ExtendedEnum;

/**
 * Example enum: the processor adds name, field ({@code code}) and method ({@code label()}) caches.
 */
@ExtendedEnum(cacheKeys = {"code", "label()"})
public enum Planet {
    MERCURY(1), VENUS(2), EARTH(3);

    private final int code;

    Planet(final int code) {
        this.code = code;
    }

    public String label() {
        return name().toLowerCase();
    }

    public static void main(final String[] args) {
        System.out.println("getValues() = " + getValues());
        // Looks up by ordinal, so 2 gives EARTH, not VENUS, whose code is 2.
        System.out.println("getValue(2) = " + getValue(2));
        System.out.println("getValueOf(\"VENUS\") = " + getValueOf("VENUS"));
        // PLUTO is no constant, so the default EARTH is returned.
        System.out.println("getValueOf(\"PLUTO\", EARTH) = " + getValueOf("PLUTO", EARTH));
        System.out.println("getValueOfCode(1) = " + getValueOfCode(1));
        // Labels are lower-cased names, so "earth" finds EARTH.
        System.out.println("getValueOfLabel(\"earth\") = " + getValueOfLabel("earth"));
        System.out.println("MERCURY.getValueOfLabelInternal(\"mars\") = " + MERCURY.getValueOfLabelInternal("mars"));
    }
}
