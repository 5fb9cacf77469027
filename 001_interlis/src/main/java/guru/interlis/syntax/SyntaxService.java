/*
 * Parses a whole source into a snapshot, or parses one range as a given fragment kind under an
 * explicit language version; both calls take a cancellation token.
 */
package guru.interlis.syntax;

import guru.interlis.execution.CancellationToken;
import guru.interlis.model.LanguageVersion;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceText;

public interface SyntaxService {
  SyntaxSnapshot parse(SourceText source, ParseOptions options, CancellationToken cancellation);
  FragmentSnapshot parseFragment(SourceText source, SourceRange range, FragmentKind kind,
      LanguageVersion languageVersion, CancellationToken cancellation);
}
