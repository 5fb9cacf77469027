/*
 * Declares lookup operations over one semantic graph snapshot. Lookups by ref return a
 * QueryResult, which keeps found, unresolved, invalid and not-yet-analysed outcomes apart. Name
 * and reference searches return plain lists or an Optional instead. rebindSymbol turns a bare
 * SymbolId into a ref for the snapshot reported by snapshotId.
 */
package guru.interlis.model.query;

import guru.interlis.model.EffectiveMember;
import guru.interlis.model.EffectiveType;
import guru.interlis.model.ExpressionRef;
import guru.interlis.model.LookupKind;
import guru.interlis.model.NamePrefix;
import guru.interlis.model.NameReference;
import guru.interlis.model.QualifiedName;
import guru.interlis.model.ReferenceId;
import guru.interlis.model.ScopeRef;
import guru.interlis.model.SemanticGraph;
import guru.interlis.model.SnapshotId;
import guru.interlis.model.Symbol;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolRef;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeRef;
import guru.interlis.model.TypedExpression;

import java.util.List;
import java.util.Optional;

public interface SemanticQueries {
    SnapshotId snapshotId();
    SemanticGraph graph();
    QueryResult<Symbol> symbol(SymbolRef ref);
    QueryResult<TypeDescriptor> type(TypeRef ref);
    QueryResult<TypedExpression> expression(ExpressionRef ref);
    QueryResult<TypeDescriptor> declaredType(SymbolRef ref);
    QueryResult<EffectiveType> effectiveType(SymbolRef ref);
    QueryResult<List<EffectiveMember>> effectiveMembers(SymbolRef viewable);
    QueryResult<SymbolRef> resolveReference(ReferenceId reference);
    QueryResult<List<SymbolRef>> visibleSymbols(ScopeRef scope, NamePrefix prefix);
    QueryResult<List<SymbolRef>> membersOf(SymbolRef owner);
    List<SymbolRef> findQualifiedName(QualifiedName name);
    Optional<SymbolRef> rebindSymbol(SymbolId id);
    List<NameReference> referencesTo(SymbolRef target);
    /**
     * Unless overridden, this reports no matches instead of failing.
     */
    default List<SymbolRef> symbolsWithPrefix(NamePrefix prefix, LookupKind kind) { return List.of(); }
}
