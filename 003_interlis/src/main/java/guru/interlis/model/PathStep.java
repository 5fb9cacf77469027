/*
 * Models one resolved step of a reference path as a closed set of record variants, each carrying
 * the source range where the step appears. Because the interface is sealed and its variants are
 * nested here, a pattern switch over PathStep without a default branch must name every variant, so
 * adding a record here makes such switches fail to compile until they handle it. Every variant's
 * compact constructor rejects null components, so consumers can read any field without null
 * checks. Resolved steps carry SymbolId or TypeId targets, while UnresolvedStep keeps only the
 * written name.
 */
package guru.interlis.model;

import guru.interlis.source.SourceRange;

import java.util.Objects;

/**
 * Belastbarer Pfadschritt einer aufgeloesten Referenz.
 */
public sealed interface PathStep {
    /** Quellbereich des Schritts. */
    SourceRange range();

    /** Rolle der Inspection-Pseudoattribute. */
    enum InspectionKind {
        /**
         * Selects which pseudo-attribute an InspectionStep stands for; InspectionStep requires one
         * of these three values.
         */
        PARENT,
        THISAREA,
        THATAREA
    }

    /** Typisierter Attributschritt mit aufgeloestem Ziel. */
    @SuppressWarnings("unused")
    record AttributeStep(String name, SymbolId target, SourceRange range) implements PathStep {
        /**
         * Because target cannot be null, an attribute whose target is unknown cannot be
         * represented by this record; UnresolvedStep holds only the name for that case.
         */
        public AttributeStep {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(range, "range");
        }
    }

    /** {@code .name()}: Rollenname modelliert implizite Assoziationsreferenz/-liste. */
    @SuppressWarnings("unused")
    record AssociationAccessStep(
            String name,
            SymbolId association,
            SymbolId sourceRole,
            SymbolId targetRole,
            boolean associationObject,
            Cardinality cardinality,
            TypeId resultType,
            SourceRange range) implements PathStep {
        /**
         * Every reference component is mandatory, only the primitive associationObject flag has no
         * check; resultType stores the type the access yields alongside its cardinality.
         */
        public AssociationAccessStep {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(association, "association");
            Objects.requireNonNull(sourceRole, "sourceRole");
            Objects.requireNonNull(targetRole, "targetRole");
            Objects.requireNonNull(cardinality, "cardinality");
            Objects.requireNonNull(resultType, "resultType");
            Objects.requireNonNull(range, "range");
        }
    }

    /** {@code ->Rollenname}: Ausgangsobjekt der Assoziationsinstanz. */
    @SuppressWarnings("unused")
    record AssociationSourceStep(
            String name,
            SymbolId association,
            SymbolId sourceRole,
            Cardinality cardinality,
            TypeId resultType,
            SourceRange range) implements PathStep {
        /**
         * Unlike AssociationAccessStep this variant records only the source role, matching a step
         * that yields the source object of the association instance; all six components are
         * required.
         */
        public AssociationSourceStep {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(association, "association");
            Objects.requireNonNull(sourceRole, "sourceRole");
            Objects.requireNonNull(cardinality, "cardinality");
            Objects.requireNonNull(resultType, "resultType");
            Objects.requireNonNull(range, "range");
        }
    }

    /** Inspection-Pseudoattribute eines View-Attributs. */
    @SuppressWarnings("unused")
    record InspectionStep(
            InspectionKind kind,
            SymbolId view,
            SymbolId target,
            SourceRange range) implements PathStep {
        /**
         * These checks pass no message, so a null component fails with a NullPointerException that
         * does not name the component.
         */
        public InspectionStep {
            Objects.requireNonNull(kind);
            Objects.requireNonNull(view);
            Objects.requireNonNull(target);
            Objects.requireNonNull(range);
        }
    }

    /** Aufgeloester nicht-syntaktischer Basisbezug eines Views. */
    @SuppressWarnings("unused")
    record ViewBaseStep(SymbolId base, SymbolId target, SourceRange range) implements PathStep {
        /**
         * base and target are both required; as in InspectionStep, a null fails without a
         * component name in the message.
         */
        public ViewBaseStep {
            Objects.requireNonNull(base);
            Objects.requireNonNull(target);
            Objects.requireNonNull(range);
        }
    }

    /** Rollenschritt mit aufgeloestem Ziel. */
    @SuppressWarnings("unused")
    record RoleStep(String name, SymbolId target, SourceRange range) implements PathStep {
        /**
         * Same shape as AttributeStep but a separate variant, so a role can be told from an
         * attribute by record type alone.
         */
        public RoleStep {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(range, "range");
        }
    }

    /** {@code PARENT}-Schritt. */
    @SuppressWarnings("unused")
    record ParentStep(SourceRange range) implements PathStep {
        /**
         * Carries no target, only the source range; the step's meaning comes from its record type.
         */
        public ParentStep {
            Objects.requireNonNull(range, "range");
        }
    }

    /** {@code THIS}-Schritt. */
    @SuppressWarnings("unused")
    record ThisStep(SourceRange range) implements PathStep {
        /**
         * Like ParentStep, only the range is stored and required.
         */
        public ThisStep {
            Objects.requireNonNull(range, "range");
        }
    }

    /** Noch nicht aufgeloester Schritt eines Diagnosepfads. */
    @SuppressWarnings("unused")
    record UnresolvedStep(String name, SourceRange range) implements PathStep {
        /**
         * Only the written name and its range are kept; with no target required, diagnostic paths
         * can hold steps that were never resolved.
         */
        public UnresolvedStep {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(range, "range");
        }
    }

    /** Strukturierter Bereichsindex an einem Attribut-, Rollen- oder KURZFORM-Ziel. */
    @SuppressWarnings("unused")
    record IndexStep(PathIndex index, TypeId resultType, SourceRange range) implements PathStep {
        /** Erstellt einen validierten Indexschritt. */
        public IndexStep {
            // index and resultType are both required, so the type after indexing travels with the
            // step instead of being derived later.
            Objects.requireNonNull(index, "index");
            Objects.requireNonNull(resultType, "resultType");
            Objects.requireNonNull(range, "range");
        }
    }
}
