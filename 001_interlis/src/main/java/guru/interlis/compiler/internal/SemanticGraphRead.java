/*
 * Read operations shared by all semantic passes, plus four sub-interfaces that each add one group
 * of write operations. SemanticBuildState implements all four, so a pass given one capability type
 * can read the whole graph but write only its own part. In that implementation, getters return
 * null for unknown ids and the has methods tell absence apart. The InBuildOrder methods return
 * read-only views in first-definition order.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.EffectiveMember;
import guru.interlis.model.EffectiveType;
import guru.interlis.model.ExpressionId;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolId;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.TypedExpression;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Read access to the semantic graph, with segregated write capabilities. */
interface SemanticGraphRead {
  Symbol symbol(SymbolId id);
  boolean hasSymbol(SymbolId id);
  TypeDescriptor type(TypeId id);
  TypedExpression expression(ExpressionId id);
  TypeId declaredType(SymbolId id);
  boolean hasDeclaredType(SymbolId id);
  SymbolId baseOf(SymbolId symbol);
  boolean hasBase(SymbolId symbol);
  Collection<Symbol> symbolsInBuildOrder();
  Set<Map.Entry<SymbolId, TypeId>> declaredTypesInBuildOrder();
  List<EffectiveMember> effectiveMembers(SymbolId owner);
  Set<Map.Entry<SymbolId, List<EffectiveMember>>> effectiveMembersInBuildOrder();

  /** Capability for symbol definitions and replacements. */
  interface Symbols extends SemanticGraphRead {
    void defineSymbol(Symbol symbol);
    void replaceSymbol(Symbol symbol);
  }
  /** Capability for descriptors, declared types, and effective types. */
  interface Types extends SemanticGraphRead {
    void defineType(TypeDescriptor type);
    void replaceType(TypeDescriptor type);
    /**
     * In SemanticBuildState, nextTypeId and nextTypeSequence draw from the same counter, so their
     * values never collide.
     */
    TypeId nextTypeId();
    int nextTypeSequence();
    void bindDeclaredType(SymbolId symbol, TypeId type);
    void setEffectiveType(SymbolId symbol, EffectiveType effectiveType);
  }
  /** Capability for expression typing. */
  interface Expressions extends SemanticGraphRead {
    void defineExpression(TypedExpression expression);
    void replaceExpression(TypedExpression expression);
    ExpressionId nextExpressionId();
  }
  /** Capability for inheritance linking and flattening. */
  interface Inheritance extends SemanticGraphRead {
    /**
     * Rebinding the same base is accepted in SemanticBuildState; a different base throws.
     */
    void bindBase(SymbolId symbol, SymbolId base);
    void setEffectiveMembers(SymbolId owner, List<EffectiveMember> members);
  }
}
