package host.anzo.commons.processors;

import static host.anzo.commons.processors.ExtendedEnumProcessorTest.COLOR;
import static host.anzo.commons.processors.ExtendedEnumProcessorTest.call;
import static host.anzo.commons.processors.ExtendedEnumProcessorTest.compile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.anzo.commons.processors.ExtendedEnumProcessorTest.Compiled;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;

import org.jetbrains.jps.javac.APIWrappers;
import org.junit.jupiter.api.Test;

/**
 * Runs the processor in javac with its environment wrapped, as an IDE build or another host does.
 */
class CommonProcessorTest {

    /**
     * The processor, its init handed the environment as the given host wraps it.
     */
    @SupportedAnnotationTypes(Statics.EXTENDED_ENUM_ANNOTATION_PATH)
    private static final class HandedOver extends ExtendedEnumProcessor {

        private final UnaryOperator<ProcessingEnvironment> host;

        /**
         * Makes the processor for that host.
         */
        HandedOver(final UnaryOperator<ProcessingEnvironment> host) {
            this.host = host;
        }

        /**
         * Initialises the processor with the environment as the host wraps it.
         */
        @Override
        public synchronized void init(final ProcessingEnvironment procEnv) {
            super.init(this.host.apply(procEnv));
        }
    }

    /**
     * An IDE-wrapped environment is unwrapped and the members are generated; one that is not
     * javac's and cannot be unwrapped fails the compilation.
     */
    @Test
    void wrappedEnvironments() throws Exception {
        final Compiled ide = compile(List.of(new HandedOver(env -> APIWrappers.wrap(ProcessingEnvironment.class, env))), "Color", COLOR);
        assertTrue(ide.success(), ide.messages());
        final Class<?> type = ide.load("Color");
        assertEquals(type.getEnumConstants()[1], call(type, null, "getValueOfCode", 2));

        final Compiled foreign = compile(List.of(new HandedOver(env -> (ProcessingEnvironment) Proxy.newProxyInstance(
                CommonProcessorTest.class.getClassLoader(), new Class<?>[]{ProcessingEnvironment.class},
                (proxy, method, args) -> method.invoke(env, args)))), "Color", COLOR);
        assertFalse(foreign.success());
        assertTrue(foreign.messages().contains("Could not obtain JavacProcessingEnvironment."), foreign.messages());
        assertTrue(foreign.messages().contains("Processor essentials not initialized. Skipping processing."), foreign.messages());
    }
}
