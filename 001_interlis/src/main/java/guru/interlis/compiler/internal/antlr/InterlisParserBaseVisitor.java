/*
 * Provides a default walk over an Interlis parse tree: every visit method hands its rule context
 * to the inherited visitChildren, so starting at any node descends through its whole subtree in
 * child order. Subclasses override only the rule methods they need and keep this descent for the
 * rest. T is the result each visit returns. With the inherited defaults, a node yields the result
 * of its last visited child, or defaultResult() when nothing is visited. The class keeps no state
 * of its own, so any state a walk needs lives in the subclass.
 */
package guru.interlis.compiler.internal.antlr;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * The class has no fields, so one instance can be reused across walks. Because it is concrete, it
 * can also be used directly. Then every node and token falls through to defaultResult(), which is
 * null by default, so a whole walk returns null.
 */
public class InterlisParserBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements
        InterlisParserVisitor<T> {

    /**
     * Every method below has this same body. A change in default behaviour therefore belongs in an
     * override of visitChildren, defaultResult, aggregateResult or shouldVisitNextChild, not in
     * each method one by one.
     */
    @Override
    public T visitInterlis2def(InterlisParser.Interlis2defContext ctx) {
        // visitChildren seeds its result with defaultResult(). It then calls accept(this) on each
        // child from index 0 upward and folds each value with aggregateResult, which by default
        // keeps only the newest one. For example, children returning "a", null, "c" give "c". If
        // the last child returns null, the result is null even though an earlier child returned
        // "a".
        return visitChildren(ctx);
    }

    @Override
    public T visitModeldef(InterlisParser.ModeldefContext ctx) {
        // An override that returns without calling super.visitModeldef(ctx) or visitChildren(ctx)
        // prunes the walk, so nothing below this node is visited. Placing the super call before or
        // after the override's own work decides whether the subclass sees this node before or
        // after its descendants.
        return visitChildren(ctx);
    }

    @Override
    public T visitTopicDef(InterlisParser.TopicDefContext ctx) {
        // shouldVisitNextChild(node, currentResult) is checked before each child and returns true
        // by default. Overriding it to return false once currentResult is non-null stops at the
        // first child that yields a value. Children returning null, "x", "y" then give "x", and
        // the third child is never visited.
        return visitChildren(ctx);
    }

    @Override
    public T visitDefinitions(InterlisParser.DefinitionsContext ctx) {
        // To gather values from every child instead of keeping the last, override aggregateResult.
        // For example, with list results and a concatenating override, children returning [1] and
        // [2] give [1, 2] instead of [2].
        return visitChildren(ctx);
    }

    @Override
    public T visitTopicRef(InterlisParser.TopicRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitGenericRef(InterlisParser.GenericRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBasketOidRule(InterlisParser.BasketOidRuleContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitObjectOidRule(InterlisParser.ObjectOidRuleContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitOidDomainRef(InterlisParser.OidDomainRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitClassDef(InterlisParser.ClassDefContext ctx) {
        // ctx must not be null, because visitChildren reads its child count before it visits
        // anything.
        return visitChildren(ctx);
    }

    @Override
    public T visitStructureDef(InterlisParser.StructureDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitClassRef(InterlisParser.ClassRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitClassOrStructureDef(InterlisParser.ClassOrStructureDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitStructureRef(InterlisParser.StructureRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitClassOrStructureRef(InterlisParser.ClassOrStructureRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAttributeDef(InterlisParser.AttributeDefContext ctx) {
        // Token children never reach these rule methods; accept sends them to visitTerminal, which
        // returns defaultResult(). When a token is the last child, the default fold therefore
        // returns that token's null unless visitTerminal is overridden.
        return visitChildren(ctx);
    }

    @Override
    public T visitAttrTypeDef(InterlisParser.AttrTypeDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAttrType(InterlisParser.AttrTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitReferenceAttr(InterlisParser.ReferenceAttrContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRestrictedClassOrAssRef(InterlisParser.RestrictedClassOrAssRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitClassOrAssociationRef(InterlisParser.ClassOrAssociationRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRestrictedStructureRef(InterlisParser.RestrictedStructureRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRestrictedClassOrStructureRef(InterlisParser.RestrictedClassOrStructureRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAssociationDef(InterlisParser.AssociationDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAssociationRef(InterlisParser.AssociationRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRoleDef(InterlisParser.RoleDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCardinality(InterlisParser.CardinalityContext ctx) {
        // Error nodes from parser recovery go to visitErrorNode, which also returns
        // defaultResult(). A tree that contains syntax errors is therefore still walked to the end
        // by these defaults.
        return visitChildren(ctx);
    }

    @Override
    public T visitDomainSection(InterlisParser.DomainSectionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDomainDef(InterlisParser.DomainDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDomainConstraint(InterlisParser.DomainConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitType(InterlisParser.TypeContext ctx) {
        // A context with zero children returns defaultResult() directly, because the loop never
        // runs. Overriding defaultResult, for example to 0 or an empty list, changes both this
        // empty case and the seed for every fold.
        return visitChildren(ctx);
    }

    @Override
    public T visitDomainRef(InterlisParser.DomainRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBaseType(InterlisParser.BaseTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitConstant(InterlisParser.ConstantContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTextType(InterlisParser.TextTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTextConst(InterlisParser.TextConstContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEnumTreeValueType(InterlisParser.EnumTreeValueTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEnumeration(InterlisParser.EnumerationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEnumElement(InterlisParser.EnumElementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEnumerationConst(InterlisParser.EnumerationConstContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAlignmentType(InterlisParser.AlignmentTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBooleanType(InterlisParser.BooleanTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNumeric(InterlisParser.NumericContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNumericType(InterlisParser.NumericTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRefSys(InterlisParser.RefSysContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDecimalLiteral(InterlisParser.DecimalLiteralContext ctx) {
        // The walk is recursive rather than iterative. Each level of nesting adds call frames for
        // the visit method, visitChildren and accept, so stack depth grows with tree depth.
        return visitChildren(ctx);
    }

    @Override
    public T visitDecConst(InterlisParser.DecConstContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNumericConst(InterlisParser.NumericConstContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFormattedType(InterlisParser.FormattedTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFormatDef(InterlisParser.FormatDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBaseAttrRef(InterlisParser.BaseAttrRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFormattedConst(InterlisParser.FormattedConstContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDateTimeType(InterlisParser.DateTimeTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCoordinateType(InterlisParser.CoordinateTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRotationDef(InterlisParser.RotationDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitContextSection(InterlisParser.ContextSectionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitContextDef(InterlisParser.ContextDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitContextMapping(InterlisParser.ContextMappingContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitOIDType(InterlisParser.OIDTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBlackboxType(InterlisParser.BlackboxTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitClassType(InterlisParser.ClassTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAttributeType(InterlisParser.AttributeTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitClassConst(InterlisParser.ClassConstContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAttributePathConst(InterlisParser.AttributePathConstContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLineType(InterlisParser.LineTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLineForm(InterlisParser.LineFormContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLineFormType(InterlisParser.LineFormTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitControlPoints(InterlisParser.ControlPointsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIntersectionDef(InterlisParser.IntersectionDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLineFormTypeDef(InterlisParser.LineFormTypeDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUnitSection(InterlisParser.UnitSectionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUnitDef(InterlisParser.UnitDefContext ctx) {
        // The descent is depth-first. Work an override does before super.visitUnitDef(ctx) runs
        // before any child is visited, and work after it runs once the whole subtree is done. This
        // gives a natural place to push and pop a scope.
        return visitChildren(ctx);
    }

    @Override
    public T visitDerivedUnit(InterlisParser.DerivedUnitContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitComposedUnit(InterlisParser.ComposedUnitContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUnitRef(InterlisParser.UnitRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMetaDataBasketDef(InterlisParser.MetaDataBasketDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMetaObjectGroup(InterlisParser.MetaObjectGroupContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMetaDataBasketRef(InterlisParser.MetaDataBasketRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMetaObjectRef(InterlisParser.MetaObjectRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitParameterDef(InterlisParser.ParameterDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRunTimeParameterDef(InterlisParser.RunTimeParameterDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitConstraintDef(InterlisParser.ConstraintDefContext ctx) {
        // The inherited visit(tree) just calls tree.accept(this). Calling visit on a constraint
        // node from outside therefore starts the same descent that this method performs.
        return visitChildren(ctx);
    }

    @Override
    public T visitMandatoryConstraint(InterlisParser.MandatoryConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPlausibilityConstraint(InterlisParser.PlausibilityConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitExistenceConstraint(InterlisParser.ExistenceConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUniquenessConstraint(InterlisParser.UniquenessConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitGlobalUniqueness(InterlisParser.GlobalUniquenessContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUniqueEl(InterlisParser.UniqueElContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLocalUniqueness(InterlisParser.LocalUniquenessContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSetConstraint(InterlisParser.SetConstraintContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitConstraintsDef(InterlisParser.ConstraintsDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitExpression(InterlisParser.ExpressionContext ctx) {
        // Under the default fold, an expression node yields only its last child's value. A
        // subclass that computes a value for it must build and return its own T rather than rely
        // on visitChildren, because the fold throws away every earlier child result.
        return visitChildren(ctx);
    }

    @Override
    public T visitTerm(InterlisParser.TermContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTerm0(InterlisParser.Term0Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTerm1(InterlisParser.Term1Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTerm2(InterlisParser.Term2Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPredicate(InterlisParser.PredicateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRelation(InterlisParser.RelationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFactor(InterlisParser.FactorContext ctx) {
        // The same visitor instance does all the recursion. Any field a subclass changes while
        // visiting a factor is seen by later siblings and by ancestors after they resume, so such
        // fields need resetting before the instance starts another walk.
        return visitChildren(ctx);
    }

    @Override
    public T visitObjectOrAttributePath(InterlisParser.ObjectOrAttributePathContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAttributePath(InterlisParser.AttributePathContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPathEl(InterlisParser.PathElContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAssociationPath(InterlisParser.AssociationPathContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAttributeRef(InterlisParser.AttributeRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFunctionCall(InterlisParser.FunctionCallContext ctx) {
        // Subclasses that call super.visitFunctionCall(ctx) depend on this body. Editing it here
        // changes the walk of every such subclass, as well as every subclass that leaves the
        // method alone.
        return visitChildren(ctx);
    }

    @Override
    public T visitArgument(InterlisParser.ArgumentContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFunctionDef(InterlisParser.FunctionDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitArgumentDef(InterlisParser.ArgumentDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitArgumentType(InterlisParser.ArgumentTypeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitViewDef(InterlisParser.ViewDefContext ctx) {
        // Under the default fold, a non-null value returned for a view definition reaches its
        // parent only if this node is the parent's last child. Otherwise the parent must override
        // aggregateResult or its own visit method to keep the value.
        return visitChildren(ctx);
    }

    @Override
    public T visitViewRef(InterlisParser.ViewRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFormationDef(InterlisParser.FormationDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitProjection(InterlisParser.ProjectionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitJoin(InterlisParser.JoinContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUnion(InterlisParser.UnionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAggregation(InterlisParser.AggregationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitInspection(InterlisParser.InspectionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRenamedViewableRef(InterlisParser.RenamedViewableRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitViewableRef(InterlisParser.ViewableRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBaseExtensionDef(InterlisParser.BaseExtensionDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSelection(InterlisParser.SelectionContext ctx) {
        // No visit method here catches anything. An exception thrown in any override passes out
        // through visitChildren and every enclosing call unchanged, and ends the rest of the walk.
        return visitChildren(ctx);
    }

    @Override
    public T visitViewAttributes(InterlisParser.ViewAttributesContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitViewAttribute(InterlisParser.ViewAttributeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitGraphicDef(InterlisParser.GraphicDefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitGraphicRef(InterlisParser.GraphicRefContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDrawingRule(InterlisParser.DrawingRuleContext ctx) {
        // Subclasses that only act by side effect, such as collecting into a field, can use Void
        // for T and return null. The default fold then never carries a meaningful value.
        return visitChildren(ctx);
    }

    @Override
    public T visitCondSignParamAssignment(InterlisParser.CondSignParamAssignmentContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSignParamAssignment(InterlisParser.SignParamAssignmentContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEnumAssignment(InterlisParser.EnumAssignmentContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitEnumRange(InterlisParser.EnumRangeContext ctx) {
        // Because the class is concrete, it must implement every method that InterlisParserVisitor
        // declares without a body. A new method in that interface therefore needs a matching
        // override here.
        return visitChildren(ctx);
    }
}
