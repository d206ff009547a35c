package host.anzo.commons.processors;

import com.sun.source.util.Trees;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Names;

import java.lang.reflect.Method;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.SourceVersion;
import javax.tools.Diagnostic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for custom annotation processors using the javac's `TreeMaker`, `Trees`, and `Names`.
 * Provides utility methods that work with javac's AST.
 * Includes a check to unwrap JetBrains' ProcessingEnvironment wrapper if present.
 */
public abstract class CommonProcessor extends AbstractProcessor {

    /**
     * Set only when init reaches a JavacProcessingEnvironment; otherwise maker, trees and names
     * stay null and the AST helpers below throw NullPointerException.
     */
    protected TreeMaker maker;
    protected Trees trees;
    protected Messager messager;
    protected Names names;

    @Override
    public SourceVersion getSupportedSourceVersion() {
        // Supports the latest source version by default
        // Subclasses can override if specific version is needed
        return SourceVersion.latest();
    }

    @Override
    public synchronized void init(ProcessingEnvironment procEnv) {
        // Must run first; AbstractProcessor.init rejects a second call with IllegalStateException,
        // and the Messager comes from the environment as passed in.
        super.init(procEnv); // Keep the original environment for the Messager
        this.messager = procEnv.getMessager();

        // Try to unwrap the environment if it's a JetBrains wrapper
        // The variable passed to init() often holds the (potentially wrapped) environment.
        // We need the JavacProcessingEnvironment instance.
        ProcessingEnvironment unwrappedProcEnv = tryUnwrapJetBrainsProcEnv(procEnv);

        // If unwrapping fell back to the wrapper itself, this test fails and only an error is
        // reported.
        if (unwrappedProcEnv instanceof JavacProcessingEnvironment javacEnv) {
            // If we successfully got or identified a JavacProcessingEnvironment
            this.maker = TreeMaker.instance(javacEnv.getContext());
            this.trees = Trees.instance(javacEnv);
            this.names = Names.instance(javacEnv.getContext());
        } else {
            // Log an error if the environment is still not the expected type
            logError("Could not obtain JavacProcessingEnvironment. "
                    + "Annotation processing might not work correctly. "
                    + "Original env: " + procEnv.getClass().getName());
        }
    }

    /**
     * Checks if a field with the specified name already exists in the given class declaration.
     *
     * @param classDecl The class declaration to check.
     * @param fieldName The name of the field to look for.
     * @return true if a field with the given name exists, false otherwise.
     */
    protected boolean fieldExists(@NotNull JCTree.JCClassDecl classDecl, String fieldName) {
        // Looks only at direct members of this class body, by name alone, whatever the field's
        // type.
        return classDecl.defs.stream()
                .anyMatch(def -> def instanceof JCTree.JCVariableDecl
                        && ((JCTree.JCVariableDecl) def).getName().contentEquals(fieldName));
    }

    /**
     * Checks if a method with the specified name already exists in the given class declaration.
     *
     * @param classDecl  The class declaration to check.
     * @param methodName The name of the method to look for.
     * @return true if a method with the given name exists, false otherwise.
     */
    protected boolean methodExists(@NotNull JCTree.JCClassDecl classDecl, String methodName) {
        // Matches by name only, so any overload counts.
        return classDecl.defs.stream()
                .anyMatch(def -> def instanceof JCTree.JCMethodDecl
                        && ((JCTree.JCMethodDecl) def).getName().contentEquals(methodName));
    }

    /**
     * Checks if a method with the specified name and parameter count exists.
     */
    protected boolean methodExists(@NotNull JCTree.JCClassDecl classDecl, String methodName, int paramCount) {
        // Only the count is compared, so foo(int) and foo(String) both match paramCount 1.
        return classDecl.defs.stream()
                .anyMatch(def -> def instanceof JCTree.JCMethodDecl
                        && ((JCTree.JCMethodDecl) def).getName().contentEquals(methodName)
                        && ((JCTree.JCMethodDecl) def).getParameters().size() == paramCount);
    }

    /**
     * Creates a JCExpression for a qualified name like "java.util.List", assuming no generics.
     *
     * @param pos      The source position for the new AST nodes.
     * @param fullName The fully qualified name (e.g., "java.util.List").
     * @return A JCExpression representing the qualified name identifier/select chain.
     */
    protected JCTree.JCExpression createQualifiedName(final int pos, @NotNull String fullName) {
        // The dot is escaped because split takes a regex. "java.util.List" becomes
        // Select(Select(Ident(java), util), List), and a name without dots becomes a single Ident.
        String[] parts = fullName.split("\\.");
        JCTree.JCExpression expr = maker.at(pos).Ident(names.fromString(parts[0]));
        for (int i = 1; i < parts.length; i++) {
            expr = maker.at(pos).Select(expr, names.fromString(parts[i]));
        }
        return expr;
    }

