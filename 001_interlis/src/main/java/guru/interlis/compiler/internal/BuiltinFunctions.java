/*
 * Static table of built-in function overloads. Each entry records a result category, the argument
 * categories, the language version that introduced it and a Rule that selects checks beyond plain
 * argument matching. find and parameterNames are both keyed by the exact, case-sensitive name
 * string, so a new function needs matching entries in both. Every name in the table is unique, so
 * each function has exactly one overload.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.LanguageVersion;

import java.util.List;
import java.util.Optional;

/** Versioned ILI 2.3/2.4 built-in functions that are semantically checked. */
final class BuiltinFunctions {

    /** Builtin value categories used by the baseline signatures. */
    enum Value {
        /**
         * Categories are only labels for matching; which model types fall into each one is decided
         * by the caller.
         */
        TEXT, MTEXT, NUMERIC, BOOLEAN, CLASS_VALUE, ANYSTRUCTURE,
        OBJECT, OBJECTS, BAG, ENUM, ENUM_TREE,
        POLYLINE, MULTIPOLYLINE, SURFACE, MULTISURFACE, ATTRIBUTE
    }

    /** Rule used beyond simple fixed arguments. */
    enum Rule { SIMPLE, CONVERT_UNIT, AREAS_ATTRIBUTE, AREAS_TEXT }

    /** One fixed built-in overload with the language version that introduced it. */
    record Signature(String name, Value result, List<Value> arguments, LanguageVersion since, Rule rule) {
        /**
         * Copies the arguments so the table cannot change later; null arguments are rejected.
         */
        Signature { arguments = List.copyOf(arguments); }
    }

    /** Creates a simple built-in signature. */
    private static Signature signature(String name, Value result, Value... args) {
        // Every simple entry dates from ILI23 and uses Rule.SIMPLE. Entries with another version
        // or rule are spelled out in full, such as the ILI24 geometry functions and the areAreas
        // variants. The variants split into ATTRIBUTE-argument forms (AREAS_ATTRIBUTE) and
        // TEXT-argument forms (AREAS_TEXT).
        return new Signature(name, result, List.of(args), LanguageVersion.ILI23, Rule.SIMPLE);
    }

    /** Complete baseline built-in table. */
    private static final List<Signature> SIGNATURES = List.of(
            signature("len", Value.NUMERIC, Value.TEXT), signature("lenM", Value.NUMERIC, Value.MTEXT),
            signature("trim", Value.TEXT, Value.TEXT), signature("trimM", Value.MTEXT, Value.MTEXT),
            signature("objectCount", Value.NUMERIC, Value.OBJECTS),
            signature("elementCount", Value.NUMERIC, Value.BAG),
            signature("myClass", Value.CLASS_VALUE, Value.ANYSTRUCTURE),
            signature("isSubClass", Value.BOOLEAN, Value.CLASS_VALUE, Value.CLASS_VALUE),
            signature("isOfClass", Value.BOOLEAN, Value.ANYSTRUCTURE, Value.CLASS_VALUE),
            signature("isEnumSubVal", Value.BOOLEAN, Value.ENUM_TREE, Value.ENUM_TREE),
            signature("inEnumRange", Value.BOOLEAN, Value.ENUM, Value.ENUM_TREE, Value.ENUM_TREE),
            new Signature(
                    "convertUnit",
                    Value.NUMERIC,
                    List.of(Value.NUMERIC),
                    LanguageVersion.ILI23,
                    Rule.CONVERT_UNIT),
            new Signature(
                    "areAreas",
                    Value.BOOLEAN,
                    List.of(Value.OBJECTS, Value.ATTRIBUTE, Value.ATTRIBUTE),
                    LanguageVersion.ILI23,
                    Rule.AREAS_ATTRIBUTE),
            new Signature("length", Value.NUMERIC, List.of(Value.POLYLINE), LanguageVersion.ILI24, Rule.SIMPLE),
            new Signature(
                    "multilength", Value.NUMERIC, List.of(Value.MULTIPOLYLINE), LanguageVersion.ILI24, Rule.SIMPLE),
            new Signature("surface", Value.NUMERIC, List.of(Value.SURFACE), LanguageVersion.ILI24, Rule.SIMPLE),
            new Signature(
                    "multisurface", Value.NUMERIC, List.of(Value.MULTISURFACE), LanguageVersion.ILI24, Rule.SIMPLE),
            new Signature(
                    "areAreas2",
                    Value.BOOLEAN,
                    List.of(Value.OBJECTS, Value.TEXT, Value.TEXT),
                    LanguageVersion.ILI24,
                    Rule.AREAS_TEXT),
            new Signature(
                    "areAreas3",
                    Value.BOOLEAN,
                    List.of(Value.OBJECTS, Value.TEXT, Value.TEXT),
                    LanguageVersion.ILI24,
                    Rule.AREAS_TEXT),
            new Signature(
                    "areAreasWithoutGaps",
                    Value.BOOLEAN,
                    List.of(Value.OBJECTS, Value.ATTRIBUTE, Value.ATTRIBUTE),
                    LanguageVersion.ILI24,
                    Rule.AREAS_ATTRIBUTE),
            new Signature(
                    "areAreasWithoutGaps2",
                    Value.BOOLEAN,
                    List.of(Value.OBJECTS, Value.TEXT, Value.TEXT),
                    LanguageVersion.ILI24,
                    Rule.AREAS_TEXT));

    /**
     * Parameter names in argument order for a built-in function.
     */
    static List<String> parameterNames(String name) {
        // Lists one name per fixed argument, matching the argument count of the table entry with
        // the same name.
        return switch (name) {
            case "len", "lenM", "trim", "trimM" -> List.of("TextVal");
            case "objectCount" -> List.of("Objects");
            case "elementCount" -> List.of("bag");
            case "myClass" -> List.of("Object");
            case "isSubClass" -> List.of("potSubClass", "potSuperClass");
            case "isOfClass" -> List.of("Object", "Class");
            case "isEnumSubVal" -> List.of("SubVal", "NodeVal");
            case "inEnumRange" -> List.of("Enum", "MinVal", "MaxVal");
            case "convertUnit" -> List.of("from");
            case "length", "multilength", "surface", "multisurface" -> List.of("geom");
            // This branch also answers any unlisted name, including names that find does not know,
            // with the three areAreas names.
            default ->
                // areAreas* overloads
                List.of("Objects", "SurfaceBag", "SurfaceAttr");
        };
    }

    /** Finds a signature by function name when present. */
    static Optional<Signature> find(String name) {
        // A linear scan that returns the first match and ignores the since version, so the caller
        // has to compare the version itself.
        return SIGNATURES.stream()
                .filter(signature -> signature.name().equals(name))
                .findFirst();
    }

    /** Prevents instantiation. */
    private BuiltinFunctions() {}
}
