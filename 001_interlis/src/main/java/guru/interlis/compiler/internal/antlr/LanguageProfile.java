/*
 * Holds the per-version reserved-word sets and a token reclassification that lets one lexer serve
 * both ILI23 and ILI24. classify rewrites the types of visible tokens in a buffered stream in
 * place, through classifiedType, which maps reserved words to their lexer type and other
 * letter-initial words to type 185, while a few neighbour patterns keep the lexer's type.
 * isIdentifier runs the same classification on a single string, and featureForToken with supports
 * ties a token type to a feature allowed only in ILI24.
 */
package guru.interlis.compiler.internal.antlr;

import guru.interlis.model.LanguageVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.WritableToken;

/**
 * Encapsulates the ILI 2.3 / ILI 2.4 syntax differences on top of the shared
 * ANTLR grammar: reserved words and feature gates for grammar surfaces 2.4 adds.
 */
public final class LanguageProfile {

    /**
     * Names the version-gated grammar surfaces; label gives readable text for the construct, and
     * only some constants are reachable from featureForToken.
     */
    enum Feature {
        TEMPORAL_TYPES("DATE/TIMEOFDAY/DATETIME"),
        MODEL_TRANSFER_OPTIONS("model transfer options"),
        MULTICOORD("MULTICOORD"),
        MULTIGEOMETRY("MULTIPOLYLINE/MULTISURFACE/MULTIAREA"),
        COORDINATE_CRS("REFSYS"),
        GENERIC_DOMAIN("GENERIC domain"),
        DEFERRED_GENERICS("DEFERRED GENERICS"),
        CONTEXT_DEFINITION("CONTEXT"),
        DOMAIN_CONSTRAINT("domain constraint"),
        ARITHMETIC("arithmetic expression"),
        IMPLICATION("implication"),
        NAMED_OR_BASKET_CONSTRAINT("named or basket constraint"),
        INLINE_ENUM_COLLECTION("inline enumeration collection"),
        EMPTY_FUNCTION_PARAMETERS("empty function parameter list"),
        EMPTY_FUNCTION_ARGUMENTS("empty function argument list");

        private final String label;
        Feature(String label) { this.label = label; }
        String label() { return label; }
    }

    private LanguageProfile() {}

    /**
     * Lookups are exact, case-sensitive matches on token text, so CLASS is reserved while class is
     * not.
     */
    private static final Set<String> RESERVED_23 = words("""
ABSTRACT ACCORDING AGGREGATES AGGREGATION ALL AND ANY ANYCLASS ANYSTRUCTURE ARCS AREA AS ASSOCIATION AT
ATTRIBUTE ATTRIBUTES BAG BASE BASED BASKET BINARY BLACKBOX BLANK BOOLEAN BY CARDINALITY CIRCULAR CLASS
CLOCKWISE CODE CONSTRAINT CONSTRAINTS CONTINUE CONTINUOUS CONTOUR CONTRACTED COORD COORD2 COORD3
COUNTERCLOCKWISE DATE DEFAULT DEFINED DEGREES DEPENDS DERIVATIVES DERIVED DIM1 DIM2 DIRECTED
DOMAIN END ENUMTREEVAL ENUMVAL EQUAL EXISTENCE EXTENDED EXTENDS EXTERNAL FINAL FIRST FIX FONT FORM
FORMAT FREE FROM FUNCTION GRADS GRAPHIC HALIGNMENT HIDING I16 I32 IDENT IMPORTS IN INHERITANCE
INSPECTION INTERLIS JOIN LAST LINE LINEATTR LINESIZE LIST LNBASE LOCAL MANDATORY METAOBJECT MODEL
MTEXT NAME NO NOT NULL NUMERIC OBJECT OBJECTS OF OID ON OPTIONAL OR ORDERED OTHERS OVERLAPS
PARAMETER PARENT PERIPHERY PI POLYLINE PROJECTION RADIANS REFERENCE REFSYSTEM REQUIRED RESTRICTION
ROTATION SET SIGN STRAIGHTS STRUCTURE SUBDIVISION SURFACE SYMBOLOGY TABLE TEXT THATAREA THIS
THISAREA TID TIDSIZE TO TOPIC TRANSFER TRANSIENT TRANSLATION TYPE UNDEFINED UNION UNIQUE UNIT
UNQUALIFIED URI VALIGNMENT VERSION VERTEX VERTEXINFO VIEW WHEN WHERE WITH WITHOUT
""");