    /**
     * Finds the JCExpression representing the type of a field in the given class declaration.
     *
     * @param classDecl The class declaration to search within.
     * @param fieldName The name of the field whose type is needed.
     * @return The JCExpression for the field's type, or null if the field is not found.
     */
    @Nullable
    protected JCTree.JCExpression findFieldType(@NotNull JCTree.JCClassDecl classDecl, String fieldName) {
        for (JCTree def : classDecl.defs) {
            if (def instanceof JCTree.JCVariableDecl field) {
                if (field.name.contentEquals(fieldName)) {
                    // The field's own type node is returned, not a fresh one.
                    return field.vartype; // Return the type expression AST node
                }
            }
        }
        return null; // Field not found
    }

    /**
     * Helper to capitalize the first letter of a string.
     */
    @NotNull
    protected String capitalize(@NotNull String str) {
        // An empty string throws StringIndexOutOfBoundsException from substring(0, 1); "name"
        // gives "Name".
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Helper to get the JCExpression for the boxed type for a given JCExpression.
     * Returns the original expression if it's not a primitive type.
     * The boxed type's nodes are placed at the source position {@code pos}.
     */
    @NotNull
    protected JCTree.JCExpression getBoxedType(@NotNull JCTree.JCExpression primitiveOrRefType, final int pos) {
        // Only primitive type trees are boxed. Boxed names are fully qualified, so the generated
        // code needs no imports.
        if (primitiveOrRefType instanceof JCTree.JCPrimitiveTypeTree primitiveTypeTree) {
            return switch (primitiveTypeTree.typetag) {
                case BYTE -> createQualifiedName(pos, "java.lang.Byte");
                case SHORT -> createQualifiedName(pos, "java.lang.Short");
                case INT -> createQualifiedName(pos, "java.lang.Integer");
                case LONG -> createQualifiedName(pos, "java.lang.Long");
                case FLOAT -> createQualifiedName(pos, "java.lang.Float");
                case DOUBLE -> createQualifiedName(pos, "java.lang.Double");
                case CHAR -> createQualifiedName(pos, "java.lang.Character");
                case BOOLEAN -> createQualifiedName(pos, "java.lang.Boolean");
                default -> primitiveOrRefType; // Tags without a boxed type (e.g. VOID)
            };
        }
        return primitiveOrRefType; // Not a primitive, return original type
    }

    /**
     * Attempts to obtain the underlying JavacProcessingEnvironment from a potentially
     * wrapped environment provided by JetBrains tools (like in IntelliJ IDEA).
     * Returns the original object if no specific JetBrains wrapper is detected or unwrapping fails.
     */
    private static <T> T tryUnwrapJetBrainsProcEnv(T procEnv) {
        // Null marks failure. A missing class, a missing method, a null class loader, an
        // invocation error or a failed cast all land in the catch, and the input comes back
        // unchanged.
        T result = null; // Stays null if unwrapping fails
        try {
            // Use the APIWrappers class, which seems to manage these wrappers
            Class<?> wrappersClass = procEnv.getClass().getClassLoader()
                    .loadClass("org.jetbrains.jps.javac.APIWrappers");

            // Look for the static unwrap method
            Method unwrapMethod = wrappersClass.getDeclaredMethod("unwrap", Class.class, Object.class);

            // Call it statically, passing the class we want (ProcessingEnvironment) and the object
            result = (T) ProcessingEnvironment.class.cast(unwrapMethod.invoke(null, ProcessingEnvironment.class, procEnv));
        } catch (Throwable ignored) {
        }

        // Return the unwrapped object if successful, otherwise the original object
        return result != null ? result : procEnv;
    }

    /**
     * Helper to log messages using the Messager.
     *
     * @param msg The message to log.
     */
    protected void log(String msg) {
        // The messager is null only before init has run.
        if (messager != null) {
            messager.printMessage(Diagnostic.Kind.NOTE, "[" + getClass().getSimpleName() + "] " + msg);
        } else {
            // Fallback if messager isn't initialized
            System.out.println("NOTE: [" + getClass().getSimpleName() + "] " + msg + " (Messager not initialized)");
        }
    }

    /**
     * Helper to log error messages using the Messager.
     *
     * @param msg The error message to log.
     */
    protected void logError(String msg) {
        if (messager != null) {
            // An ERROR diagnostic makes the compilation fail, unlike NOTE and WARNING.
            messager.printMessage(Diagnostic.Kind.ERROR, "[" + getClass().getSimpleName() + "] " + msg);
        } else {
            System.err.println("ERROR: [" + getClass().getSimpleName() + "] " + msg + " (Messager not initialized)");
        }
    }

    /**
     * Helper to log warning messages using the Messager.
     *
     * @param msg The warning message to log.
     */
    protected void logWarn(String msg) {
        if (messager != null) {
            messager.printMessage(Diagnostic.Kind.WARNING, "[" + getClass().getSimpleName() + "] " + msg);
        } else {
            // Fallback if messager isn't initialized
            System.out.println("WARN: [" + getClass().getSimpleName() + "] " + msg + " (Messager not initialized)");
        }
    }
}
