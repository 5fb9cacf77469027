/*
 * Describes a view: its header, an optional base view and formation, its bases with their
 * extensions, selection expressions, members and constraints. Nested records model the view base
 * symbol and the five formations: projection, join, union, aggregation and inspection. Each of
 * these refers to other symbols and expressions only by id. Every constructor copies its lists to
 * immutable ones and rejects null required ids.
 */
package guru.interlis.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record ViewSymbol(SymbolHeader header, Optional<SymbolId> baseView, Optional<Formation> formation,
                         List<SymbolId> bases, List<BaseExtension> baseExtensions, List<ExpressionId> selections,
                         List<SymbolId> members, List<SymbolId> constraints) implements Symbol {
  /**
   * Only the Optional wrappers are checked here; absence is written as Optional.empty().
   */
  public ViewSymbol{Objects.requireNonNull(header);Objects.requireNonNull(baseView);Objects.requireNonNull(formation);
    bases=List.copyOf(bases);baseExtensions=List.copyOf(baseExtensions);selections=List.copyOf(selections);
    members=List.copyOf(members);constraints=List.copyOf(constraints);
    // The header must have kind VIEW; view base symbols use the nested Base record with kind
    // VIEW_BASE instead.
    if(header.kind()!=SymbolKind.VIEW)throw new IllegalArgumentException("VIEW header required");}
  public record BaseExtension(SymbolId base,List<SymbolId> extensions){public BaseExtension{Objects.requireNonNull(base);extensions=List.copyOf(extensions);}}
  /**
   * A view base is itself a symbol pointing at one target, and its header must have kind
   * VIEW_BASE.
   */
  public record Base(SymbolHeader header,SymbolId target,boolean orNull)implements Symbol{public Base{Objects.requireNonNull(header);Objects.requireNonNull(target);if(header.kind()!=SymbolKind.VIEW_BASE)throw new IllegalArgumentException("VIEW_BASE header required");}}
  public sealed interface Formation permits Projection,Join,Union,Aggregation,Inspection{}
  public record Projection(SymbolId base)implements Formation{public Projection{Objects.requireNonNull(base);}}
  public record Join(List<SymbolId> bases)implements Formation{public Join{bases=List.copyOf(bases);}}
  public record Union(List<SymbolId> bases)implements Formation{public Union{bases=List.copyOf(bases);}}
  public record Aggregation(SymbolId base,List<ExpressionId> equal)implements Formation{public Aggregation{Objects.requireNonNull(base);equal=List.copyOf(equal);}}
  /**
   * An inspection needs its base, its path expression, and both the element and parent symbols;
   * area is a plain flag.
   */
  public record Inspection(SymbolId base,ExpressionId path,SymbolId element,SymbolId parent,boolean area)implements Formation{public Inspection{Objects.requireNonNull(base);Objects.requireNonNull(path);Objects.requireNonNull(element);Objects.requireNonNull(parent);}}
}
