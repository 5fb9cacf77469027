/*
 * An immutable record for one indexed declaration. It holds the symbol's identity, kind, name,
 * optional owner, order, origin and language. It also keeps the syntax node and source it came
 * from, its qualified name, an optional feature id and source metadata.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.LanguageVersion;
import guru.interlis.model.Modifier;
import guru.interlis.model.Origin;
import guru.interlis.model.SymbolId;
import guru.interlis.model.SymbolKind;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.SourceMetadata;
import guru.interlis.syntax.SyntaxNode;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

record DeclInfo(
    SymbolId id,
    SymbolKind kind,
    String name,
    Optional<SymbolId> owner,
    int order,
    Origin origin,
    Optional<SourceRange> nameRange,
    LanguageVersion language,
    Set<Modifier> modifiers,
    SyntaxNode syntax,
    SourceId sourceId,
    String qualifiedName,
    Optional<String> featureId,
    SourceMetadata metadata) {
  /**
   * Every reference component is rejected if null. Optional components must be Optional.empty()
   * rather than null. Modifiers are copied into an immutable set, which also rejects null
   * elements. The order component is not checked.
   */
  DeclInfo {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(name, "name");
    owner = Objects.requireNonNull(owner, "owner");
    Objects.requireNonNull(origin, "origin");
    nameRange = Objects.requireNonNull(nameRange, "nameRange");
    Objects.requireNonNull(language, "language");
    modifiers = Set.copyOf(Objects.requireNonNull(modifiers, "modifiers"));
    Objects.requireNonNull(syntax, "syntax");
    Objects.requireNonNull(sourceId, "sourceId");
    Objects.requireNonNull(qualifiedName, "qualifiedName");
    featureId = Objects.requireNonNull(featureId, "featureId");
    Objects.requireNonNull(metadata, "metadata");
  }
}
