/*
 * Parses text against formatted types, decides whether such a type is abstract, and derives exact
 * lexicographic bounds for its values. A formatted type is a sequence of literal parts and
 * attribute parts; an attribute part is either a numeric value or a nested formatted type. The
 * typeOf function resolves symbols, and checkWork runs before every recursion and loop step so a
 * caller can limit or abort the work. interval and withinBounds both read the minimum and maximum
 * strings of a type and its base-domain chain through parse with bounds false. Each recursion
 * tracks the type ids on its current path, so a cyclic format yields empty, null or true instead
 * of looping.
 */
package guru.interlis.model.internal;

import guru.interlis.model.DecimalLiteral;
import guru.interlis.model.FormattedType;
import guru.interlis.model.NumericRange;
import guru.interlis.model.NumericType;
import guru.interlis.model.SymbolId;
import guru.interlis.model.TypeDescriptor;
import guru.interlis.model.TypeId;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FormattedValues {
	/**
	 * Accepts an optional sign, digits, an optional fraction with at least one digit and an
	 * optional exponent: "-12.50e3" matches, but ".5" and "5." do not.
	 */
	private static final String NUMBER = "[+-]?[0-9]+(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?";

	private final Function<SymbolId, TypeDescriptor> typeOf;
	/**
	 * This is the only hook through which a caller can bound or cancel the traversal, for example
	 * by throwing.
	 */
	private final Runnable checkWork;
	public FormattedValues (Function<SymbolId, TypeDescriptor> typeOf, Runnable checkWork) {
		this.typeOf=Objects.requireNonNull(typeOf);
		this.checkWork=Objects.requireNonNull(checkWork);
	}

	/**
		Exact lexicographic bounds of a total format interpretation.
	**/
	public record Interval (Optional<List<BigDecimal>> lower, Optional<List<BigDecimal>> upper, int components) {
		/**
		 * The lists are copied into unmodifiable lists, and zero components is rejected, which is
		 * why interval returns empty before it would construct such a value.
		 */
		public Interval {
			lower=lower.map(List::copyOf);
			upper=upper.map(List::copyOf);
			if(components<1)
				throw new IllegalArgumentException("format needs numeric components");
		}
	}

	/**
	 * Returns empty when a cycle occurs, an attribute is not numeric, a format reference is not
	 * formatted, there is no numeric component, a bound string does not parse, or lower exceeds
	 * upper. An empty side means that side is unbounded.
	 */
	public Optional<Interval> interval (FormattedType type) {
		return interval(type, new HashSet<>());
	}
	private Optional<Interval> interval (FormattedType type, Set<TypeId> active) {
		checkWork.run();
		if(!active.add(type.id()))
			return Optional.empty();
		try {
			// Both sides start as empty lists so append can concatenate onto them. Once a side
			// becomes unbounded, append keeps it unbounded.
			Optional<List<BigDecimal>> lower=Optional.of(List.of());
			Optional<List<BigDecimal>> upper=Optional.of(List.of());
			int components=0;
			for(var part:type.parts()) {
				checkWork.run();
				if(part.attribute().isEmpty())
					continue;
				if(part.format().isEmpty()) {
					if(!(typeOf.apply(part.attribute().orElseThrow()) instanceof NumericType number))
						return Optional.empty();
					// For example, attribute ranges 1..12 and 0..59 give lower [1,0] and upper
					// [12,59].
					lower=append(lower, number.range().minimum().map(v->List.of(v.exactValue())));
					upper=append(upper, number.range().maximum().map(v->List.of(v.exactValue())));
					components++;
				} else {
					if(!(typeOf.apply(part.format().orElseThrow()) instanceof FormattedType nested))
						return Optional.empty();
					Optional<Interval> child=interval(nested, active);
					if(child.isEmpty())
						return Optional.empty();
					lower=append(lower, child.orElseThrow().lower());
					upper=append(upper, child.orElseThrow().upper());
					components+=child.orElseThrow().components();
				}
			}
			if(components==0)
				return Optional.empty();
			// Snapshot of the component-wise bounds, taken before explicit bounds tighten lower
			// and upper, used to pad bound strings that are shorter than the component count.
			Optional<List<BigDecimal>> componentLower=lower;
			Optional<List<BigDecimal>> componentUpper=upper;
			// Bounds inherited from a formatted base may be shorter. They constrain
			// ordinary pattern components and any supplied numeric prefix, but never
			// reduce the effective formatted value's component count.
			var seen=new HashSet<TypeId>();
			// Walks the type and then each base domain. An explicit bound replaces a side only
			// when it is tighter, so the result is the intersection of all bounds in the chain.
			for(FormattedType current=type; current!=null; ) {
				checkWork.run();
				if(!seen.add(current.id()))
					return Optional.empty();
				if(current.minimum().isPresent()) {
					Optional<List<BigDecimal>> parsed=parse(current, current.minimum().orElseThrow(), false);
					if(parsed.isEmpty())
						return Optional.empty();
					// For example, with 3 components, a parsed bound of [2020] and componentLower
					// [1900,1,1], the completed bound is [2020,1,1].
					Optional<List<BigDecimal>> bound=complete(parsed.orElseThrow(), components, componentLower);
					// An unbounded side is replaced by any completed bound; a present but looser
					// bound is ignored.
					if(bound.isPresent() && (lower.isEmpty() || compare(bound.orElseThrow(), lower.orElseThrow())>0))
						lower=bound;
				}
				if(current.maximum().isPresent()) {
					Optional<List<BigDecimal>> parsed=parse(current, current.maximum().orElseThrow(), false);
					if(parsed.isEmpty())
						return Optional.empty();
					Optional<List<BigDecimal>> bound=complete(parsed.orElseThrow(), components, componentUpper);
					if(bound.isPresent() && (upper.isEmpty() || compare(bound.orElseThrow(), upper.orElseThrow())<0))
						upper=bound;
				}
				// A missing base ends the walk, but a base that resolves to a non-formatted type
				// makes the whole interval undefined.
				TypeDescriptor parent=current.baseDomain().map(typeOf).orElse(null);
				current=parent instanceof FormattedType f?f:null;
				if(parent!=null && current==null)
					return Optional.empty();
			}
			// An unsatisfiable supplied base bound truncates the candidate language.
			// It must not define a nonempty complete formatted interval, so its enclosing
			// structure may represent the empty language genuinely.
			if(lower.isPresent() && upper.isPresent() && compare(lower.orElseThrow(), upper.orElseThrow())>0)
				return Optional.empty();
			return Optional.of(new Interval(lower, upper, components));
		} finally {
			// Only the current path counts as active, so sibling parts that share a nested format
			// are not mistaken for a cycle.
			active.remove(type.id());
		}
	}
	/**
	 * Returns empty if either side is empty, so one unbounded component makes the whole side
	 * unbounded; for example, [1] and [0] give [1,0].
	 */
	private static Optional<List<BigDecimal>> append (Optional<List<BigDecimal>> prefix, Optional<List<BigDecimal>> suffix) {
		if(prefix.isEmpty() || suffix.isEmpty())
			return Optional.empty();
		var values=new ArrayList<BigDecimal>(prefix.orElseThrow());
		values.addAll(suffix.orElseThrow());
		return Optional.of(List.copyOf(values));
	}
	/**
	 * A prefix longer than the component count, or with no defaults to pad from, yields empty, and
	 * callers then skip that bound instead of failing.
	 */
	private static Optional<List<BigDecimal>> complete (List<BigDecimal> prefix, int components,
			Optional<List<BigDecimal>> defaults) {
		if(prefix.size()==components)
			return Optional.of(prefix);
		if(prefix.size()>components || defaults.isEmpty())
			return Optional.empty();
		var values=new ArrayList<>(prefix);
		// When defaults is present it holds exactly components entries, so this sublist stays in
		// range.
		values.addAll(defaults.orElseThrow().subList(prefix.size(), components));
		return Optional.of(List.copyOf(values));
	}

	/**
	 * True when any numeric component, directly or through nested formats, lacks a minimum or a
	 * maximum, or when a format is cyclic. Non-numeric attributes and non-formatted references are
	 * ignored.
	 */
	public boolean isAbstract (FormattedType type) {
		return isAbstract(type, new HashSet<>());
	}
	private boolean isAbstract (FormattedType type, Set<TypeId> active) {
		checkWork.run();
		if(!active.add(type.id()))
			return true;
		try {
			for(var part:type.parts()) {
				checkWork.run();
				if(part.attribute().isEmpty())
					continue;
				if(part.format().isPresent()) {
					if(typeOf.apply(part.format().orElseThrow()) instanceof FormattedType nested
							&& isAbstract(nested, active))
						return true;
				} else if(typeOf.apply(part.attribute().orElseThrow()) instanceof NumericType number
						&& (number.range().minimum().isEmpty() || number.range().maximum().isEmpty()))
					return true;
			}
			return false;
		} finally {
			active.remove(type.id());
		}
	}

	/**
	 * Returns one value per numeric component in order, flattened through nested formats. It
	 * returns empty on a mismatch, on an invalid component, or when there are no components. With
	 * bounds true, the minimum and maximum strings of the type and its bases must also hold.
	 */
	public Optional<List<BigDecimal>> parse (FormattedType type, String text, boolean bounds) {
		return parse(type, text, bounds, new HashSet<>());
	}
	private Optional<List<BigDecimal>> parse (FormattedType type, String text, boolean bounds, Set<TypeId> active) {
		checkWork.run();
		if(!active.add(type.id()))
			return Optional.empty();
		try {
			// Only the top level captures, and nested formats use non-capturing groups, so group n
			// is exactly the nth attribute part of this type.
			String pattern=pattern(type, new HashSet<>(), true);
			if(pattern==null)
				return Optional.empty();
			Matcher match=Pattern.compile(pattern).matcher(text);
			if(!match.matches())
				return Optional.empty();
			var values=new ArrayList<BigDecimal>();
			int group=0;
			for(var part:type.parts()) {
				checkWork.run();
				if(part.attribute().isEmpty())
					continue;
				group++;
				String field=match.group(group);
				if(part.format().isPresent()) {
					TypeDescriptor nested=typeOf.apply(part.format().orElseThrow());
					if(!(nested instanceof FormattedType f))
						return Optional.empty();
					// Nested text is parsed with bounds enabled, so the nested format's own bounds
					// apply to its substring.
					Optional<List<BigDecimal>> child=parse(f, field, true, active);
					if(child.isEmpty())
						return Optional.empty();
					values.addAll(child.orElseThrow());
				} else {
					TypeDescriptor attribute=typeOf.apply(part.attribute().orElseThrow());
					if(!(attribute instanceof NumericType n))
						return Optional.empty();
					Optional<BigDecimal> value=numeric(n.range(), part.width(), field);
					if(value.isEmpty())
						return Optional.empty();
					values.add(value.orElseThrow());
				}
			}
			Optional<List<BigDecimal>> parsed=values.isEmpty()?Optional.empty():Optional.of(List.copyOf(values));
			if(parsed.isEmpty() || !bounds)
				return parsed;
			// withinBounds parses this same type's bound strings, which would otherwise be
			// rejected as a cycle.
			active.remove(type.id());
			return withinBounds(type, parsed.orElseThrow(), active)?parsed:Optional.empty();
		} finally {
			active.remove(type.id());
		}
	}
	/**
	 * Returns null on a cycle or on a non-formatted nested reference. Literals are quoted, so a
	 * pattern such as hour ":" minute becomes (NUMBER)\Q:\E(NUMBER).
	 */
	private String pattern (FormattedType type, Set<TypeId> active, boolean capture) {
		checkWork.run();
		if(!active.add(type.id()))
			return null;
		var result=new StringBuilder();
		try {
			for(var part:type.parts()) {
				checkWork.run();
				if(part.attribute().isEmpty()) {
					result.append(Pattern.quote(part.literal()));
					continue;
				}
				String field=NUMBER;
				if(part.format().isPresent()) {
					TypeDescriptor nested=typeOf.apply(part.format().orElseThrow());
					if(!(nested instanceof FormattedType f))
						return null;
					field=pattern(f, active, false);
					if(field==null)
						return null;
				}
				result.append(capture?"(":"(?:").append(field).append(")");
			}
			return result.toString();
		} finally {
			active.remove(type.id());
		}
	}
	/**
	 * width is a minimum number of integer digits: with width 2, "5" is rejected and "05" is
	 * accepted. Open ranges accept any number, while closed ranges also check exponent use,
	 * fraction digits, normalization and containment.
	 */
	private Optional<BigDecimal> numeric (NumericRange range, Optional<BigInteger> width, String text) {
		checkWork.run();
		int exponentAt=Math.max(text.indexOf('e'), text.indexOf('E'));
		String mantissa=exponentAt<0?text:text.substring(0, exponentAt);
		int dot=mantissa.indexOf('.');
		// The sign is excluded from the digit count: "-05.25" has 2 integer digits and 2 fraction
		// digits.
		int sign=mantissa.startsWith("-")||mantissa.startsWith("+")?1:0;
		int integerDigits=(dot<0?mantissa.length():dot)-sign;
		int fraction=dot<0?0:mantissa.length()-dot-1;
		if(width.filter(w->w.compareTo(BigInteger.valueOf(integerDigits))>0).isPresent())
			return Optional.empty();
		if(range.minimum().isEmpty() || range.maximum().isEmpty()) {
			try {
				return Optional.of(new BigDecimal(text));
			} catch(NumberFormatException cause) {
				return Optional.empty();
			}
		}
		DecimalLiteral lo=range.minimum().orElseThrow();
		DecimalLiteral hi=range.maximum().orElseThrow();
		boolean floating=lo.lexeme().matches(".*[eE].*") || hi.lexeme().matches(".*[eE].*");
		if(floating!=(exponentAt>=0))
			return Optional.empty();
		int precision=lo.precision().fractionalDigits();
		// Both bounds must share one precision, and the text must use it exactly: for 0.00..9.99,
		// "1.5" is rejected and "1.50" is accepted.
		if(precision!=hi.precision().fractionalDigits() || fraction!=precision)
			return Optional.empty();
		try {
			BigDecimal value=new BigDecimal(text);
			// A floating literal must be normalized: its mantissa lies in [0.1, 1).
			if(floating) {
				BigDecimal m=new BigDecimal(mantissa).abs();
				// For example, "0.5e3" passes, while "5.0e2" fails the normalization check.
				if(m.compareTo(new BigDecimal("0.1"))<0 || m.compareTo(BigDecimal.ONE)>=0)
					return Optional.empty();
			}
			return value.compareTo(lo.exactValue())<0 || value.compareTo(hi.exactValue())>0?
					Optional.empty():Optional.of(value);
		} catch(NumberFormatException cause) {
			return Optional.empty();
		}
	}
	private boolean withinBounds (FormattedType type, List<BigDecimal> values, Set<TypeId> active) {
		// Evaluate the complete, including inherited, bound chain. Each inherited
		// format is interpreted against the same actual value and therefore truncates
		// its own ordinary value components independently.
		var seen=new HashSet<TypeId>();
		TypeDescriptor parent;
		// The loop stops at a repeated id or at a base that is absent or not formatted, and then
		// reports the value as within bounds.
		for(FormattedType current=type; current!=null && seen.add(current.id());
				current=parent instanceof FormattedType f?f:null) {
			checkWork.run();
			if(current.minimum().isPresent()) {
				Optional<List<BigDecimal>> lower=parse(current, current.minimum().orElseThrow(), false, active);
				if(lower.isEmpty() || compare(values, lower.orElseThrow())<0)
					return false;
			}
			if(current.maximum().isPresent()) {
				Optional<List<BigDecimal>> upper=parse(current, current.maximum().orElseThrow(), false, active);
				if(upper.isEmpty() || compare(values, upper.orElseThrow())>0)
					return false;
			}
			parent=current.baseDomain().map(typeOf).orElse(null);
		}
		return true;
	}
	/**
	 * Compares values numerically up to the shorter length only, so [1,2] and [1,2,3] compare
	 * equal. This lets a shorter bound constrain just a prefix.
	 */
	public static int compare (List<BigDecimal> left, List<BigDecimal> right) {
		for(int i=0; i<Math.min(left.size(), right.size()); i++) {
			int c=left.get(i).compareTo(right.get(i));
			if(c!=0)
				return c;
		}
		return 0;
	}
}
