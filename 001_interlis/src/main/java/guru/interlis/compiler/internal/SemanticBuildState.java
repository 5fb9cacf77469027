/*
 * Holds the semantic graph while analysis passes build it: symbols, type descriptors, typed
 * expressions, name references, declared and effective types, effective members and base links.
 * Each is kept in its own insertion-ordered map keyed by id. Passes see it through the
 * SemanticGraphRead capability interfaces, so each pass gets only the write methods it needs.
 * Every write and id allocation goes through requireOpen. Define methods reject a second entry for
 * an id, and replace methods allow only narrow changes to an existing one. Calling freeze hands
 * the collected values to a SemanticGraph and blocks all further writes.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.ClassValueType;
import guru.interlis.model.ConstantExpression;
import guru.interlis.model.EffectiveMember;
import guru.interlis.model.EffectiveType;
import guru.interlis.model.ExpressionId;
import guru.interlis.model.FunctionCallExpression;
import guru.interlis.model.LanguageVersion;
import guru.interlis.model.LiteralExpression;
import guru.interlis.model.NameReference;
import guru.interlis.model.Origin;
import guru.interlis.model.ReferenceId;
import guru.interlis.model.SemanticGraph;
import guru.interlis.model.SnapshotId;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolId;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;
import guru.interlis.model.TypeKind;
import guru.interlis.model.TypedExpression;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Mutable, compiler-owned semantic graph under construction. */
final class SemanticBuildState implements SemanticGraphRead.Symbols, SemanticGraphRead.Types, SemanticGraphRead.Expressions, SemanticGraphRead.Inheritance {
  /**
   * Every map is a LinkedHashMap, so the InBuildOrder views and the values passed to freeze follow
   * first-definition order; replace keeps an entry's original position.
   */
  private final Map<SymbolId, Symbol> symbols = new LinkedHashMap<>();
  private final Map<TypeId, TypeDescriptor> types = new LinkedHashMap<>();
  private final Map<ExpressionId, TypedExpression> expressions = new LinkedHashMap<>();
  private final Map<ReferenceId, NameReference> references = new LinkedHashMap<>();
  private final Map<SymbolId, TypeId> declaredTypes = new LinkedHashMap<>();
  private final Map<SymbolId, EffectiveType> effectiveTypes = new LinkedHashMap<>();
  private final Map<SymbolId, List<EffectiveMember>> effectiveMembers = new LinkedHashMap<>();
  private final Map<SymbolId, SymbolId> bases = new LinkedHashMap<>();
  /**
   * Last value returned by nextTypeSequence; it starts at 0, so the first type id is type-1.
   */
  private int typeCounter;
  /**
   * Last expression sequence handed out; the first id is expr-1.
   */
  private int expressionCounter;
  /**
   * Set once by freeze; reads still work afterwards, but every mutator and id allocator throws.
   */
  private boolean frozen;

  @Override public Symbol symbol(SymbolId id) { return symbols.get(id); }
  @Override public boolean hasSymbol(SymbolId id) { return symbols.containsKey(id); }
  @Override public void defineSymbol(Symbol symbol) {
    requireOpen();
    // putIfAbsent returns the existing entry on a duplicate id, so the first definition is kept
    // and the caller gets an exception.
    if (symbols.putIfAbsent(symbol.id(), symbol) != null)
      throw new IllegalStateException("Symbol already defined: " + symbol.id());
  }
  @Override public void replaceSymbol(Symbol symbol) {
    requireOpen();
    Symbol previous = symbols.get(symbol.id());
    if (previous == null)
      throw new IllegalStateException("Symbol not defined: " + symbol.id());
    // The only allowed owner change: a predefined symbol that has no owner yet may be given one.
    boolean attachingPredefined = previous.origin() instanceof Origin.PredefinedOrigin
        && previous.owner().isEmpty() && symbol.owner().isPresent();
    // Kind, name, origin, name range and language version must all match; only the other fields of
    // the symbol may differ.
    boolean sameIdentity = previous.kind() == symbol.kind()
        && previous.name().equals(symbol.name())
        && previous.origin().equals(symbol.origin())
        && previous.nameRange().equals(symbol.nameRange())
        && previous.languageVersion() == symbol.languageVersion();
    boolean sameDeclaredPlace = previous.owner().equals(symbol.owner())
        && previous.declarationOrder() == symbol.declarationOrder();
    // Example: replacing an owned symbol with one at a different declarationOrder fails, because
    // sameDeclaredPlace is false and attachingPredefined needs the old owner to be empty.
    if (!sameIdentity || !(attachingPredefined || sameDeclaredPlace))
      throw new IllegalStateException("Replacement changes symbol identity: " + symbol.id());
    symbols.replace(symbol.id(), symbol);
  }
  /**
   * Read-only but live view, so later define or replace calls show through to anyone holding it.
   */
  @Override public Collection<Symbol> symbolsInBuildOrder() {
    return Collections.unmodifiableCollection(symbols.values());
  }

