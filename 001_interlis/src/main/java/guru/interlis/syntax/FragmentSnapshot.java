/*
 * Captures the result of parsing one fragment of a source text. It records the fragment kind and
 * range, the resulting root node, whether parsing used the whole fragment, the diagnostics
 * produced and the language version used. Diagnostics are copied into an immutable list, and all
 * reference components must be non-null.
 */
package guru.interlis.syntax;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.model.LanguageVersion;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceText;

import java.util.List;
import java.util.Objects;

/** Snapshot for a fragment. */
public record FragmentSnapshot(
    SourceText source,
    FragmentKind kind,
    SourceRange fragment,
    SyntaxNode root,
    boolean consumedEntireFragment,
    List<Diagnostic> diagnostics,
    LanguageVersion languageVersion) {
  public FragmentSnapshot {
    Objects.requireNonNull(source, "source");
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(fragment, "fragment");
    Objects.requireNonNull(root, "root");
    diagnostics = List.copyOf(Objects.requireNonNull(diagnostics, "diagnostics"));
    Objects.requireNonNull(languageVersion, "languageVersion");
  }
}
