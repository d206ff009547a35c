package host.anzo.commons.processors;

import com.google.auto.service.AutoService;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.util.TreePath;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.Name;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedOptions;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Java annotation processor that augments enum classes annotated with
 * {@link host.anzo.commons.annotations.processors.ExtendedEnum @ExtendedEnum}.
 *
 * <p>This processor adds the following features to annotated enums:</p>
 * <ul>
 * <li>A {@code List<ET> cacheList} field (where {@code ET} is the enum type)
 * initialized with all values of the enum.
 * </li>
 * <li>A {@code static getValue(int ordinal)} method to get an enum constant by its ordinal
 * from {@code cacheList}.
 * </li>
 * <li>An {@code public ET getValueInternal(int ordinal)} method that calls the static
 * {@code getValue(int ordinal)}.
 * </li>
 * <li>A {@code static getValues()} method to get the full {@code cacheList}.
 * </li>
 * <li>An {@code public List<ET> getValuesInternal()} method that calls the static
 * {@code getValues()}.
 * </li>
 * <li>A {@code Map<String, ET> cacheMap} field, populated with enum constant names as keys.
 * </li>
 * <li>A {@code static ET getValueOf(String name)} method to look up an enum constant
 * by its name from {@code cacheMap}.
 * </li>
 * <li>An {@code static ET getValueOf(String name, ET defaultValue)} method to look up an
 * enum constant by name, returning {@code defaultValue} if not found.
 * </li>
 * <li>(And their corresponding {@code public ...Internal} methods.)
 * </li>
 * <li>Additional {@code Map<K, ET> cacheMapByFieldName} and {@code static ET getValueOf(K keyName)}
 * (and its {@code defaultValue} overload) for fields or zero-argument methods specified in
 * the {@link host.anzo.commons.annotations.processors.ExtendedEnum#cacheKeys()} attribute.
 * Corresponding {@code public ...Internal} methods are also generated.
 * </li>
 * </ul>
 *
 * <p><b>Requirements for classes annotated with {@code @ExtendedEnum}:</b></p>
 * <ul>
 * <li>The class <em>must</em> be an enum.
 * </li>
 * <li>To use {@link host.anzo.commons.annotations.processors.ExtendedEnum#cacheKeys() cacheKeys},
 * specified fields ({@linkplain javax.lang.model.element.ElementKind#FIELD ElementKind.FIELD})
 * or methods ({@linkplain javax.lang.model.element.ElementKind#METHOD ElementKind.METHOD})
 * must exist in the enum class. Methods must also be zero-argument.
 * </li>
 * </ul>
 *
 * <p>This processor uses {@link CommonProcessor CommonProcessor} as a base.
 */
@SupportedOptions("CommonsCoreVerbose")
@SupportedAnnotationTypes(Statics.EXTENDED_ENUM_ANNOTATION_PATH)
@AutoService(Processor.class)
public class ExtendedEnumProcessor extends CommonProcessor {

    /**
     * Set from the {@code CommonsCoreVerbose} option; when true, each enum, each put statement
     * and the rewritten compilation unit are logged.
     */
    private boolean isVerbose;

    /**
     * Processes classes annotated with {@code @ExtendedEnum}.
     * This method iterates over all elements annotated with {@code @ExtendedEnum},
     * generates the requested utility methods and fields, and adds them to the
     * AST of the annotated enum.
     *
     * <p>The processor adds:</p>
     * <ul>
     * <li>A {@code cacheList} field.
     * </li>
     * <li>{@code getValue(int)}/{@code getValueInternal(int)} for list access.
     * </li>
     * <li>{@code getValues()}/{@code getValuesInternal()} for list access.
     * </li>
     * <li>A {@code cacheMap} field.
     * </li>
     * <li>{@code getValueOf(String)} and {@code getValueOf(String, ET)}
     * (and internal versions) for map access.
     * </li>
     * <li>If {@link ExtendedEnum#cacheKeys()} is specified, it adds the
     * corresponding maps and accessor methods.
     * </li>
     * </ul>
     * <p>If not already present, it will add fields and methods.
     * If {@code cacheKeys} are present, it will try to locate corresponding
     * fields or zero-argument methods. Access to these keys must be via
     * field reference or a zero-argument method call.
     * </p>
     *
     * @param annotations The set of annotation types requested to be processed (should contain {@code host.anzo.commons.annotations.processors.ExtendedEnum}).
     * @param roundEnv Environment for information about the current and prior round.
     * @return {@code false} as this processor does not claim the annotation.
     */
    @Override
    public boolean process(final Set<? extends TypeElement> annotations, final RoundEnvironment roundEnv) {
        // --- Initial Checks ---

        if (this.maker == null || this.trees == null || this.names == null)
        {
            // Without the javac tree maker, trees and names utilities, no nodes can be built, so
            // the whole round is skipped.
            logError("Processor essentials not initialized. Skipping processing.");
            return false;
        }

        // If processing is over or there's nothing to process.
        if (roundEnv.processingOver() || annotations.isEmpty()) {
            return false;
        }

        // Resolving by name returns null if the annotation type is not on the compilation
        // classpath.
        final TypeElement extendedEnumAnnotation = processingEnv.getElementUtils()
                                                                .getTypeElement(Statics.EXTENDED_ENUM_ANNOTATION_PATH);
        if (extendedEnumAnnotation == null) { // Should ideally not happen if @SupportedAnnotationTypes is correct
            logError("Could not resolve host.anzo.commons.annotations.processors.ExtendedEnum annotation.");
            return false;
        }

        // Check if the processor should log additional details
        this.isVerbose = processingEnv.getOptions().containsKey("CommonsCoreVerbose");

        // Iterate over all elements annotated with @ExtendedEnum
        for (final Element classElement : roundEnv.getElementsAnnotatedWith(extendedEnumAnnotation)) {
            // Ensure the annotated element is an enum
            if (classElement.getKind() != ElementKind.ENUM) {
                logWarn("@" + extendedEnumAnnotation.getSimpleName() + " applied to non-enum: " + classElement.getSimpleName());
                // A non-enum has no values() or ordinal, so it is skipped with a warning and
                // processing continues.
                continue;
            }

            // No tree path exists when the element has no source in this compilation. Such an
            // element cannot be modified and is skipped.
            final TreePath path = this.trees.getPath(classElement);
            if (path == null) {
                logWarn("Could not get TreePath for element: " + classElement.getSimpleName());
                continue;
            }

            if (isVerbose) {
                log("Processing " + classElement.getSimpleName());
            }

            final CompilationUnitTree cuTree = path.getCompilationUnit();
            if (cuTree == null) {
                logWarn("Could not get CompilationUnitTree for element: " + classElement.getSimpleName());
                continue;
            }

            // These casts rely on the tree being javac's own implementation, so the processor only
            // works when javac is running it.
            final JCTree.JCCompilationUnit compilationUnit = (JCTree.JCCompilationUnit) cuTree;
            final JCTree.JCClassDecl classDecl = (JCTree.JCClassDecl) path.getLeaf();
            // Every generated node uses the position of the enum declaration. Diagnostics about
            // generated code therefore point at the enum's declaration line.
            final int currentPos = classDecl.pos; // Position for new AST nodes

            // The list members come first, and the map members with their put statements follow.
            // Each helper appends to the end of the class body.
            addCacheListField(classDecl, currentPos);
            addGetValueByOrdinalMethod(classDecl, currentPos);
            addGetValueByOrdinalInternalMethod(classDecl, currentPos);
            addGetValuesMethod(classDecl, currentPos);
            addGetValuesInternalMethod(classDecl, currentPos);

            // List to collect all 'put' statements for initializing the caches.
            final List<JCTree.JCStatement> collectedPutStatements = new ArrayList<>();

            // Add the default cacheMap (keyed by name) and collect its put statement
            addNameCacheAndCollectPuts(classDecl, collectedPutStatements, currentPos);

            // Process custom cacheKeys from the @ExtendedEnum annotation
            processCacheKeysAndCollectPuts(classElement, classDecl, collectedPutStatements, currentPos);


            // This check is always true, because the name cache always adds one put statement. The
            // loop below is therefore generated for every processed enum, even when cacheKeys is
            // empty.
            if (!collectedPutStatements.isEmpty()) {
                // Type of the enum (e.g., MyEnum)
                final JCTree.JCIdent enumType = this.maker.Ident(classDecl.name);

                // Create 'ET' for 'enumConstant'
                final Name loopVarName = this.names.fromString("enumConstant");

                // Loop variable declaration
                final JCTree.JCVariableDecl loopVar = this.maker.at(currentPos)
                                                                .VarDef(this.maker.Modifiers(0L), loopVarName, enumType, null);

                // The collection to iterate over (e.g., MyEnum.values())
                final JCTree.JCExpression iterable = this.maker.at(currentPos)
                                                               .Apply(com.sun.tools.javac.util.List.nil(),
                                                                      this.maker.at(currentPos).Select(enumType, this.names.fromString("values")),
                                                                      com.sun.tools.javac.util.List.nil());

                // Loop body: all collected 'put' statements
                final JCTree.JCBlock loopBody = this.maker.at(currentPos).Block(0L, com.sun.tools.javac.util.List.from(collectedPutStatements));

                // The foreach loop statement
                final JCTree.JCEnhancedForLoop foreachLoop = this.maker.at(currentPos)
                                                                       .ForeachLoop(loopVar, iterable, loopBody);

                // Add the loop to the static initializer block
                addToStaticInitializer(classDecl, foreachLoop);
            }

            // The tree is printed after all members are appended, so the output shows the final
            // generated form.
            if (isVerbose) {
                // Print the modified CompilationUnit significant tree
                printCompilationUnitAst(compilationUnit);
            }
        }

        // Returning false allows other processors to process the annotation.
        return false;
    }

    /**
     * Appends a static initializer block holding the given statement to the end of the class
     * body. Static initialisation runs in textual order, so the block runs once the generated
     * cache fields before it are initialised, and after any static block of the enum's own.
     *
     * @param classDecl The enum class declaration (AST node) to modify.
     * @param statement The statement to run when the enum is initialised.
     */
    private void addToStaticInitializer(final JCTree.JCClassDecl classDecl, final JCTree.JCStatement statement) {
        classDecl.defs = classDecl.defs.append(this.maker.at(statement.pos)
                                                         .Block(Flags.STATIC, com.sun.tools.javac.util.List.of(statement)));
    }

    /**
     * Logs the source form of the compilation unit as rewritten by this processor.
     *
     * @param compilationUnit The compilation unit holding the processed enum.
     */
    private void printCompilationUnitAst(final JCTree.JCCompilationUnit compilationUnit) {
        log("Rewritten " + compilationUnit.sourcefile.getName() + ":\n" + compilationUnit);
    }


    // --------------------------------------------------------------------
    // Method for default cacheMap keyed by the enum constant name
    // --------------------------------------------------------------------

    /**
     * Adds the default {@code cacheMap} field (keyed by the enum constant's {@code name()})
     * and its associated {@code getValueOf} methods to the enum, if not already present.
     * The respective {@code put} statement is collected into the provided list.
     *
     * @param classDecl The enum class declaration.
     * @param collectedPutStatements The list to collect the 'put' statement for this default cache.
     * @param currentPos The source position for new AST nodes.
     */
    private void addNameCacheAndCollectPuts(final JCTree.JCClassDecl classDecl,
                                            final List<JCTree.JCStatement> collectedPutStatements,
                                            final int currentPos) {
        final String mapFieldName = "cacheMap"; // Field name for this default map
        final String accessorName = "name";     // Enum's 'name' method
        final JCTree.JCExpression keyType = createQualifiedName(currentPos, "java.lang.String"); // Key type for this default map
        final String getterMethodName = "getValueOf";

        // Add 'cacheMap' field if it doesn't already exist
        if (!fieldExists(classDecl, mapFieldName)) {
            addCacheMapField(classDecl, keyType, mapFieldName, currentPos);
        }

        // Add 'getValueOf(String)' and 'getValueOf(String, ET)' methods
        if (!methodExists(classDecl, getterMethodName, 1)) {
            addCacheMapValueGetterMethod(classDecl, accessorName, keyType, getterMethodName, mapFieldName, false, currentPos);
            // The Internal variant is only attempted when the static one was generated here. If
            // the static method was written by hand, no Internal wrapper is added for it.
            addCacheMapValueGetterInternalMethod(classDecl, accessorName, keyType, getterMethodName, false, currentPos);
        }

        if (!methodExists(classDecl, getterMethodName, 2)) {
            addCacheMapValueGetterMethod(classDecl, accessorName, keyType, getterMethodName, mapFieldName, true, currentPos);
            addCacheMapValueGetterInternalMethod(classDecl, accessorName, keyType, getterMethodName, true, currentPos);
        }

        // Always collect the put statement for the 'cacheMap' keyed by name()
        // This ensures that the base 'name' cache is populated.
        final JCTree.JCStatement putStmt = createCacheMapPutStatement(names.fromString("enumConstant"), accessorName, mapFieldName, true, currentPos);
        collectedPutStatements.add(putStmt);
    }

    /**
     * Helper for custom cacheKeys defined in the annotation.
     * Adds a specific {@code cacheMapBy<Accessor>} field,
     * its associated {@code getValueOf<Accessor>} methods, and collects its 'put' statement.
     *
     * @param classDecl The enum class declaration.
     * @param accessorName The name of the field or method to access.
     * @param keyType JCTree.JCExpression for the key type.
     * @param mapFieldName Name for the cache map field.
     * @param getterMethodName Name for the static getter method.
     * @param isMethod Whether the accessorName is a method.
     * @param collectedPutStatements List to collect the 'put' statement.
     * @param currentPos Source position for AST nodes.
     */
    private void addKeysCacheAndCollectPuts(final JCTree.JCClassDecl classDecl, final String accessorName,
                                            final JCTree.JCExpression keyType, final String mapFieldName,
                                            final String getterMethodName, final boolean isMethod,
                                            final List<JCTree.JCStatement> collectedPutStatements,
                                            final int currentPos) {
        // Add Map Field
        if (!fieldExists(classDecl, mapFieldName)) {
            // A map field declared by hand is reused as it is. Its key type must accept the
            // accessor's value, because the put statement below is collected either way.
            addCacheMapField(classDecl, keyType, mapFieldName, currentPos);
        }

        // Add Collect 'put' statement for populating the custom map
        final JCTree.JCStatement putStmt = createCacheMapPutStatement(this.names.fromString("enumConstant"), accessorName, mapFieldName, isMethod, currentPos);
        collectedPutStatements.add(putStmt);

        // Add Getter Methods
        // Add 'getValueOf<CustomKey>(KeyType)'
        if (!methodExists(classDecl, getterMethodName, 1)) {
            // The getter parameter takes the accessor's name. For a key "code", the generated
            // method is declared with a parameter named code of the boxed key type.
            addCacheMapValueGetterMethod(classDecl, accessorName, keyType, getterMethodName, mapFieldName, false, currentPos);
            addCacheMapValueGetterInternalMethod(classDecl, accessorName, keyType, getterMethodName, false, currentPos);
        }

        // Add 'getValueOf<CustomKey>(KeyType, ET)'
        if (!methodExists(classDecl, getterMethodName, 2)) {
            addCacheMapValueGetterMethod(classDecl, accessorName, keyType, getterMethodName, mapFieldName, true, currentPos);
            addCacheMapValueGetterInternalMethod(classDecl, accessorName, keyType, getterMethodName, true, currentPos);
        }
    }

    /**
     * Processes each discrete accessor string from {@link ExtendedEnum#cacheKeys()}
     * by delegating to {@link #addKeysCacheAndCollectPuts}.
     * These 'put' statements for custom cache initialization are collected.
     *
     * @param enumElement The element for the enum.
     * @param classDecl The enum class declaration for AST manipulation.
     * @param collectedPutStatements List to collect 'put' statements for custom caches.
     * @param pos Source position for AST nodes.
     */
    private void processCacheKeysAndCollectPuts(final Element enumElement, final JCTree.JCClassDecl classDecl,
                                                final List<JCTree.JCStatement> collectedPutStatements,
                                                final int pos) {
        // Retrieve the list of cacheKeys from the @ExtendedEnum annotation
        final Set<String> cacheKeys = getCacheKeyFieldNames(enumElement);

        for (final String cacheKeyName : cacheKeys) {
            // A trailing "()" marks a zero-argument method. For example, "code()" gives isMethod
            // true and cleanName "code", while "code" alone is treated as a field.
            final boolean isMethod = cacheKeyName.endsWith("()");
            // Subtracting 2 strips exactly the "()" suffix. An entry that is just "()" leaves an
            // empty name.
            final String cleanName = isMethod ? cacheKeyName.substring(0, cacheKeyName.length() - 2) : cacheKeyName;

            // Determine map field name and getter method name
            final String mapFieldName = "cacheMapBy" + capitalize(cleanName);
            // The map field and getter names are derived from cleanName, so "code" and "code()"
            // produce the same member names. Generation for the second one is skipped by the
            // existence checks, but its put statement is still collected.
            final String getterMethodName = "getValueOf" + capitalize(cleanName);

            // A failure for one key is logged and the loop moves on to the next key. Members and
            // put statements already added for that key before the failure stay in place.
            try {
                final JCTree.JCExpression keyType;
                if (isMethod) {
                    // A method's return type is read from the element model, while a field's type
                    // is read from the syntax tree of the class. A null from either lookup means
                    // the member was not found.
                    keyType = findMethodReturnType(enumElement, cleanName, pos);
                } else {
                    keyType = findFieldType(classDecl, cleanName);
                }

                // A missing field or method adds no map, getter or put statement for that key.
                // Processing continues with the remaining keys.
                if (keyType == null) {
                    logError("In enum " + classDecl.name.toString() + ", " + (isMethod ? "method '" : "field '") +
                                     cleanName + "' not found for @ExtendedEnum cacheKey.");
                    continue;
                }

                // Map type arguments cannot be primitive, so a key of type int is declared as
                // Integer. The boxed type is also used for the generated getter parameters, so
                // callers pass an Integer, not an int.
                final JCTree.JCExpression mapKeyActualType = getBoxedType(keyType, pos);

                // Call the helper to add the field and methods for this specific custom cache,
                // and collect its 'put' statement.
                addKeysCacheAndCollectPuts(classDecl, cleanName, mapKeyActualType, mapFieldName, getterMethodName, isMethod, collectedPutStatements, pos);

            } catch (final Exception e) {
                logError("Error processing accessor '" + cacheKeyName + "' for enum " + classDecl.name.toString() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Finds the return type of the enum's zero-argument method of the given name in the element
     * model, and gives it as a type tree.
     *
     * @param enumElement The element (enum) whose methods are searched.
     * @param methodName The name of the method whose return type is needed.
     * @param pos The source position for the new AST nodes.
     * @return The JCExpression for the method's return type, or null if no such method is found.
     */
    @Nullable
    private JCTree.JCExpression findMethodReturnType(@NotNull final Element enumElement, final String methodName, final int pos) {
        for (final ExecutableElement method : ElementFilter.methodsIn(enumElement.getEnclosedElements())) {
            if (method.getSimpleName().contentEquals(methodName) && method.getParameters().isEmpty()) {
                return this.maker.at(pos).Type((Type) method.getReturnType());
            }
        }
        return null;
    }

    /**
     * Extracts the {@code cacheKeys} string array from the {@link host.anzo.commons.annotations.processors.ExtendedEnum @ExtendedEnum}
     * annotation applied to the given enum element.
     *
     * @param enumElement The element (enum) being processed.
     * @return A set of strings representing the names of fields or methods specified in
     * {@code cacheKeys}. Returns an empty set if the annotation is not present,
     * {@code cacheKeys} is empty, or the annotation is malformed.
     */
    @NotNull
    private Set<String> getCacheKeyFieldNames(@NotNull final Element enumElement) {
        // A set collapses duplicate entries in cacheKeys. Because HashSet iteration order is
        // unspecified, the generated members may come out in a different order from the
        // annotation.
        final Set<String> fieldNames = new HashSet<>();
        AnnotationMirror extendedEnumAnnotationMirror = null;

        // Find the ExtendedEnum annotation mirror on the element
        for (final AnnotationMirror am : enumElement.getAnnotationMirrors()) {
            // The annotation is matched by the string form of its fully qualified type. Other
            // annotations on the enum are ignored.
            if (am.getAnnotationType().toString().equals(Statics.EXTENDED_ENUM_ANNOTATION_PATH)) {
                extendedEnumAnnotationMirror = am;
                break;
            }
        }

        if (extendedEnumAnnotationMirror != null) {
            // Get all annotation values, including defaults,
            // and find the value for "cacheKeys"
            final Map<? extends ExecutableElement, ? extends AnnotationValue> elementValues = this.processingEnv.getElementUtils()
                                                                                                         .getElementValuesWithDefaults(extendedEnumAnnotationMirror);
            for (final Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : elementValues.entrySet()) {
                if (entry.getKey().getSimpleName().toString().equals("cacheKeys")) {
                    final Object value = entry.getValue().getValue();
                    // An array-valued annotation member is returned as a list whose items are
                    // AnnotationValue wrappers. Each wrapper is unwrapped to get the string.
                    if (value instanceof List<?>) {
                        for (final Object item : (List<?>) value) {
                            if (item instanceof AnnotationValue) {
                                final Object innerValue = ((AnnotationValue) item).getValue();
                                if (innerValue instanceof String) {
                                    fieldNames.add((String) innerValue);
                                }
                            }
                        }
                    }
                    // Only one cacheKeys member can exist, so the search stops here.
                    break; // Found cacheKeys
                }
            }
        }
        // The set is empty when the annotation mirror is absent or cacheKeys holds no strings. In
        // that case no custom caches are generated.
        return fieldNames;
    }

    // --------------------------------------------------------------------
    // Core cache field and associated getter generation helper methods
    // --------------------------------------------------------------------

    /**
     * Adds the {@code cacheList} field (of type {@code List<MyEnum>}) to the enum class,
     * initialized with {@code MyEnum.values()}.
     * The field is declared as {@code private static final List<MyEnum>}.
     *
     * @param classDecl The enum class declaration (AST node) to modify.
     * @param pos The source position for the new AST nodes.
     */
    private void addCacheListField(final JCTree.JCClassDecl classDecl, final int pos) {
        final String fieldName = "cacheList";

        // Check if 'cacheList' field already exists
        if (fieldExists(classDecl, fieldName)) {
            // A cacheList declared by hand is kept as it is. The generated getValue and getValues
            // still read it by that name, so it must be a List of the enum type.
            return; // Field already exists, do nothing.
        }

        // 1. Type for the field: List<EnumName>
        final JCTree.JCExpression listType = this.maker.at(pos)
                                                       .TypeApply(createQualifiedName(pos, "java.util.List"),
                                                                  com.sun.tools.javac.util.List.of(this.maker.at(pos).Ident(classDecl.name)));

        // 2. Initializer for the field: List.of(EnumName.values())
        final JCTree.JCExpression valuesCall = this.maker.at(pos)
                                                          .Apply(com.sun.tools.javac.util.List.nil(),
                                                                 this.maker.at(pos).Select(this.maker.at(pos).Ident(classDecl.name), this.names.fromString("values")),
                                                                 com.sun.tools.javac.util.List.nil());

        // List.of is given the array from values(), so the varargs overload yields one element per
        // constant, in declaration order. The list is unmodifiable and rejects nulls, which is why
        // getValues can hand out this field directly.
        final JCTree.JCExpression init = this.maker.at(pos)
                                                    .Apply(com.sun.tools.javac.util.List.nil(),
                                                           this.maker.at(pos).Select(createQualifiedName(pos, "java.util.List"), this.names.fromString("of")),
                                                           com.sun.tools.javac.util.List.of(valuesCall));

        // 3. Variable definition: private static final
        final JCTree.JCVariableDecl cacheListVDef = this.maker.at(pos)
                                                               .VarDef(this.maker.Modifiers(Flags.PRIVATE | Flags.STATIC | Flags.FINAL),
                                                                       this.names.fromString(fieldName),
                                                                       listType,
                                                                       init);

        // 4. Add to class definitions
        // Capture the defs, append the new field def
        classDecl.defs = classDecl.defs.append(cacheListVDef);
    }

    /**
     * Adds a {@code static EnumAstType getValue(int ordinal)} method to the enum class,
     * which retrieves an enum constant from the {@code cacheList} by its {@code ordinal}.
     * The method is declared as {@code public static}.
     *
     * @param classDecl The enum class declaration (AST node) to modify.
     * @param pos The source position for the new AST nodes.
     */
    private void addGetValueByOrdinalMethod(final JCTree.JCClassDecl classDecl, final int pos) {
        final String methodName = "getValue";

        // Check if 'getValue(int ordinal)' method already exists
        if (methodExists(classDecl, methodName, 1)) {
            return; // Method already exists, do nothing.
        }

        // The generated body is cacheList.get(ordinal), so an ordinal outside 0 to size-1 throws
        // IndexOutOfBoundsException. With three constants, getValue(3) throws.
        final JCTree.JCMethodDecl method = this.maker.at(pos)
                                                      .MethodDef(
                                                              this.maker.Modifiers(Flags.PUBLIC | Flags.STATIC),
                                                              this.names.fromString(methodName),
                                                              this.maker.at(pos).Ident(classDecl.name),
                                                              com.sun.tools.javac.util.List.nil(),
                                                              com.sun.tools.javac.util.List.of(
                                                                      this.maker.at(pos).VarDef(
                                                                              this.maker.Modifiers(Flags.PARAMETER),
                                                                              this.names.fromString("ordinal"),
                                                                              this.maker.at(pos).TypeIdent(TypeTag.INT),
                                                                              null)),
                                                              com.sun.tools.javac.util.List.nil(),
                                                              this.maker.at(pos).Block(0,
                                                                                       com.sun.tools.javac.util.List.of(
                                                                                               this.maker.at(pos).Return(
                                                                                                       this.maker.at(pos).Apply(
                                                                                                               com.sun.tools.javac.util.List.nil(),
                                                                                                               this.maker.at(pos).Select(
                                                                                                                       this.maker.at(pos).Ident(this.names.fromString("cacheList")),
                                                                                                                       this.names.fromString("get")),
                                                                                                               com.sun.tools.javac.util.List.of(
                                                                                                                       this.maker.at(pos).Ident(this.names.fromString("ordinal"))))))),
                                                              null);

        // Capture the defs, append the new method def
        classDecl.defs = classDecl.defs.append(method);
    }

    /**
     * Adds an {@code public EnumAstType getValueInternal(int ordinal)} method to the enum class.
     * This method serves as an instance way to call the static {@code getValue(int ordinal)}.
     *
     * @param classDecl The enum class declaration (AST node) to modify.
     * @param pos The source position for the new AST nodes.
     */
    private void addGetValueByOrdinalInternalMethod(final JCTree.JCClassDecl classDecl, final int pos) {
        final String staticMethodName = "getValue";
        final String internalMethodName = staticMethodName + "Internal"; // getValueInternal
        final String paramName = "ordinal";

        // Check if 'getValueInternal(int ordinal)' method already exists
        if (methodExists(classDecl, internalMethodName, 1)) {
            return; // Method already exists, do nothing.
        }

        // 1. Parameter: int ordinal
        final JCTree.JCVariableDecl ordinalParam = this.maker.at(pos)
                                                              .VarDef(this.maker.Modifiers(Flags.PARAMETER),
                                                                      this.names.fromString(paramName),
                                                                      this.maker.TypeIdent(TypeTag.INT),
                                                                      null);

        // 2. Body: return MyEnum.getValue(ordinal);
        final JCTree.JCExpression staticMethodCall = this.maker.at(pos)
                                                                .Apply( com.sun.tools.javac.util.List.nil(),
                                                                        this.maker.Ident(this.names.fromString(staticMethodName)), // Call to static getValue
                                                                        com.sun.tools.javac.util.List.of(this.maker.Ident(this.names.fromString(paramName)))); // Pass the 'ordinal' parameter

        // The wrapper is an instance method with no static flag, so it can only be called on a
        // constant. It adds no behaviour beyond the static call.
        final JCTree.JCMethodDecl internalMethod = this.maker.at(pos)
                                                              .MethodDef(this.maker.Modifiers(Flags.PUBLIC), // public
                                                                         this.names.fromString(internalMethodName),
                                                                         this.maker.Ident(classDecl.name),
                                                                         com.sun.tools.javac.util.List.nil(),
                                                                         com.sun.tools.javac.util.List.of(ordinalParam),
                                                                         com.sun.tools.javac.util.List.nil(),
                                                                         this.maker.Block(0,
                                                                                           com.sun.tools.javac.util.List.of(this.maker.Return(staticMethodCall))),
                                                                         null);

        // Capture the defs, append the new method def.
        classDecl.defs = classDecl.defs.append(internalMethod);
    }

    /**
     * Adds a {@code static List<EnumAstType> getValues()} method to the enum class.
     * This method returns the internal {@code cacheList} field.
     * It returns the direct field reference as the list is generated as List.of(values()).
     * The method is declared as {@code public static}.
     *
     * @param classDecl The enum class declaration (AST node) to modify.
     * @param pos The source position for the new AST nodes.
     */
    private void addGetValuesMethod(final JCTree.JCClassDecl classDecl, final int pos) {
        final String methodName = "getValues";

        // Check if 'getValues()' method already exists
        if (methodExists(classDecl, methodName, 0)) {
            return; // Method already exists, do nothing.
        }

        // 1. Return type: List<EnumName>
        // Qualified name for java.util.List
        final JCTree.JCExpression returnType = this.maker.at(pos)
                                                          .TypeApply(createQualifiedName(pos, "java.util.List"),
                                                                     com.sun.tools.javac.util.List.of(this.maker.at(pos).Ident(classDecl.name)));

        // 2. Body: return cacheList;
        final JCTree.JCMethodDecl method = this.maker.at(pos)
                                                      .MethodDef(this.maker.Modifiers(Flags.PUBLIC | Flags.STATIC),
                                                                 this.names.fromString(methodName),
                                                                 returnType,
                                                                 com.sun.tools.javac.util.List.nil(),
                                                                 com.sun.tools.javac.util.List.nil(),
                                                                 com.sun.tools.javac.util.List.nil(),
                                                                 this.maker.at(pos).Block(0,
                                                                                           com.sun.tools.javac.util.List.of(this.maker.at(pos).Return(this.maker.at(pos).Ident(this.names.fromString("cacheList"))))),
                                                                                           null);
        classDecl.defs = classDecl.defs.append(method);
    }

    /**
     * Adds an {@code public List<EnumAstType> getValuesInternal()} method to the enum class.
     * This method serves as an instance way to call the static {@code getValues()}.
     *
     * @param classDecl The enum class declaration (AST node) to modify.
     * @param pos The source position for the new AST nodes.
     */
    private void addGetValuesInternalMethod(final JCTree.JCClassDecl classDecl, final int pos) {
        final String staticMethodName = "getValues";
        final String internalMethodName = staticMethodName + "Internal"; // getValuesInternal

        // Check if 'getValuesInternal()' method already exists
        if (methodExists(classDecl, internalMethodName, 0)) {
            return; // Method already exists, do nothing.
        }

        // 1. Return type: List<EnumName>
        final JCTree.JCExpression returnType = this.maker.at(pos)
                                                          .TypeApply(createQualifiedName(pos, "java.util.List"),
                                                                     com.sun.tools.javac.util.List.of(this.maker.Ident(classDecl.name)));

        // 2. Body: return MyEnum.getValues();
        final JCTree.JCExpression staticMethodCall = this.maker.at(pos)
                                                                .Apply(com.sun.tools.javac.util.List.nil(),
                                                                       this.maker.Ident(this.names.fromString(staticMethodName)), // Call to static getValues
                                                                        com.sun.tools.javac.util.List.nil()); // No arguments

        // This wrapper returns the same list object as getValues, not a copy.
        final JCTree.JCMethodDecl internalMethod = this.maker.at(pos)
                                                              .MethodDef(this.maker.Modifiers(Flags.PUBLIC),
                                                                         this.names.fromString(internalMethodName),
                                                                         returnType,
                                                                         com.sun.tools.javac.util.List.nil(), // No parameters
                                                                         com.sun.tools.javac.util.List.nil(),
                                                                         com.sun.tools.javac.util.List.nil(),
                                                                         this.maker.Block(0,
                                                                                           com.sun.tools.javac.util.List.of(this.maker.Return(staticMethodCall))),
                                                                                           null);
        classDecl.defs = classDecl.defs.append(internalMethod);
    }

    // --------------------------------------------------------------------
    // Generic cache field and associated getter generation helper methods
    // --------------------------------------------------------------------

    /**
     * Adds a private static final {@code cacheMap} field (of type {@code Map<KeyType, EnumType>})
     * to the enum class. The map is initialized as a {@code new HashMap<>()}.
     *
     * @param classDecl The enum class declaration.
     * @param keyType The AST expression for the key type of the map.
     * @param mapFieldName The name for the map field (e.g., "cacheMapByName").
     * @param pos The source position for AST nodes.
     */
    private void addCacheMapField(@NotNull final JCTree.JCClassDecl classDecl, final JCTree.JCExpression keyType, final String mapFieldName, final int pos) {
        // Ident remains the same, as it refers to the enum type itself in the generated code.
        final JCTree.JCIdent enumIdent = this.maker.at(pos).Ident(classDecl.name); // EnumType name
        // Type for the field: Map<KeyType, EnumType>
        final JCTree.JCExpression mapGenericType = this.maker.at(pos)
                                                             .TypeApply(createQualifiedName(pos, "java.util.Map"),
                                                                        com.sun.tools.javac.util.List.of(keyType, enumIdent));

        // Initializer for the field: new HashMap<>()
        final JCTree.JCExpression newHashMapInstance = this.maker.at(pos)
                                                                  .NewClass(null, com.sun.tools.javac.util.List.nil(), // No parameters for HashMap constructor
                                                                             // Instantiating java.util.HashMap
                                                                             this.maker.at(pos).TypeApply(createQualifiedName(pos, "java.util.HashMap"),
                                                                                                             com.sun.tools.javac.util.List.nil()), // Diamond HashMap<>.
                                                                             com.sun.tools.javac.util.List.nil(), null);

        // Variable definition: private static final Map<KeyType, EnumType> mapFieldName = new HashMap<>();
        final JCTree.JCVariableDecl cacheMapVDef = this.maker.at(pos)
                                                              .VarDef(this.maker.Modifiers(Flags.PRIVATE | Flags.STATIC | Flags.FINAL),
                                                                       this.names.fromString(mapFieldName),
                                                                       mapGenericType,
                                                                       newHashMapInstance);

        // The map starts empty and is mutable; it is filled by the static loop of put statements.
        // Being private keeps changes inside the enum.
        classDecl.defs = classDecl.defs.append(cacheMapVDef);
    }

    /**
     * Creates an AST statement that puts an enum constant into a specified cache map.
     * Example: {@code cacheMapByName.put(loopVar.getName(), loopVar);} or
     * {@code cacheMapByCode.put(loopVar.code, loopVar);}.
     *
     * @param loopVarNameIdentifier The {@link com.sun.tools.javac.util.Name Name} of the
     * loop variable representing the current enum constant in the loop.
     * @param originalAccessorName The original name of the field or method to access the key
     * (e.g., "name", "code"). Must be a string literal, not its AST
     * representation.
     * @param mapFieldName The name of the map field to put the entry into
     * (e.g., "cacheMapByName", "cacheMapByCode").
     * @param isAccessorMethod Whether the {@code originalAccessorName} is a method call.
     * @param pos The source position for the new AST nodes.
     * @return An {@link JCTree.JCStatement JCStatement} representing the map put operation.
     */
    private JCTree.JCStatement createCacheMapPutStatement(final Name loopVarNameIdentifier,
                                                          final String originalAccessorName,
                                                          final String mapFieldName,
                                                          final boolean isAccessorMethod, final int pos) {
        if (this.isVerbose) {
            log("Creating put statement: " + mapFieldName + ".put(" + loopVarNameIdentifier.toString() + "." + originalAccessorName + (isAccessorMethod ? "()" : "") + ", " + loopVarNameIdentifier + ")");
        }

        // Identifier for the loop variable (e.g., 'enumConstant' from `for (MyEnum enumConstant : ...)`)
        final JCTree.JCIdent loopVarAccess = this.maker.at(pos).Ident(loopVarNameIdentifier);

        // The same accessor name is used both as a field select and as a method call. Only the
        // isAccessorMethod flag decides whether an empty argument list is added.
        final Name accessorAstName = this.names.fromString(originalAccessorName);

        // Key access expression:
        // If accessor is a method: loopVar.accessorName()
        // If accessor is a field: loopVar.accessorName
        final JCTree.JCExpression keyAccessExpression = isAccessorMethod
                                                      ? this.maker.at(pos)
                                                                  .Apply(com.sun.tools.javac.util.List.nil(),
                                                                         this.maker.at(pos).Select(loopVarAccess, accessorAstName),
                                                                         com.sun.tools.javac.util.List.nil())
                                                      : this.maker.at(pos).Select(loopVarAccess, accessorAstName);

        // Method call expression: cacheMapByName.put(keyAccessExpression, loopVarIdentifier)
        final JCTree.JCExpression putCall = this.maker.at(pos)
                                                  .Apply(com.sun.tools.javac.util.List.nil(), // No type arguments for the method call
                                                         this.maker.at(pos).Select(
                                                               this.maker.at(pos).Ident(this.names.fromString(mapFieldName)), // Target: mapFieldName
                                                               this.names.fromString("put")),                                // Method: put
                                                               com.sun.tools.javac.util.List.of(keyAccessExpression, loopVarAccess)); // Arguments: key, value

        // Convert the expression statement (call) into a JCExec statement
        return this.maker.at(pos).Exec(putCall);
    }

    /**
     * Creates the Abstract Syntax Tree (AST) for a static getter method for a map
     * (e.g., Map<KeyType, EnumType>) associated with an enum.
     * Generates methods like:
     * <pre>{@code
     * public static MyEnum getValueOfMapKey(KeyType key) {
     * return mapFieldName.get(key);
     * }
     * // or with default:
     * public static MyEnum getValueOfMapKey(KeyType key, MyEnum defaultValue) {
     * return mapFieldName.getOrDefault(key, defaultValue);
     * }
     * }</pre>
     *
     * @param classDecl The enum class declaration.
     * @param keyParameterName Name of the key parameter in the method (e.g., "key", "code").
     * @param keyType JCTree.JCExpression for the type of the key (e.g., String, Integer).
     * @param methodName The name of the static getter method.
     * @param mapFieldName Name of the map field in the enum class (e.g., "cacheMapOfName").
     * @param withDefault Whether to include a defaultValue parameter.
     * @param pos Source position for AST nodes.
     */
    private void addCacheMapValueGetterMethod(@NotNull final JCTree.JCClassDecl classDecl, final String keyParameterName, final JCTree.JCExpression keyType,
                                              final String methodName, final String mapFieldName, final boolean withDefault, final int pos) {
        final JCTree.JCIdent enumIdent = this.maker.at(pos).Ident(classDecl.name); // EnumType name

        // The key parameter's declared name must match the identifier passed to the map call
        // below.
        com.sun.tools.javac.util.List<JCTree.JCVariableDecl> params = com.sun.tools.javac.util.List.of(
                this.maker.at(pos).VarDef(
                        this.maker.Modifiers(Flags.PARAMETER),
                        this.names.fromString(keyParameterName),
                        keyType, // Use the provided keyType
                        null
                )
        );

        // Plain get returns null for a key that no constant produced, including a null key unless
        // some constant's key was null.
        String mapAccessMethodName = "get";
        com.sun.tools.javac.util.List<JCTree.JCExpression> mapAccessArgs = com.sun.tools.javac.util.List.of(
                this.maker.at(pos).Ident(this.names.fromString(keyParameterName))
        );

        if (withDefault) {
            params = params.append(
                    this.maker.at(pos).VarDef(this.maker.Modifiers(Flags.PARAMETER), this.names.fromString("defaultValue"), enumIdent, null)
            );
            // getOrDefault returns defaultValue only when the key has no entry. Since every stored
            // value is an enum constant, a stored null never hides the default.
            mapAccessMethodName = "getOrDefault";
            mapAccessArgs = mapAccessArgs.append(this.maker.at(pos).Ident(this.names.fromString("defaultValue")));
        }

        final JCTree.JCExpression mapAccess = this.maker.at(pos)
                                                         .Apply(com.sun.tools.javac.util.List.nil(),
                                                                this.maker.at(pos).Select(
                                                                              this.maker.at(pos).Ident(this.names.fromString(mapFieldName)), // Target: mapFieldName
                                                                              this.names.fromString(mapAccessMethodName)
                                                                ), mapAccessArgs
                                                         );

        final JCTree.JCMethodDecl method = this.maker.at(pos)
                                                      .MethodDef(this.maker.Modifiers(Flags.PUBLIC | Flags.STATIC),
                                                                 this.names.fromString(methodName),
                                                                 enumIdent,
                                                                 com.sun.tools.javac.util.List.nil(),         // No generic type parameters for the method
                                                                 params,                                      // Parameters
                                                                 com.sun.tools.javac.util.List.nil(),         // No exceptions thrown
                                                                 this.maker.at(pos).Block(0,
                                                                                           com.sun.tools.javac.util.List.of(
                                                                                                   this.maker.at(pos).Return(mapAccess)
                                                                                           )
                                                                 ),
                                                                 null                                         // No default value for annotation
        );

        classDecl.defs = classDecl.defs.append(method);
    }

    /**
     * Adds an {@code public EnumType getValueOfMapInternal(KeyType key, ...)} method.
     * This method serves as an instance way to call the corresponding static getter
     * (e.g., {@code getValueOfMapFieldName}).
     *
     * <p>Example:</p>
     * <pre>{@code
     * public MyEnum getValueOfNameInternal(String key) {
     * return getValueOfName(key);
     * }
     * // or with default:
     * public MyEnum getValueOfCodeInternal(Integer key, MyEnum defaultValue) {
     * return getValueOfCode(key, defaultValue);
     * }
     * }</pre>
     *
     * @param classDecl The enum class declaration (AST node) to modify.
     * @param keyParameterName Name of the key parameter (e.g., "key", "code").
     * @param keyType JCTree.JCExpression for the type of the key.
     * @param staticGetterMethodName Name of the corresponding static getter method (e.g., "getValueOfName").
     * @param withDefault Whether the static getter has a default value parameter.
     * @param pos Source position for AST nodes.
     */
    private void addCacheMapValueGetterInternalMethod(
            @NotNull final JCTree.JCClassDecl classDecl,
            final String keyParameterName,
            final JCTree.JCExpression keyType,
            final String staticGetterMethodName,
            final boolean withDefault,
            final int pos) {

        final String internalGetterMethodName = staticGetterMethodName + "Internal";

        // Check if the '...Internal' method already exists (based on its expected name and parameter count)
        final int paramCount = withDefault ? 2 : 1;
        // The parameter count matches the static overload being wrapped: 1 for the key only, and 2
        // when defaultValue is added.
        if (methodExists(classDecl, internalGetterMethodName, paramCount)) {
            return;
        }

        final JCTree.JCIdent enumIdent = this.maker.at(pos).Ident(classDecl.name);

        // 1. Parameters (same as static getter, but not static)
        com.sun.tools.javac.util.List<JCTree.JCVariableDecl> params = com.sun.tools.javac.util.List.of(
                this.maker.at(pos).VarDef(this.maker.Modifiers(Flags.PARAMETER), this.names.fromString(keyParameterName), keyType, null)
        );

        // 2. Body: return staticGetterMethodName(key[, defaultValue]);
        com.sun.tools.javac.util.List<JCTree.JCExpression> callArgs = com.sun.tools.javac.util.List.of(this.maker.at(pos).Ident(this.names.fromString(keyParameterName)));

        if (withDefault) {
            final String defaultValueParamName = "defaultValue";
            // The defaultValue parameter name must match the identifier passed on in callArgs.
            params = params.append(this.maker.at(pos).VarDef(this.maker.Modifiers(Flags.PARAMETER), this.names.fromString(defaultValueParamName), enumIdent, null));
            callArgs = callArgs.append(this.maker.at(pos).Ident(this.names.fromString(defaultValueParamName)));
        }
        // The call is unqualified, so it binds to the static getter in this enum with the same
        // argument count.
        final JCTree.JCExpression staticMethodCall = this.maker.at(pos)
                                                                .Apply(com.sun.tools.javac.util.List.nil(),
                                                                       this.maker.Ident(this.names.fromString(staticGetterMethodName)),
                                                                        callArgs
                                                                );

        final JCTree.JCMethodDecl internalMethod = this.maker.at(pos)
                                                              .MethodDef(
                                                                      this.maker.Modifiers(Flags.PUBLIC), // public, not static
                                                                      this.names.fromString(internalGetterMethodName),
                                                                      enumIdent,
                                                                      com.sun.tools.javac.util.List.nil(), // No type params
                                                                      params,
                                                                      com.sun.tools.javac.util.List.nil(), // No exceptions
                                                                      this.maker.Block(0,
                                                                                        com.sun.tools.javac.util.List.of(this.maker.Return(staticMethodCall))
                                                                      ),
                                                                      null // No default value for annotation
                                                              );

        classDecl.defs = classDecl.defs.append(internalMethod);
    }
}