  @Override public TypeDescriptor type(TypeId id) { return types.get(id); }
  @Override public void defineType(TypeDescriptor type) {
    requireOpen();
    if (types.putIfAbsent(type.id(), type) != null)
      throw new IllegalStateException("Type already defined: " + type.id());
  }
  @Override public void replaceType(TypeDescriptor type) {
    requireOpen();
    TypeDescriptor previous = types.get(type.id());
    if (previous == null)
      throw new IllegalStateException("Type not defined: " + type.id());
    // Allowed kind transitions: PENDING may become any non-pending kind, NUMERIC and COORDINATE
    // may keep their kind or become ERROR, and ENUMERATION and GEOMETRY must keep theirs; every
    // other kind can only change through the class-value case below.
    boolean completion = switch (previous.kind()) {
      case PENDING -> type.kind() != TypeKind.PENDING;
      case NUMERIC, COORDINATE -> type.kind() == previous.kind() || type.kind() == TypeKind.ERROR;
      case ENUMERATION, GEOMETRY -> type.kind() == previous.kind();
      default -> false;
    };
    // A predefined, unrestricted structure class value may be replaced by a
    // declared class value type.
    boolean contextualClass = previous instanceof ClassValueType generic
        && generic.structureValue() && generic.restrictions().isEmpty()
        && type instanceof ClassValueType
        && generic.origin() instanceof Origin.PredefinedOrigin predefined
        && predefined.key().equals(BuiltinFunctions.Value.CLASS_VALUE.name())
        && type.origin() instanceof Origin.DeclaredOrigin;
    // Apart from the class-value case, the origin must also stay the same; e.g. PENDING to NUMERIC
    // with the same origin passes, but NUMERIC to ENUMERATION throws.
    if (!contextualClass && (!completion || !previous.origin().equals(type.origin())))
      throw new IllegalStateException("Invalid type completion: " + type.id());
    types.replace(type.id(), type);
  }
  @Override public TypedExpression expression(ExpressionId id) { return expressions.get(id); }
  @Override public void defineExpression(TypedExpression expression) {
    requireOpen();
    if (expressions.putIfAbsent(expression.id(), expression) != null)
      throw new IllegalStateException("Expression already defined: " + expression.id());
  }
  @Override public void replaceExpression(TypedExpression expression) {
    requireOpen();
    TypedExpression previous = expressions.get(expression.id());
    if (previous == null)
      throw new IllegalStateException("Expression not defined: " + expression.id());
    // Only literal, constant and function-call expressions may be retyped, and the new one must be
    // the same concrete class with equal range and children.
    boolean retypeable = previous instanceof LiteralExpression
        || previous instanceof ConstantExpression
        || previous instanceof FunctionCallExpression;
    if (!retypeable || previous.getClass() != expression.getClass()
        || !previous.range().equals(expression.range())
        || !previous.children().equals(expression.children()))
      throw new IllegalStateException("Replacement changes expression identity: "
          + expression.id());
    expressions.replace(expression.id(), expression);
  }

