/*
 * Key pairing a constraint's target with its topic for name-uniqueness checks.
 */
package guru.interlis.compiler.internal;

import guru.interlis.model.SymbolId;

record ConstraintScope(SymbolId target, SymbolId topic) {}