    /**
     * Adds words such as CONTEXT, DATETIME, GENERIC, MULTICOORD, REFSYS and XMLNS, which therefore
     * classify as reserved only under ILI24.
     */
    private static final Set<String> RESERVED_24 = words("""
ABSTRACT ACCORDING AGGREGATES AGGREGATION ALL AND ANY ANYCLASS ANYSTRUCTURE ARCS AREA AS ASSOCIATION AT
ATTRIBUTE ATTRIBUTES BAG BASE BASED BASKET BINARY BLACKBOX BLANK BOOLEAN BY CARDINALITY CHARSET CIRCULAR
CLASS CLOCKWISE CODE CONSTRAINT CONSTRAINTS CONTEXT CONTINUE CONTINUOUS CONTOUR CONTRACTED COORD COORD2
COORD3 COUNTERCLOCKWISE DATE DATETIME DEFAULT DEFERRED DEFINED DEGREES DEPENDS DERIVATIVES DERIVED DIM1
DIM2 DIRECTED DOMAIN END ENUMTREEVAL ENUMVAL EQUAL EXISTENCE EXTENDED EXTENDS EXTERNAL FINAL FIRST FIX
FONT FORM FORMAT FREE FROM FUNCTION GENERIC GENERICS GRADS GRAPHIC HALIGNMENT HIDING I16 I32 IDENT IMPORTS
IN INHERITANCE INSPECTION INTERLIS JOIN LAST LINE LINEATTR LINESIZE LIST LNBASE LOCAL MANDATORY METAOBJECT
MODEL MTEXT MULTIAREA MULTICOORD MULTIPOLYLINE MULTISURFACE NAME NO NOINCREMENTALTRANSFER NOT NULL
NUMERIC OBJECT OBJECTS OF OID ON OPTIONAL OR ORDERED OTHERS OVERLAPS PARAMETER PARENT PERIPHERY PI
POLYLINE PROJECTION RADIANS REFERENCE REFSYS REFSYSTEM REQUIRED RESTRICTION ROTATION SET SIGN STRAIGHTS
STRUCTURE SUBDIVISION SURFACE SYMBOLOGY TABLE TEXT THATAREA THIS THISAREA TID TIDSIZE TIMEOFDAY TO TOPIC
TRANSFER TRANSIENT TRANSLATION TYPE UNDEFINED UNION UNIQUE UNIT UNQUALIFIED URI VALIGNMENT VERSION VERTEX
VERTEXINFO VIEW WHEN WHERE WITH WITHOUT XMLNS
""");

    /**
     * Splits on any whitespace run after stripping, so the text block's line breaks act as
     * separators; Set.copyOf yields an unmodifiable set and tolerates a repeated word instead of
     * failing.
     */
    private static Set<String> words(String text) {
        return Set.copyOf(Arrays.asList(text.strip().split("\\s+")));
    }

    /**
     * Any version other than ILI23 gets the ILI24 set; callers receive the shared unmodifiable
     * instance.
     */
    public static Set<String> keywords(LanguageVersion language) {
        Objects.requireNonNull(language, "language");
        return language == LanguageVersion.ILI23 ? RESERVED_23 : RESERVED_24;
    }

    /**
     * True only when the lexer yields one token spanning the whole text, that token classifies as
     * 185 for the version, and EOF follows. Example: CONTEXT is not in RESERVED_23, so under ILI23
     * it classifies as 185 and passes, while under ILI24 it is reserved and fails; Foo Bar fails
     * because a second token follows.
     */
    public static boolean isIdentifier(String text, LanguageVersion language) {
        Objects.requireNonNull(text);
        Objects.requireNonNull(language);
        // Rejected before lexing; classifiedType applies the same 255-character limit.
        if (text.length() > 255) return false;
        Lexer lexer = new InterlisLexer(CharStreams.fromString(text));
        // Error listeners are removed so a string the lexer cannot tokenize prints no report; the
        // result then rests on the token checks alone.
        lexer.removeErrorListeners();
        Token token = lexer.nextToken();
        return classifiedType(token, language) == 185 && text.equals(token.getText())
            && lexer.nextToken().getType() == Token.EOF;
    }

