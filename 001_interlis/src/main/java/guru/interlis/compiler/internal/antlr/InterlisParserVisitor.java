package guru.interlis.compiler.internal.antlr;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link InterlisParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface InterlisParserVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link InterlisParser#interlis2def}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInterlis2def(InterlisParser.Interlis2defContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#modeldef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModeldef(InterlisParser.ModeldefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#topicDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTopicDef(InterlisParser.TopicDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#definitions}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDefinitions(InterlisParser.DefinitionsContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#topicRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTopicRef(InterlisParser.TopicRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#genericRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGenericRef(InterlisParser.GenericRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#basketOidRule}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBasketOidRule(InterlisParser.BasketOidRuleContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#objectOidRule}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObjectOidRule(InterlisParser.ObjectOidRuleContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#oidDomainRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOidDomainRef(InterlisParser.OidDomainRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#classDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClassDef(InterlisParser.ClassDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#structureDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStructureDef(InterlisParser.StructureDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#classRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClassRef(InterlisParser.ClassRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#classOrStructureDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClassOrStructureDef(InterlisParser.ClassOrStructureDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#structureRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStructureRef(InterlisParser.StructureRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#classOrStructureRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClassOrStructureRef(InterlisParser.ClassOrStructureRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#attributeDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAttributeDef(InterlisParser.AttributeDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#attrTypeDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAttrTypeDef(InterlisParser.AttrTypeDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#attrType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAttrType(InterlisParser.AttrTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#referenceAttr}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReferenceAttr(InterlisParser.ReferenceAttrContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#restrictedClassOrAssRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRestrictedClassOrAssRef(InterlisParser.RestrictedClassOrAssRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#classOrAssociationRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClassOrAssociationRef(InterlisParser.ClassOrAssociationRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#restrictedStructureRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRestrictedStructureRef(InterlisParser.RestrictedStructureRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#restrictedClassOrStructureRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRestrictedClassOrStructureRef(InterlisParser.RestrictedClassOrStructureRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#associationDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAssociationDef(InterlisParser.AssociationDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#associationRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAssociationRef(InterlisParser.AssociationRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#roleDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRoleDef(InterlisParser.RoleDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#cardinality}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCardinality(InterlisParser.CardinalityContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#domainSection}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDomainSection(InterlisParser.DomainSectionContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#domainDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDomainDef(InterlisParser.DomainDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#domainConstraint}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDomainConstraint(InterlisParser.DomainConstraintContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitType(InterlisParser.TypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#domainRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDomainRef(InterlisParser.DomainRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#baseType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBaseType(InterlisParser.BaseTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#constant}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConstant(InterlisParser.ConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#textType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTextType(InterlisParser.TextTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#textConst}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTextConst(InterlisParser.TextConstContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#enumTreeValueType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumTreeValueType(InterlisParser.EnumTreeValueTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#enumeration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumeration(InterlisParser.EnumerationContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#enumElement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumElement(InterlisParser.EnumElementContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#enumerationConst}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumerationConst(InterlisParser.EnumerationConstContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#alignmentType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAlignmentType(InterlisParser.AlignmentTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#booleanType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBooleanType(InterlisParser.BooleanTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#numeric}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumeric(InterlisParser.NumericContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#numericType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumericType(InterlisParser.NumericTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#refSys}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRefSys(InterlisParser.RefSysContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#decimalLiteral}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDecimalLiteral(InterlisParser.DecimalLiteralContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#decConst}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDecConst(InterlisParser.DecConstContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#numericConst}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumericConst(InterlisParser.NumericConstContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#formattedType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFormattedType(InterlisParser.FormattedTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#formatDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFormatDef(InterlisParser.FormatDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#baseAttrRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBaseAttrRef(InterlisParser.BaseAttrRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#formattedConst}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFormattedConst(InterlisParser.FormattedConstContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#dateTimeType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDateTimeType(InterlisParser.DateTimeTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#coordinateType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCoordinateType(InterlisParser.CoordinateTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#rotationDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRotationDef(InterlisParser.RotationDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#contextSection}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitContextSection(InterlisParser.ContextSectionContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#contextDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitContextDef(InterlisParser.ContextDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#contextMapping}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitContextMapping(InterlisParser.ContextMappingContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#oIDType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOIDType(InterlisParser.OIDTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#blackboxType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBlackboxType(InterlisParser.BlackboxTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#classType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClassType(InterlisParser.ClassTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#attributeType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAttributeType(InterlisParser.AttributeTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#classConst}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClassConst(InterlisParser.ClassConstContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#attributePathConst}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAttributePathConst(InterlisParser.AttributePathConstContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#lineType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLineType(InterlisParser.LineTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#lineForm}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLineForm(InterlisParser.LineFormContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#lineFormType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLineFormType(InterlisParser.LineFormTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#controlPoints}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitControlPoints(InterlisParser.ControlPointsContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#intersectionDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntersectionDef(InterlisParser.IntersectionDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#lineFormTypeDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLineFormTypeDef(InterlisParser.LineFormTypeDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#unitSection}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnitSection(InterlisParser.UnitSectionContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#unitDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnitDef(InterlisParser.UnitDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#derivedUnit}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDerivedUnit(InterlisParser.DerivedUnitContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#composedUnit}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComposedUnit(InterlisParser.ComposedUnitContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#unitRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnitRef(InterlisParser.UnitRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#metaDataBasketDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMetaDataBasketDef(InterlisParser.MetaDataBasketDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#metaObjectGroup}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMetaObjectGroup(InterlisParser.MetaObjectGroupContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#metaDataBasketRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMetaDataBasketRef(InterlisParser.MetaDataBasketRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#metaObjectRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMetaObjectRef(InterlisParser.MetaObjectRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#parameterDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParameterDef(InterlisParser.ParameterDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#runTimeParameterDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunTimeParameterDef(InterlisParser.RunTimeParameterDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#constraintDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConstraintDef(InterlisParser.ConstraintDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#mandatoryConstraint}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMandatoryConstraint(InterlisParser.MandatoryConstraintContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#plausibilityConstraint}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPlausibilityConstraint(InterlisParser.PlausibilityConstraintContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#existenceConstraint}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExistenceConstraint(InterlisParser.ExistenceConstraintContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#uniquenessConstraint}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUniquenessConstraint(InterlisParser.UniquenessConstraintContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#globalUniqueness}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGlobalUniqueness(InterlisParser.GlobalUniquenessContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#uniqueEl}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUniqueEl(InterlisParser.UniqueElContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#localUniqueness}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLocalUniqueness(InterlisParser.LocalUniquenessContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#setConstraint}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSetConstraint(InterlisParser.SetConstraintContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#constraintsDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConstraintsDef(InterlisParser.ConstraintsDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression(InterlisParser.ExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#term}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTerm(InterlisParser.TermContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#term0}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTerm0(InterlisParser.Term0Context ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#term1}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTerm1(InterlisParser.Term1Context ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#term2}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTerm2(InterlisParser.Term2Context ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#predicate}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPredicate(InterlisParser.PredicateContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#relation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRelation(InterlisParser.RelationContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#factor}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFactor(InterlisParser.FactorContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#objectOrAttributePath}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObjectOrAttributePath(InterlisParser.ObjectOrAttributePathContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#attributePath}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAttributePath(InterlisParser.AttributePathContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#pathEl}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPathEl(InterlisParser.PathElContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#associationPath}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAssociationPath(InterlisParser.AssociationPathContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#attributeRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAttributeRef(InterlisParser.AttributeRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#functionCall}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunctionCall(InterlisParser.FunctionCallContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#argument}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArgument(InterlisParser.ArgumentContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#functionDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunctionDef(InterlisParser.FunctionDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#argumentDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArgumentDef(InterlisParser.ArgumentDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#argumentType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArgumentType(InterlisParser.ArgumentTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#viewDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitViewDef(InterlisParser.ViewDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#viewRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitViewRef(InterlisParser.ViewRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#formationDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFormationDef(InterlisParser.FormationDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#projection}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProjection(InterlisParser.ProjectionContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#join}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJoin(InterlisParser.JoinContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#union}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnion(InterlisParser.UnionContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#aggregation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAggregation(InterlisParser.AggregationContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#inspection}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInspection(InterlisParser.InspectionContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#renamedViewableRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRenamedViewableRef(InterlisParser.RenamedViewableRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#viewableRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitViewableRef(InterlisParser.ViewableRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#baseExtensionDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBaseExtensionDef(InterlisParser.BaseExtensionDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#selection}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelection(InterlisParser.SelectionContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#viewAttributes}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitViewAttributes(InterlisParser.ViewAttributesContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#viewAttribute}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitViewAttribute(InterlisParser.ViewAttributeContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#graphicDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGraphicDef(InterlisParser.GraphicDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#graphicRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGraphicRef(InterlisParser.GraphicRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#drawingRule}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDrawingRule(InterlisParser.DrawingRuleContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#condSignParamAssignment}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCondSignParamAssignment(InterlisParser.CondSignParamAssignmentContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#signParamAssignment}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSignParamAssignment(InterlisParser.SignParamAssignmentContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#enumAssignment}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumAssignment(InterlisParser.EnumAssignmentContext ctx);
	/**
	 * Visit a parse tree produced by {@link InterlisParser#enumRange}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumRange(InterlisParser.EnumRangeContext ctx);
}