  /**
   * References are write-once and have no reader here; they reach callers only through the graph
   * built by freeze.
   */
  void storeReference(NameReference reference) {
    requireOpen();
    if (references.putIfAbsent(reference.id(), reference) != null)
      throw new IllegalStateException("Reference already defined: " + reference.id());
  }

  @Override public TypeId declaredType(SymbolId id) { return declaredTypes.get(id); }
  @Override public boolean hasDeclaredType(SymbolId id) { return declaredTypes.containsKey(id); }
  @Override public void bindDeclaredType(SymbolId symbol, TypeId type) {
    requireOpen();
    // Write-once: a symbol's declared type cannot be rebound, even to the same type id.
    if (declaredTypes.putIfAbsent(symbol, type) != null)
      throw new IllegalStateException("Declared type already bound: " + symbol);
  }
  @Override public Set<Map.Entry<SymbolId, TypeId>> declaredTypesInBuildOrder() {
    return Collections.unmodifiableMap(declaredTypes).entrySet();
  }
  @Override public void setEffectiveType(SymbolId symbol, EffectiveType type) {
    requireOpen();
    if (effectiveTypes.putIfAbsent(symbol, type) != null)
      throw new IllegalStateException("Effective type already defined: " + symbol);
  }
  @Override public List<EffectiveMember> effectiveMembers(SymbolId owner) {
    // Owners with no recorded members get an empty immutable list instead of null.
    return effectiveMembers.getOrDefault(owner, List.of());
  }
  @Override public void setEffectiveMembers(SymbolId owner, List<EffectiveMember> members) {
    requireOpen();
    // List.copyOf stores an immutable copy, so later changes to the caller's list do not reach the
    // graph; it throws on null elements.
    if (effectiveMembers.putIfAbsent(owner, List.copyOf(members)) != null)
      throw new IllegalStateException("Effective members already defined: " + owner);
  }
  @Override public Set<Map.Entry<SymbolId, List<EffectiveMember>>> effectiveMembersInBuildOrder() {
    return Collections.unmodifiableMap(effectiveMembers).entrySet();
  }
  @Override public SymbolId baseOf(SymbolId symbol) { return bases.get(symbol); }
  @Override public boolean hasBase(SymbolId symbol) { return bases.containsKey(symbol); }
  @Override public void bindBase(SymbolId symbol, SymbolId base) {
    requireOpen();
    // Binding the same base again is a no-op; only a different base for an already bound symbol
    // throws.
    SymbolId previous = bases.putIfAbsent(symbol, base);
    if (previous != null && !previous.equals(base))
      throw new IllegalStateException("Conflicting base for symbol: " + symbol);
  }
  /**
   * Shares typeCounter with nextTypeSequence, so ids and raw sequence numbers drawn by different
   * passes never repeat each other.
   */
  @Override public TypeId nextTypeId() { return new TypeId("type-" + nextTypeSequence()); }
  @Override public int nextTypeSequence() {
    requireOpen();
    return ++typeCounter;
  }
  @Override public ExpressionId nextExpressionId() {
    requireOpen();
    return new ExpressionId("expr-" + ++expressionCounter);
  }

  SemanticGraph freeze(SnapshotId snapshot, List<SymbolId> roots,
      List<SymbolId> models, Set<LanguageVersion> languages,
      Map<SourceId, SourceRevision> revisions) {
    requireOpen();
    // The graph is built before frozen is set, so if its constructor throws, the state stays open.
    SemanticGraph graph = new SemanticGraph(snapshot, symbols.values(), types.values(),
        expressions.values(), references.values(), declaredTypes, effectiveTypes, effectiveMembers,
        roots, models, languages, revisions);
    frozen = true;
    return graph;
  }

  private void requireOpen() {
    if (frozen)
      throw new IllegalStateException("Semantic graph already frozen");
  }
}
