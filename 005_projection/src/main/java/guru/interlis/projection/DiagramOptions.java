/*
 * Bundles every option that can change a projected diagram into one immutable record, checks the
 * cross-field rules when it is built, and turns the accepted values into a text key. The canonical
 * constructor rejects nulls and inconsistent combinations. The short constructor and both defaults
 * factories route through it, so every instance passes the same checks. fingerprint then reads
 * only accepted values, so equal options give equal keys whatever order the visible kinds were
 * supplied in.
 */
package guru.interlis.projection;

import guru.interlis.model.SymbolRef;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/**
 * All projection inputs that may change the diagram content. Neither a viewport nor a selected
 * layout algorithm belongs here.
 */
public record DiagramOptions(
    DiagramSelection selection,
    DiagramScope scope,
    Set<DiagramNodeKind> visibleKinds,
    InheritedMembers inheritedMembers,
    boolean showTypes,
    boolean showRoleCardinalities,
    boolean showConstraints,
    boolean showImports,
    LabelPolicy labelPolicy,
    AssociationPresentation associationPresentation,
    ProjectionBudget budget,
    Optional<SymbolRef> translationModel,
    OptionalInt neighbourhoodDepth) {

  public DiagramOptions {
    Objects.requireNonNull(selection, "selection");
    Objects.requireNonNull(scope, "scope");
    // Set.copyOf rejects null elements and detaches the record from the caller's set, so later
    // changes to the argument cannot alter the options.
    visibleKinds = Set.copyOf(Objects.requireNonNull(visibleKinds, "visibleKinds"));
    Objects.requireNonNull(inheritedMembers, "inheritedMembers");
    Objects.requireNonNull(labelPolicy, "labelPolicy");
    Objects.requireNonNull(associationPresentation, "associationPresentation");
    Objects.requireNonNull(budget, "budget");
    translationModel = Objects.requireNonNull(translationModel, "translationModel");
    neighbourhoodDepth = Objects.requireNonNull(neighbourhoodDepth, "neighbourhoodDepth");
    // Depth is optional, but when given it must lie in 0..32: 3 passes, while -1 or 33 throws.
    if (neighbourhoodDepth.isPresent()
        && (neighbourhoodDepth.getAsInt() < 0 || neighbourhoodDepth.getAsInt() > 32)) {
      throw new IllegalArgumentException("neighbourhood depth must be in 0..32");
    }
    // A depth only affects neighbourhood expansion, so passing one with SELECTED or
    // WITH_DEPENDENCIES is rejected rather than silently ignored.
    if (scope != DiagramScope.NEIGHBOURHOOD && neighbourhoodDepth.isPresent()) {
      throw new IllegalArgumentException("depth requires NEIGHBOURHOOD");
    }
    // A translation model is only accepted together with TRANSLATED labels; combining it with
    // CANONICAL throws.
    if (labelPolicy != LabelPolicy.TRANSLATED && translationModel.isPresent()) {
      throw new IllegalArgumentException("translation model requires TRANSLATED labels");
    }
  }

  public DiagramOptions(
      DiagramSelection selection,
      DiagramScope scope,
      Set<DiagramNodeKind> visibleKinds,
      InheritedMembers inheritedMembers,
      boolean showTypes,
      boolean showRoleCardinalities,
      boolean showConstraints,
      boolean showImports,
      LabelPolicy labelPolicy,
      AssociationPresentation associationPresentation,
      ProjectionBudget budget) {
    // Passes no translation model and no depth, so the two cross-field checks in the canonical
    // constructor always pass on this path.
    this(
        selection,
        scope,
        visibleKinds,
        inheritedMembers,
        showTypes,
        showRoleCardinalities,
        showConstraints,
        showImports,
        labelPolicy,
        associationPresentation,
        budget,
        Optional.empty(),
        OptionalInt.empty());
  }

  /** Default options with ENTITY association presentation. */
  public static DiagramOptions defaults(DiagramSelection selection) {
    return defaults(selection, AssociationPresentation.ENTITY);
  }

  public static DiagramOptions defaults(
      DiagramSelection selection, AssociationPresentation associationPresentation) {
    // Uses SELECTED scope, every node kind except EXTERNAL_REFERENCE, inherited members shown with
    // their origin, all four show flags switched on, canonical labels and the default budget.
    return new DiagramOptions(
        selection,
        DiagramScope.SELECTED,
        Set.of(
            DiagramNodeKind.CLASS,
            DiagramNodeKind.STRUCTURE,
            DiagramNodeKind.ASSOCIATION,
            DiagramNodeKind.DOMAIN,
            DiagramNodeKind.LINE_FORM,
            DiagramNodeKind.METADATA_BASKET,
            DiagramNodeKind.METAOBJECT,
            DiagramNodeKind.GRAPHIC,
            DiagramNodeKind.DRAWING_RULE,
            DiagramNodeKind.VIEW),
        InheritedMembers.SHOW_WITH_ORIGIN,
        true,
        true,
        true,
        true,
        LabelPolicy.CANONICAL,
        associationPresentation,
        ProjectionBudget.defaults());
  }

  /** Stable text key covering every option value. */
  public String fingerprint() {
    // Kinds are sorted by name, so set iteration order cannot change the key. The translation and
    // depth segments appear only when present. The selection keeps its given order and uses symbol
    // values without their snapshot, so the same symbols listed in a different order give a
    // different key.
    return "scope="
        + scope
        + ";kinds="
        + visibleKinds.stream().map(Enum::name).sorted().toList()
        + ";inherited="
        + inheritedMembers
        + ";types="
        + showTypes
        + ";cardinalities="
        + showRoleCardinalities
        + ";constraints="
        + showConstraints
        + ";imports="
        + showImports
        + ";labels="
        + labelPolicy
        + ";associations="
        + associationPresentation
        + ";budget="
        + budget
        + translationModel
            .map(
                ref ->
                    ";translation="
                        + ref.snapshot().value()
                        + ":"
                        + ref.symbol().value())
            .orElse("")
        + (neighbourhoodDepth.isPresent()
            ? ";depth=" + neighbourhoodDepth.getAsInt()
            : "")
        + ";selection="
        + selection.symbols().stream().map(s -> s.symbol().value()).toList();
  }
}
