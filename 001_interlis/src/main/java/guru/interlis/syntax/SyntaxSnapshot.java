/*
 * Holds one parse result for a single source revision: tree, tokens, trivia, diagnostics,
 * coverage, fingerprint and range-keyed metadata, each stored as an unmodifiable copy. The
 * constructor rejects metadata whose ranges belong to another source or revision. nodeAt walks the
 * tree from the root to pick the narrowest or widest node that covers an offset.
 */
package guru.interlis.syntax;

import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class SyntaxSnapshot {
  private final SourceText source;
  private final ParseOptions options;
  private final LanguageDetection language;
  private final DocumentSyntax root;
  private final List<SyntaxToken> tokens;
  private final List<TriviaSpan> trivia;
  private final List<Diagnostic> diagnostics;
  private final SyntaxCoverage coverage;
  private final SyntaxFingerprint fingerprint;
  private final Map<SourceRange, SourceMetadata> metadata;

  public SyntaxSnapshot(SourceText source, ParseOptions options, LanguageDetection language,
      DocumentSyntax root, List<SyntaxToken> tokens, List<TriviaSpan> trivia,
      List<Diagnostic> diagnostics, SyntaxCoverage coverage, SyntaxFingerprint fingerprint,
      Map<SourceRange, SourceMetadata> metadata) {
    this.source = Objects.requireNonNull(source, "source");
    this.options = Objects.requireNonNull(options, "options");
    this.language = Objects.requireNonNull(language, "language");
    this.root = Objects.requireNonNull(root, "root");
    this.tokens = List.copyOf(Objects.requireNonNull(tokens, "tokens"));
    this.trivia = List.copyOf(Objects.requireNonNull(trivia, "trivia"));
    this.diagnostics = List.copyOf(Objects.requireNonNull(diagnostics, "diagnostics"));
    this.coverage = Objects.requireNonNull(coverage, "coverage");
    this.fingerprint = Objects.requireNonNull(fingerprint, "fingerprint");
    this.metadata = Map.copyOf(metadata);
    // The key range and every attribute and documentation range under it are checked, and any
    // mismatch aborts construction.
    for (var entry : this.metadata.entrySet()) {
      checkMetadataRange(entry.getKey());
      entry.getValue().attributes().forEach(a -> checkMetadataRange(a.range()));
      entry.getValue().documentation().forEach(t -> checkMetadataRange(t.range()));
    }
  }

  /** Structured metadata keyed by source range. */
  public Map<SourceRange, SourceMetadata> metadata() { return metadata; }

  /**
   * A range passes only if its source id and revision match this snapshot's text and its end
   * offset is at most the text length. An end offset past the text throws the same exception as a
   * range from another revision.
   */
  private void checkMetadataRange(SourceRange range) {
    if (!range.source().equals(source.id()) || !range.revision().equals(source.revision())
        || range.endOffset() > source.length()) {
      throw new IllegalArgumentException("metadata belongs to another source revision");
    }
  }

  public SourceText source() { return source; }
  public ParseMode mode() { return options.mode(); }
  public ParseOptions options() { return options; }
  public LanguageDetection language() { return language; }
  public DocumentSyntax root() { return root; }
  public List<SyntaxToken> tokens() { return tokens; }
  public List<TriviaSpan> trivia() { return trivia; }
  public List<Diagnostic> diagnostics() { return diagnostics; }
  public SyntaxCoverage coverage() { return coverage; }
  public boolean consumedEntireInput() { return coverage.consumedEntireInput(); }
  public SyntaxFingerprint fingerprint() { return fingerprint; }

  public Optional<SyntaxNode> nodeAt(int offset, NodeSelection selection) {
    Objects.requireNonNull(selection, "selection");
    // An offset equal to the text length is allowed.
    if (offset < 0 || offset > source.length()) {
      throw new IllegalArgumentException("offset outside source");
    }
    var candidates = new ArrayList<SyntaxNode>();
    collect(root, offset, candidates);
    // Candidates are ordered by width, with the id string breaking ties; LARGEST reverses this
    // order, so min returns the widest node. Example: a root of width 100, a model of width 40 and
    // a name of width 5 all covering offset 12 give the name, or the root under LARGEST.
    var comparator = Comparator.<SyntaxNode>comparingInt(SyntaxNode::width)
        .thenComparing(n -> n.id().value());
    if (selection == NodeSelection.LARGEST) {
      comparator = comparator.reversed();
    }
    return candidates.stream()
        .min(comparator);
  }

  /**
   * The search goes into a node's children only when the node covers the offset. A zero-width node
   * counts when it starts exactly at the offset.
   */
  private static void collect(SyntaxNode node, int offset, List<SyntaxNode> target) {
    if (node.range().contains(offset)
        || (node.range().isEmpty() && node.range().startOffset() == offset)) {
      target.add(node);
      for (var child : node.children()) {
        collect(child, offset, target);
      }
    }
  }

  /**
   * Returns the stored source text as it is, without rebuilding it from tokens and trivia.
   */
  public String reconstruct() {
    return source.text();
  }
}