    /**
     * Only tokens already buffered in the stream are seen, and only default-channel ones, so
     * hidden tokens are neither retyped nor counted as neighbours. previous holds the final type
     * of the prior visible token, next the raw lexer type of the following one.
     */
    static void classify(CommonTokenStream tokens, LanguageVersion language) {
        List<Token> visible = new ArrayList<>();
        for (Token token : tokens.getTokens()) if (token.getChannel() == Lexer.DEFAULT_TOKEN_CHANNEL) visible.add(token);
        int previous = Token.INVALID_TYPE;
        for (int i = 0; i < visible.size(); i++) {
            Token token = visible.get(i);
            // The last visible token sees EOF as its successor, so no next-based exception can
            // apply to it.
            int next = i + 1 < visible.size() ? visible.get(i + 1).getType() : Token.EOF;
            int type = classifiedType(token, language);
            // Tokens in these positions keep the lexer's type instead of the classified one.
            boolean contextual = previous == 27 && token.getType() == 162;
            // ILI23 adds exceptions keyed on the lexer type and the following token's type, for
            // example a type 46 token directly followed by type 71 keeps type 46, and that 71 keeps
            // its type too.
            if (language == LanguageVersion.ILI23) {
                contextual = contextual || switch (token.getType()) {
                    case 31, 123, 163 -> next == 189;
                    case 37 -> switch (next) {
                        case 33, 37, 55, 56, 69, 86, 117, 124, 129, 131, 142, 150, 157, 185 ->
                            true;
                        default -> false;
                    };
                    case 46 -> next == 71;
                    case 71 -> previous == 46;
                    case 98, 100, 101 -> next == 160 || next == 156;
                    case 99 -> next == 107 || next == 183 || next == 184 || next == 178 || next == 177;
                    case 104 -> next == 95;
                    default -> false;
                };
            }
            if (contextual) type = token.getType();
            // Tokens that are not WritableToken keep their lexer type, though previous still
            // advances with the computed type.
            if (token instanceof WritableToken writable) writable.setType(type);
            // Uses the final type, so a token kept by an exception feeds its lexer type into the
            // next token's check.
            previous = type;
        }
    }

    /**
     * EOF, off-channel tokens and text not starting with a letter keep their lexer type. A
     * reserved word keeps its type unless the lexer typed it 185, then it becomes 1; any other
     * letter-initial word becomes 185 up to 255 characters and 1 beyond. Example: under ILI23
     * MULTICOORD is not reserved, so it becomes 185 whatever the lexer typed.
     */
    private static int classifiedType(Token token, LanguageVersion language) {
        if (token.getType() == Token.EOF || token.getChannel() != Lexer.DEFAULT_TOKEN_CHANNEL) return token.getType();
        String text = token.getText();
        if (text == null || text.isEmpty() || !Character.isLetter(text.charAt(0))) return token.getType();
        if ((language == LanguageVersion.ILI23 ? RESERVED_23 : RESERVED_24).contains(text)) return token.getType() == 185 ? 1 : token.getType();
        return text.length() <= 255 ? 185 : 1;
    }

    /**
     * The feature argument is not consulted: every feature is supported for ILI24 and none for any
     * other version.
     */
    static boolean supports(LanguageVersion version, Feature feature) {
        return version == LanguageVersion.ILI24;
    }

    /**
     * Maps token types that open a version-gated construct to their feature; unlisted types give
     * an empty Optional.
     */
    static Optional<Feature> featureForToken(int tokenType) {
        Feature feature = switch (tokenType) {
            case 31, 104, 163 -> Feature.MODEL_TRANSFER_OPTIONS;
            case 37 -> Feature.CONTEXT_DEFINITION;
            case 44, 45, 140 -> Feature.TEMPORAL_TYPES;
            case 46 -> Feature.DEFERRED_GENERICS;
            case 70 -> Feature.GENERIC_DOMAIN;
            case 98, 100, 101 -> Feature.MULTIGEOMETRY;
            case 99 -> Feature.MULTICOORD;
            case 123 -> Feature.COORDINATE_CRS;
            default -> null;
        };
        return Optional.ofNullable(feature);
    }
}
