/*
 * Describes what a diagnostic code allows: its phases, position rule and named typed arguments,
 * alongside meaning, default severity, message key and catalog version. The constructor
 * null-checks every component and stores unmodifiable copies of the phase set and argument list.
 */
package guru.interlis.diagnostics;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Complete immutable definition of one diagnostic code. */
public record DiagnosticDefinition(
    DiagnosticCode code,
    String meaning,
    Severity defaultSeverity,
    Set<Phase> allowedPhases,
    String messageKey,
    List<ArgumentDefinition> arguments,
    DiagnosticDefinition.PositionRule positionRule,
    String catalogVersion) {

  public enum PositionRule {
    REQUIRED,
    OPTIONAL,
    FORBIDDEN
  }

  public DiagnosticDefinition {
    Objects.requireNonNull(code, "code");
    Objects.requireNonNull(meaning, "meaning");
    Objects.requireNonNull(defaultSeverity, "defaultSeverity");
    // Set.copyOf accepts a collection with repeated phases but rejects null elements.
    allowedPhases = Set.copyOf(Objects.requireNonNull(allowedPhases, "allowedPhases"));
    Objects.requireNonNull(messageKey, "messageKey");
    arguments = List.copyOf(Objects.requireNonNull(arguments, "arguments"));
    Objects.requireNonNull(positionRule, "positionRule");
    Objects.requireNonNull(catalogVersion, "catalogVersion");
  }

  /**
   * Linear scan returning the first argument with that exact, case-sensitive name; if two declared
   * arguments share a name, the later one is never found.
   */
  public Optional<ArgumentDefinition> argument(String name) {
    return arguments.stream().filter(a -> a.name().equals(name)).findFirst();
  }
}
