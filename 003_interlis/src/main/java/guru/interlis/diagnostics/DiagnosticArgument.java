/*
 * Represents one named, typed value attached to a diagnostic as a closed set of records, one per
 * ArgumentKind. Every record checks in its constructor that the name is non-null and not blank and
 * that the value is non-null. DiagnosticCatalog.validate then matches the record type against the
 * kind the definition declares for that name.
 */
package guru.interlis.diagnostics;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Named immutable diagnostic argument. */
public sealed interface DiagnosticArgument
    permits DiagnosticArgument.TextArgument,
        DiagnosticArgument.IdentifierArgument,
        DiagnosticArgument.TokenArgument,
        DiagnosticArgument.IntegerArgument,
        DiagnosticArgument.DecimalArgument,
        DiagnosticArgument.TypeNameArgument,
        DiagnosticArgument.IdentifierListArgument {
  /**
   * The name is what DiagnosticCatalog.validate looks up among the definition's declared
   * arguments.
   */
  String name();

  record TextArgument(String name, String value) implements DiagnosticArgument {
    public TextArgument {
      requireName(name);
      Objects.requireNonNull(value, "value");
    }
  }

  record IdentifierArgument(String name, String value) implements DiagnosticArgument {
    public IdentifierArgument {
      requireName(name);
      Objects.requireNonNull(value, "value");
    }
  }

  record TokenArgument(String name, String value) implements DiagnosticArgument {
    public TokenArgument {
      requireName(name);
      Objects.requireNonNull(value, "value");
    }
  }

  record IntegerArgument(String name, BigInteger value) implements DiagnosticArgument {
    public IntegerArgument {
      requireName(name);
      Objects.requireNonNull(value, "value");
    }
  }

  /** Exact decimal argument with optional original textual representation. */
  record DecimalArgument(String name, BigDecimal value, Optional<String> raw)
      implements DiagnosticArgument {
    /**
     * raw must be an Optional, never null; pass Optional.empty when no original text is kept.
     */
    public DecimalArgument {
      requireName(name);
      Objects.requireNonNull(value, "value");
      Objects.requireNonNull(raw, "raw");
    }
  }

  record TypeNameArgument(String name, String value) implements DiagnosticArgument {
    public TypeNameArgument {
      requireName(name);
      Objects.requireNonNull(value, "value");
    }
  }

  record IdentifierListArgument(String name, List<String> values) implements DiagnosticArgument {
    public IdentifierListArgument {
      requireName(name);
      // Copied into an unmodifiable list; List.copyOf also rejects null elements, while an empty
      // list is allowed.
      values = List.copyOf(Objects.requireNonNull(values, "values"));
    }
  }

  /**
   * Whitespace-only names fail as well as empty ones; only the name gets this check, and the value
   * checks in each record are null checks only.
   */
  private static void requireName(String name) {
    Objects.requireNonNull(name, "name");
    if (name.isBlank()) {
      throw new IllegalArgumentException("argument name must not be blank");
    }
  }
}
