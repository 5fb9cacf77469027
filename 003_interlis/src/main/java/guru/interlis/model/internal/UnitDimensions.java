/*
 * Decides whether two units provably have different dimensions by reducing each unit to a map from
 * base atoms to integer exponents. An iterative depth-first walk over lookup resolves components,
 * derivedFrom or base before the unit itself, and memoizes each map. step is charged per iteration
 * and in proportion to exponent size, so a caller can bound the work. An unknown unit or a cycle
 * yields false, meaning the difference is not proven.
 */
package guru.interlis.model.internal;

import guru.interlis.model.Origin;
import guru.interlis.model.SymbolId;
import guru.interlis.model.UnitSymbol;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class UnitDimensions {
	private UnitDimensions() {}

	/**
	 * Declared and Predefined stand for abstract base dimensions. Opaque stands for a unit with no
	 * known decomposition, and an Opaque atom in the difference prevents a true answer.
	 */
	private sealed interface Atom permits Atom.Declared, Atom.Predefined, Atom.Opaque {
		record Declared (SymbolId id) implements Atom {}
		record Predefined (String key) implements Atom {}
		record Opaque (SymbolId id) implements Atom {}
	}

	static boolean definitelyDifferent (SymbolId left, SymbolId right, Function<SymbolId, UnitSymbol> lookup,
			Runnable step) {
		var dimensions=new HashMap<SymbolId, Map<Atom, BigInteger>>();
		// Each unit is visited twice: on entry it pushes its exit marker and then its
		// dependencies, so the stack handles those first. On exit it builds its map from the
		// finished dependency maps.
		record Visit(SymbolId id, boolean exit) {}
		var pending=new ArrayDeque<Visit>();
		var active=new HashSet<SymbolId>();
		pending.push(new Visit(left, false));
		pending.push(new Visit(right, false));
		while(!pending.isEmpty()) {
			step.run();
			var visit=pending.pop();
			// Skipping finished units also absorbs duplicate pushes of a shared dependency.
			if(dimensions.containsKey(visit.id()))
				continue;
			var unit=lookup.apply(visit.id());
			if(unit==null)
				return false;
			List<SymbolId> dependencies;
			if(!unit.components().isEmpty())
				dependencies=unit.components().stream().map(UnitSymbol.Component::unit).toList();
			else if(unit.derivedFrom().isPresent())
				dependencies=List.of(unit.derivedFrom().orElseThrow());
			else if(unit.base().isPresent()) {
				var base=lookup.apply(unit.base().orElseThrow());
				if(base==null)
					return false;
				// A base of ANYUNIT adds no dependency, so the unit becomes a root atom below.
				dependencies=isPredefined(base, "ANYUNIT")?List.of():List.of(base.id());
			} else
				dependencies=List.of();
			if(!visit.exit()) {
				// Entering a unit that is already on the current path is a cycle, which cannot be
				// decided.
				if(!active.add(visit.id()))
					return false;
				pending.push(new Visit(visit.id(), true));
				for(var dependency:dependencies)
					if(!dimensions.containsKey(dependency))
						pending.push(new Visit(dependency, false));
				continue;
			}
			// A unit derived from, or extending, one other unit shares that unit's map, because
			// scaling does not change the dimension.
			if(unit.components().isEmpty() && !dependencies.isEmpty()) {
				dimensions.put(visit.id(), dimensions.get(dependencies.getFirst()));
				active.remove(visit.id());
				continue;
			}
			var result=new HashMap<Atom, BigInteger>();
			if(dependencies.isEmpty()) {
				if(!isPredefined(unit, "DIMENSIONLESS")) {
					// A distinct abstract base is a dimension it inherits, not an
					// anonymous scalar: its concrete descendants must inhabit it.
					var atom=unit.abstractUnit() && !isPredefined(unit, "ANYUNIT")?(unit.origin()
							instanceof Origin.PredefinedOrigin p?new Atom.Predefined(p.key())
							:new Atom.Declared(unit.id())):new Atom.Opaque(unit.id());
					result.put(atom, BigInteger.ONE);
				}
			} else if(!unit.components().isEmpty()) {
				// Exponents add, and divided components subtract: a length over a time gives {L:1,
				// T:-1}.
				for(var component:unit.components())
					merge(result, dimensions.get(component.unit()),
							component.operator()==UnitSymbol.Operator.DIVIDE, step);
			}
			dimensions.put(visit.id(), Map.copyOf(result));
			active.remove(visit.id());
		}
		// Subtracting the right map from the left cancels equal exponents to nothing, so an empty
		// difference means the dimensions are equal.
		var difference=new HashMap<>(dimensions.get(left));
		merge(difference, dimensions.get(right), true, step);
		return !difference.isEmpty() && difference.keySet().stream().noneMatch(Atom.Opaque.class::isInstance);
	}

	private static boolean isPredefined (UnitSymbol unit, String name) {
		return unit.origin() instanceof Origin.PredefinedOrigin p && p.key().equals("INTERLIS."+name);
	}
	/**
	 * Adds, or subtracts when inverse is set, the source exponents. A zero total is removed, so
	 * the maps never hold zero exponents.
	 */
	private static void merge (Map<Atom, BigInteger> result, Map<Atom, BigInteger> source, boolean inverse,
			Runnable step) {
		for(var entry:source.entrySet()) {
			step.run();
			// The exponent can grow exponentially through nested powers. Charge an
			// arithmetic operation in proportion to its magnitude rather than
			// permitting one addition to hide an unbounded carry.
			BigInteger previous=result.getOrDefault(entry.getKey(), BigInteger.ZERO);
			BigInteger value=inverse?entry.getValue().negate():entry.getValue();
			// For example, two 128-bit exponents give 1+256/64, which is 5 charged steps.
			long work=1L+((long)previous.bitLength()+value.bitLength())/64L;
			for(long i=0; i<work; i++)
				step.run();
			var total=previous.add(value);
			if(total.signum()==0)
				result.remove(entry.getKey());
			else
				result.put(entry.getKey(), total);
		}
	}
}
