package host.anzo.commons.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.processing.Processor;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the processor in javac on enums of the tests' own and calls what it generated.
 */
class ExtendedEnumProcessorTest {

    /**
     * An enum with a primitive field key and a zero-argument method key.
     */
    static final String COLOR = """
            @host.anzo.commons.annotations.processors.ExtendedEnum(cacheKeys = {"code", "label()"})
            public enum Color {
                RED(1), GREEN(2), BLUE(3);
                private final int code;
                Color(final int code) { this.code = code; }
                public String label() { return name().toLowerCase(); }
            }
            """;

    private static Compiled color;
    private static Object red;
    private static Object blue;

    /**
     * The outcome of one compilation: whether it succeeded, what javac printed, and its classes.
     */
    record Compiled(boolean success, String messages, ClassLoader loader) {

        /**
         * Loads a compiled class by its binary name.
         */
        Class<?> load(final String name) throws ClassNotFoundException {
            return this.loader.loadClass(name);
        }
    }

    /**
     * Compiles one source with the in-process javac, its processor path being the test class
     * path unless processors are given.
     */
    static Compiled compile(final List<Processor> processors, final String className, final String source,
                            final String... options) throws Exception {
        final Path out = Files.createTempDirectory("javac");
        final List<String> args = new ArrayList<>(List.of("-d", out.toString(), "-classpath", System.getProperty("java.class.path")));
        args.addAll(List.of(options));
        final JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///" + className + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(final boolean ignoreEncodingErrors) {
                return source;
            }
        };
        final StringWriter messages = new StringWriter();
        final JavaCompiler.CompilationTask task = ToolProvider.getSystemJavaCompiler().getTask(messages, null, null, args, null, List.of(file));
        if (processors != null) {
            task.setProcessors(processors);
        }
        final boolean success = task.call();
        return new Compiled(success, messages.toString(), new URLClassLoader(new URL[]{out.toUri().toURL()}, ExtendedEnumProcessorTest.class.getClassLoader()));
    }

    /**
     * Calls the public method of that name and argument count on the target, or statically.
     */
    static Object call(final Class<?> type, final Object target, final String name, final Object... args) throws Exception {
        final Method method = Arrays.stream(type.getMethods())
                                    .filter(m -> m.getName().equals(name) && m.getParameterCount() == args.length)
                                    .findFirst().orElseThrow();
        return method.invoke(target, args);
    }

    /**
     * Compiles the shared enum once, with the processor found by javac itself.
     */
    @BeforeAll
    static void compileColor() throws Exception {
        color = compile(null, "Color", COLOR);
        assertTrue(color.success(), color.messages());
        final Object[] constants = color.load("Color").getEnumConstants();
        red = constants[0];
        blue = constants[2];
    }

    /**
     * javac finds the processor through its service file, and the list cache answers by ordinal.
     */
    @Test
    void listCache() throws Exception {
        final Class<?> type = color.load("Color");
        assertEquals(blue, call(type, null, "getValue", 2));
        assertEquals(blue, call(type, red, "getValueInternal", 2));
        assertEquals(List.of(type.getEnumConstants()), call(type, null, "getValues"));
        assertEquals(List.of(type.getEnumConstants()), call(type, red, "getValuesInternal"));
    }

    /**
     * The name cache finds constants by name, and gives null or the default for an unknown name.
     */
    @Test
    void nameCache() throws Exception {
        final Class<?> type = color.load("Color");
        assertEquals(blue, call(type, null, "getValueOf", "BLUE"));
        assertNull(call(type, null, "getValueOf", "PINK"));
        assertEquals(red, call(type, null, "getValueOf", "PINK", red));
        assertEquals(blue, call(type, red, "getValueOfInternal", "BLUE"));
        assertEquals(red, call(type, blue, "getValueOfInternal", "PINK", red));
    }

    /**
     * A primitive field key is boxed in its getters, and a method key is read through the method.
     */
    @Test
    void keyCaches() throws Exception {
        final Class<?> type = color.load("Color");
        assertEquals(blue, type.getMethod("getValueOfCode", Integer.class).invoke(null, 3));
        assertEquals(red, call(type, null, "getValueOfCode", 9, red));
        assertEquals(blue, call(type, red, "getValueOfCodeInternal", 3));
        assertEquals(red, call(type, blue, "getValueOfCodeInternal", 9, red));
        assertEquals(blue, type.getMethod("getValueOfLabel", String.class).invoke(null, "blue"));
        assertEquals(red, call(type, null, "getValueOfLabel", "pink", red));
        assertEquals(blue, call(type, red, "getValueOfLabelInternal", "blue"));
        assertEquals(red, call(type, blue, "getValueOfLabelInternal", "pink", red));
    }

    /**
     * In a nested enum with a static block of its own, a hand-written getValue is kept and the
     * rest is generated and filled.
     */
    @Test
    void handWrittenMembersKeptInNestedEnum() throws Exception {
        final Compiled outer = compile(null, "Outer", """
                public class Outer {
                    @host.anzo.commons.annotations.processors.ExtendedEnum
                    public enum Inner {
                        A, B;
                        public static final java.util.List<String> SEEN = new java.util.ArrayList<>();
                        static { SEEN.add("own block"); }
                        public static Inner getValue(final int ordinal) { return A; }
                    }
                }
                """);
        assertTrue(outer.success(), outer.messages());
        final Class<?> type = outer.load("Outer$Inner");
        final Object a = type.getEnumConstants()[0];
        final Object b = type.getEnumConstants()[1];
        assertEquals(a, call(type, null, "getValue", 1));
        assertEquals(a, call(type, b, "getValueInternal", 1));
        assertEquals(b, call(type, null, "getValueOf", "B"));
        assertEquals(List.of("own block"), type.getField("SEEN").get(null));
    }

    /**
     * A non-enum is warned of and left alone; a key naming no field, no method or a method with
     * arguments fails the compilation naming it.
     */
    @Test
    void misuseReported() throws Exception {
        final Compiled plain = compile(null, "Plain", "@host.anzo.commons.annotations.processors.ExtendedEnum public class Plain {}");
        assertTrue(plain.success(), plain.messages());
        assertTrue(plain.messages().contains("warning: [ExtendedEnumProcessor] @ExtendedEnum applied to non-enum: Plain"), plain.messages());
        assertThrows(NoSuchMethodException.class, () -> plain.load("Plain").getMethod("getValues"));

        final Compiled bad = compile(null, "Bad", """
                @host.anzo.commons.annotations.processors.ExtendedEnum(cacheKeys = {"nope", "gone()", "sized()"})
                public enum Bad {
                    A;
                    public int sized(final int size) { return size; }
                }
                """);
        assertFalse(bad.success());
        assertTrue(bad.messages().contains("In enum Bad, field 'nope' not found for @ExtendedEnum cacheKey."), bad.messages());
        assertTrue(bad.messages().contains("In enum Bad, method 'gone' not found for @ExtendedEnum cacheKey."), bad.messages());
        assertTrue(bad.messages().contains("In enum Bad, method 'sized' not found for @ExtendedEnum cacheKey."), bad.messages());
    }

    /**
     * The verbose option notes each enum, each put statement and the rewritten source; without it
     * nothing is noted.
     */
    @Test
    void verboseNotes() throws Exception {
        final Compiled verbose = compile(null, "Color", COLOR, "-ACommonsCoreVerbose");
        assertTrue(verbose.success(), verbose.messages());
        assertTrue(verbose.messages().contains("Note: [ExtendedEnumProcessor] Processing Color"), verbose.messages());
        assertTrue(verbose.messages().contains("Creating put statement: cacheMap.put(enumConstant.name(), enumConstant)"), verbose.messages());
        assertTrue(verbose.messages().contains("Creating put statement: cacheMapByCode.put(enumConstant.code, enumConstant)"), verbose.messages());
        assertTrue(verbose.messages().contains("Creating put statement: cacheMapByLabel.put(enumConstant.label(), enumConstant)"), verbose.messages());
        assertTrue(verbose.messages().contains("public static Color getValueOfLabel(java.lang.String label) {"), verbose.messages());
        assertFalse(color.messages().contains("Note:"), color.messages());
    }
}
