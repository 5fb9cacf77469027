/*
 * Defines the shared view over all symbol records: each permitted record supplies only header(),
 * and every other accessor is a default method reading the matching field of that SymbolHeader.
 * Because the interface is sealed, its permits list is the complete set of symbol records, and a
 * new symbol record must be added there. Validation of these shared values happens once in
 * SymbolHeader.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.Optional;

/**
 * Gemeinsamer Symbolzugriff.
 */
public sealed interface Symbol permits GraphicSymbol, DrawingRuleSymbol, ModelSymbol, TopicSymbol, ClassSymbol, StructureSymbol,
                                           AssociationSymbol, AttributeSymbol, RoleSymbol,
                                           DomainSymbol, ConstraintSymbol, EnumElementSymbol, UnitSymbol,
                                           FunctionSymbol, ViewSymbol, ViewSymbol.Base, MetadataBasketSymbol, MetaObjectSymbol,
                                           LineFormSymbol, ContextSymbol, ParameterSymbol, UnsupportedSymbol {
    /** Liefert den gemeinsamen Symbolkopf. */
    SymbolHeader header();

    /** Stabile Symbolidentitaet. */
    default SymbolId id() {
        return header().id();
    }

    /** Strukturelle Symbolart. */
    default SymbolKind kind() {
        return header().kind();
    }

    /** Deklarierter semantischer Name. */
    default DeclaredName name() {
        return header().name();
    }

    /** Direkter strukturaler Besitzer. */
    default Optional<SymbolId> owner() {
        // Empty for a symbol without an owner; SymbolHeader guarantees the owner is never the
        // symbol itself.
        return header().owner();
    }

    /** Durchgehende deterministische Reihenfolge. */
    default int declarationOrder() {
        // Never negative, because SymbolHeader rejects negative declaration orders.
        return header().declarationOrder();
    }

    /** Herkunft des Symbols. */
    default Origin origin() {
        return header().origin();
    }

    /** Namensbereich, sofern bekannt. */
    default Optional<SourceRange> nameRange() {
        return header().nameRange();
    }

    /** Sprachprofil der Deklaration. */
    default LanguageVersion languageVersion() {
        return header().languageVersion();
    }
}
