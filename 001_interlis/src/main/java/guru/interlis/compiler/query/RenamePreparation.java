/*
 * Answer of prepareRename: either allowed with the name range under the cursor, or refused with a
 * reason. The factories are the only way the service builds it, and the constructor keeps the two
 * shapes apart.
 */
package guru.interlis.compiler.query;

import guru.interlis.source.SourceRange;

import java.util.Objects;
import java.util.Optional;

public record RenamePreparation(boolean allowed, Optional<SourceRange> range, Optional<String> reason) {
  public RenamePreparation {
    range = Objects.requireNonNull(range, "range");
    reason = Objects.requireNonNull(reason, "reason");
    if (allowed != range.isPresent() || allowed == reason.isPresent()) {
      throw new IllegalArgumentException("an allowed rename has a range and no reason");
    }
  }

  public static RenamePreparation allow(SourceRange range) {
    return new RenamePreparation(true, Optional.of(range), Optional.empty());
  }

  public static RenamePreparation reject(String reason) {
    return new RenamePreparation(false, Optional.empty(), Optional.of(reason));
  }
}
