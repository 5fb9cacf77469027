/*
 * Parser for INTERLIS 2.3 and 2.4 models. The rule order is the rule index the hand-written code
 * switches on, so rules are neither added nor reordered; qualified names and property lists are
 * written inline in every rule that owns them.
 */
parser grammar InterlisParser;

options { tokenVocab = InterlisLexer; }

interlis2def : INTERLIS Dec SEMI modeldef* ;

modeldef
    : CONTRACTED? (TYPE | REFSYSTEM | SYMBOLOGY)? NOINCREMENTALTRANSFER? MODEL Name
      (LPAR Name RPAR)? AT STRING VERSION STRING Explanation?
      (TRANSLATION OF Name LSBR STRING RSBR)? EQ
      (CHARSET STRING SEMI)? (XMLNS STRING SEMI)?
      (IMPORTS UNQUALIFIED? (Name | INTERLIS) (COMMA UNQUALIFIED? (Name | INTERLIS))* SEMI)*
      ( metaDataBasketDef | unitSection | functionDef | LINE FORM lineFormTypeDef* | domainSection
      | contextSection | PARAMETER runTimeParameterDef* | classDef | structureDef | topicDef )*
      END Name DOT
    ;

topicDef
    : VIEW? TOPIC Name (LPAR (ABSTRACT | FINAL) (COMMA (ABSTRACT | FINAL))* RPAR)?
      (EXTENDS topicRef)? EQ
      basketOidRule? objectOidRule? (DEFERRED GENERICS genericRef (COMMA genericRef)* SEMI)?
      (DEPENDS ON topicRef (COMMA topicRef)* SEMI)*
      definitions*
      END Name SEMI
    ;

definitions
    : domainSection | unitSection | classDef | structureDef | associationDef | viewDef | graphicDef
    | constraintsDef | functionDef | metaDataBasketDef
    ;

topicRef
    : (Name | INTERLIS) (DOT (Name | NAME | URI | BOOLEAN | HALIGNMENT | VALIGNMENT | UUIDOID
      | ANYSTRUCTURE | METAOBJECT | REFSYSTEM | SIGN))*
    ;

genericRef
    : (Name | INTERLIS) (DOT (Name | NAME | URI | BOOLEAN | HALIGNMENT | VALIGNMENT | UUIDOID
      | ANYSTRUCTURE | METAOBJECT | REFSYSTEM | SIGN))*
    ;

basketOidRule : BASKET OID AS oidDomainRef SEMI ;

objectOidRule : (OID AS oidDomainRef | NO OID) SEMI ;

oidDomainRef
    : (Name | INTERLIS) (DOT (Name | NAME | URI | BOOLEAN | HALIGNMENT | VALIGNMENT | UUIDOID
      | ANYSTRUCTURE | METAOBJECT | REFSYSTEM | SIGN))*
    ;

classDef
    : CLASS Name (LPAR (ABSTRACT | EXTENDED | FINAL) (COMMA (ABSTRACT | EXTENDED | FINAL))* RPAR)?
      (EXTENDS classOrStructureRef)? EQ
      objectOidRule? classOrStructureDef END Name SEMI
    ;

structureDef
    : STRUCTURE Name (LPAR (ABSTRACT | EXTENDED | FINAL) (COMMA (ABSTRACT | EXTENDED | FINAL))* RPAR)?
      (EXTENDS structureRef)? EQ
      classOrStructureDef END Name SEMI
    ;

classRef
    : (Name | INTERLIS) (DOT (Name | NAME | URI | BOOLEAN | HALIGNMENT | VALIGNMENT | UUIDOID
      | ANYSTRUCTURE | METAOBJECT | REFSYSTEM | SIGN))*
    ;

classOrStructureDef : ATTRIBUTE? attributeDef* constraintDef* (PARAMETER parameterDef*)? ;

structureRef
    : (Name | INTERLIS) (DOT (Name | NAME | URI | BOOLEAN | HALIGNMENT | VALIGNMENT | UUIDOID
      | ANYSTRUCTURE | METAOBJECT | REFSYSTEM | SIGN))*
    ;

classOrStructureRef
    : (Name | INTERLIS) (DOT (Name | NAME | URI | BOOLEAN | HALIGNMENT | VALIGNMENT | UUIDOID
      | ANYSTRUCTURE | METAOBJECT | REFSYSTEM | SIGN))*
    ;

attributeDef
    : CONTINUOUS? SUBDIVISION? (Name | UUIDOID)
      (LPAR (ABSTRACT | EXTENDED | FINAL | TRANSIENT) (COMMA (ABSTRACT | EXTENDED | FINAL | TRANSIENT))* RPAR)?
      COLON (attrTypeDef | lineType) (ASSIGN expression (COMMA expression)*)? SEMI
    ;

attrTypeDef
    : MANDATORY? (attrType | enumeration | numeric | NUMERIC)
    | MANDATORY? (BAG | LIST) cardinality? OF restrictedStructureRef
    | MANDATORY
    ;

attrType : type | domainRef | referenceAttr | restrictedStructureRef ;

referenceAttr : REFERENCE TO (LPAR EXTERNAL RPAR)? restrictedClassOrAssRef ;

restrictedClassOrAssRef
    : (classOrAssociationRef | ANYCLASS)
      (RESTRICTION LPAR classOrAssociationRef (SEMI classOrAssociationRef)* RPAR)?
    ;

classOrAssociationRef
    : (Name | INTERLIS) (DOT (Name | NAME | URI | BOOLEAN | HALIGNMENT | VALIGNMENT | UUIDOID
      | ANYSTRUCTURE | METAOBJECT | REFSYSTEM | SIGN))*
    ;

restrictedStructureRef
    : type
    | (structureRef | ANYSTRUCTURE) (RESTRICTION LPAR structureRef (SEMI structureRef)* RPAR)?
    | numeric
    | enumeration
    | referenceAttr
    ;

restrictedClassOrStructureRef
    : (classOrStructureRef | ANYSTRUCTURE)
      (RESTRICTION LPAR classOrStructureRef (SEMI classOrStructureRef)* RPAR)?
    ;

associationDef
    : ASSOCIATION (Name (LPAR (ABSTRACT | EXTENDED | FINAL | OID) (COMMA (ABSTRACT | EXTENDED | FINAL | OID))*
      RPAR)? (EXTENDS associationRef)? (DERIVED FROM renamedViewableRef)?)? EQ
      objectOidRule? roleDef* (ATTRIBUTE attributeDef*)? (CARDINALITY EQ cardinality SEMI)? constraintDef*
      END Name? SEMI
    ;

associationRef
    : (Name | INTERLIS) (DOT (Name | NAME | URI | BOOLEAN | HALIGNMENT | VALIGNMENT | UUIDOID
      | ANYSTRUCTURE | METAOBJECT | REFSYSTEM | SIGN))*
    ;

roleDef
    : Name (LPAR (ABSTRACT | EXTENDED | FINAL | HIDING | ORDERED | EXTERNAL)
      (COMMA (ABSTRACT | EXTENDED | FINAL | HIDING | ORDERED | EXTERNAL))* RPAR)?
      (MINUS MINUS | MINUS LT GT | MINUS LT HASH GT) cardinality?
      restrictedClassOrAssRef (OR restrictedClassOrAssRef)* (ASSIGN factor)? SEMI
    | Name (LPAR (ABSTRACT | EXTENDED | FINAL | HIDING | ORDERED | EXTERNAL)
      (COMMA (ABSTRACT | EXTENDED | FINAL | HIDING | ORDERED | EXTERNAL))* RPAR)?
      COLON (attrTypeDef | MANDATORY? (enumeration | numeric)) (ASSIGN factor)? SEMI
    ;

cardinality : LCBR (MUL | PosNumber (DOTDOT (PosNumber | MUL))?) RCBR ;

domainSection : DOMAIN domainDef* ;

domainDef
    : name=Name (LPAR (ABSTRACT | FINAL | GENERIC) (COMMA (ABSTRACT | FINAL | GENERIC))* RPAR)?
      (EXTENDS domainRef)? EQ
      (MANDATORY? (type | numeric | enumeration) | MANDATORY)
      (CONSTRAINTS domainConstraint (COMMA domainConstraint)*)? SEMI
    ;

domainConstraint : (Name COLON)? expression ;

type : baseType | lineType | STRING DOTDOT STRING ;

domainRef
    : (Name | INTERLIS) (DOT (Name | NAME | URI | BOOLEAN | HALIGNMENT | VALIGNMENT | UUIDOID
      | ANYSTRUCTURE | METAOBJECT | REFSYSTEM | SIGN))*
    ;

baseType
    : textType | booleanType | numericType | coordinateType | oIDType | blackboxType | alignmentType
    | classType | formattedType | dateTimeType | attributeType | enumTreeValueType
    ;

constant
    : UNDEFINED | textConst | formattedConst | numericConst | classConst | attributePathConst
    | enumerationConst
    ;

textType : MTEXT (MUL PosNumber)? | TEXT (MUL PosNumber)? | NAME | URI ;

textConst : STRING ;

enumTreeValueType : ALL OF domainRef ;

enumeration
    : LPAR (enumElement (COMMA enumElement)* (COLON FINAL)? | FINAL) RPAR (ORDERED | CIRCULAR)? ;

enumElement : Name (DOT Name)* enumeration? ;

enumerationConst : HASH (Name (DOT Name)* (DOT OTHERS)? | OTHERS) ;

alignmentType : HALIGNMENT | VALIGNMENT ;

booleanType : BOOLEAN ;

numeric
    : decimalLiteral DOTDOT decimalLiteral CIRCULAR? (LSBR unitRef RSBR)?
      (CLOCKWISE | COUNTERCLOCKWISE | refSys)?
    ;

numericType
    : numeric
    | NUMERIC CIRCULAR? (LSBR unitRef RSBR)? (CLOCKWISE | COUNTERCLOCKWISE | refSys)?
    ;

refSys
    : LCBR metaObjectRef (LSBR PosNumber RSBR)? RCBR
    | LT domainRef (LSBR PosNumber RSBR)? GT
    ;

decimalLiteral : sign=(PLUS | MINUS)? magnitude=(PosNumber | Dec) ;

decConst : decimalLiteral | PI | LNBASE ;

numericConst : decConst (LSBR unitRef RSBR)? ;

formattedType
    : FORMAT BASED ON structureRef formatDef (STRING DOTDOT STRING)?
    | FORMAT domainRef STRING DOTDOT STRING
    | FORMAT INTERLIS DOT Name STRING DOTDOT STRING
    ;

formatDef : LPAR INHERITANCE? STRING? (baseAttrRef STRING)* baseAttrRef STRING? RPAR ;

baseAttrRef : Name (DIV PosNumber)? | Name DIV domainRef ;

formattedConst : STRING ;

dateTimeType : DATE | TIMEOFDAY | DATETIME ;

coordinateType
    : (COORD | MULTICOORD) numericType (COMMA numericType)* (COMMA rotationDef)? (REFSYS STRING)? ;

rotationDef : ROTATION PosNumber MINUS GT PosNumber ;

contextSection : CONTEXT contextDef* ;

contextDef : Name EQ contextMapping* ;

contextMapping : domainRef EQ domainRef (OR domainRef)* SEMI ;

oIDType : OID (ANY | NUMERIC | numeric | textType | UUIDOID) ;

blackboxType : BLACKBOX (XML | BINARY) ;

classType
    : STRUCTURE (RESTRICTION LPAR classOrStructureRef (SEMI classOrStructureRef)* RPAR)?
    | CLASS (RESTRICTION LPAR viewableRef (SEMI viewableRef)* RPAR)?
    ;

attributeType
    : ATTRIBUTE (OF (attributePath | ATSIGN Name))? (RESTRICTION LPAR attrTypeDef (SEMI attrTypeDef)* RPAR)?
    ;

classConst : GT viewableRef ;

attributePathConst : GT GT (viewableRef MINUS GT)? Name ;

lineType
    : (DIRECTED? (POLYLINE | MULTIPOLYLINE) | SURFACE | MULTISURFACE | AREA | MULTIAREA)
      lineForm? controlPoints? intersectionDef? (LINE ATTRIBUTES Name)?
    ;

lineForm : WITH LPAR lineFormType (COMMA lineFormType)* RPAR ;

lineFormType : STRAIGHTS | ARCS | Name (DOT Name)? ;

controlPoints : VERTEX domainRef ;

intersectionDef : WITHOUT OVERLAPS (GT decimalLiteral)? ;

lineFormTypeDef : Name COLON Name SEMI ;

unitSection : UNIT unitDef* ;

unitDef
    : Name (LPAR ABSTRACT RPAR | LSBR Name RSBR)? (EXTENDS unitRef)? (EQ (derivedUnit | composedUnit))? SEMI
    ;

derivedUnit : (decConst ((MUL | DIV) decConst)* | FUNCTION Explanation)? LSBR unitRef RSBR ;

composedUnit : LPAR unitRef ((MUL | DIV) unitRef)* RPAR ;

unitRef
    : (Name | INTERLIS) (DOT (Name | NAME | URI | BOOLEAN | HALIGNMENT | VALIGNMENT | UUIDOID
      | ANYSTRUCTURE | METAOBJECT | REFSYSTEM | SIGN))*
    ;

metaDataBasketDef
    : (SIGN | REFSYSTEM) BASKET Name (LPAR FINAL RPAR)? (EXTENDS metaDataBasketRef)? TILDE topicRef
      metaObjectGroup* SEMI
    ;

metaObjectGroup : OBJECTS OF Name COLON Name (COMMA Name)* ;

metaDataBasketRef
    : (Name | INTERLIS) (DOT (Name | NAME | URI | BOOLEAN | HALIGNMENT | VALIGNMENT | UUIDOID
      | ANYSTRUCTURE | METAOBJECT | REFSYSTEM | SIGN))*
    ;

metaObjectRef
    : (Name | INTERLIS) (DOT (Name | NAME | URI | BOOLEAN | HALIGNMENT | VALIGNMENT | UUIDOID
      | ANYSTRUCTURE | METAOBJECT | REFSYSTEM | SIGN))*
    ;

parameterDef
    : Name (LPAR (ABSTRACT | EXTENDED | FINAL) (COMMA (ABSTRACT | EXTENDED | FINAL))* RPAR)?
      COLON (attrTypeDef | METAOBJECT (OF classRef)?) SEMI
    ;

runTimeParameterDef : Name COLON attrTypeDef SEMI ;

constraintDef
    : mandatoryConstraint | plausibilityConstraint | existenceConstraint | uniquenessConstraint
    | setConstraint
    ;

mandatoryConstraint : MANDATORY CONSTRAINT (Name COLON)? expression SEMI ;

plausibilityConstraint
    : CONSTRAINT (Name COLON)? (LTEQ | GTEQ) percentage=decimalLiteral PERCENT expression SEMI ;

existenceConstraint
    : EXISTENCE CONSTRAINT (Name COLON)? attributePath REQUIRED IN viewableRef COLON attributePath
      (OR viewableRef COLON attributePath)* SEMI
    ;

uniquenessConstraint
    : UNIQUE (LPAR BASKET RPAR)? (Name COLON)? (WHERE expression COLON)?
      (globalUniqueness | localUniqueness) SEMI
    ;

globalUniqueness : uniqueEl (COMMA uniqueEl)* ;

uniqueEl : objectOrAttributePath ;

localUniqueness
    : LPAR LOCAL RPAR prefix+=Name (MINUS GT prefix+=Name)* COLON fields+=Name (COMMA fields+=Name)* ;

setConstraint
    : SET CONSTRAINT (LPAR BASKET RPAR)? (Name COLON)? (WHERE expression COLON)? expression SEMI ;

constraintsDef : CONSTRAINTS OF classOrAssociationRef EQ constraintDef* END SEMI ;

expression : term ;

term : term0 (EQ GT term0)? ;

term0 : term1 ((OR | PLUS | MINUS) term1)* ;

term1 : term2 ((AND | MUL | DIV) term2)* ;

term2 : predicate (relation predicate)? ;

predicate : NOT? factor | NOT? LPAR expression RPAR | DEFINED LPAR factor RPAR ;

relation : EQ EQ | NEQ | LT GT | LTEQ | GTEQ | LT | GT ;

factor
    : objectOrAttributePath
    | (inspection | INSPECTION viewableRef) (OF objectOrAttributePath)?
    | functionCall
    | PARAMETER (Name DOT)? Name
    | constant
    | ALL (OF objectOrAttributePath)?
    | INTERLIS DOT (Name | URI) LPAR (argument (COMMA argument)*)? RPAR
    ;

objectOrAttributePath : pathEl (MINUS GT pathEl)* ;

attributePath : objectOrAttributePath ;

pathEl
    : THIS | THISAREA | THATAREA | PARENT
    | Name LSBR Name RSBR
    | attributeRef
    | associationPath
    | LCBR Name COLON Name (EQ EQ Name)? RCBR
    ;

associationPath : BACKSLASH Name ;

attributeRef : Name (LSBR (FIRST | LAST | PosNumber) RSBR)? | AGGREGATES ;

functionCall : Name (DOT Name)* LPAR (argument (COMMA argument)*)? RPAR ;

argument : ALL (LPAR (restrictedClassOrAssRef | viewableRef) RPAR)? | expression ;

functionDef
    : FUNCTION Name LPAR (argumentDef (SEMI argumentDef)*)? RPAR
      COLON (BOOLEAN | argumentType | Name) Explanation? SEMI
    ;

argumentDef : Name COLON argumentType ;

argumentType
    : attrTypeDef | (OBJECT | OBJECTS) OF (restrictedClassOrAssRef | viewRef) | ENUMVAL | ENUMTREEVAL ;

viewDef
    : VIEW Name
      (LPAR (ABSTRACT | EXTENDED | FINAL | TRANSIENT) (COMMA (ABSTRACT | EXTENDED | FINAL | TRANSIENT))* RPAR)?
      (formationDef | EXTENDS viewRef)?
      baseExtensionDef* selection* EQ viewAttributes constraintDef* END Name SEMI
    ;

viewRef
    : (Name | INTERLIS) (DOT (Name | NAME | URI | BOOLEAN | HALIGNMENT | VALIGNMENT | UUIDOID
      | ANYSTRUCTURE | METAOBJECT | REFSYSTEM | SIGN))*
    ;

formationDef : (projection | join | union | aggregation | inspection) SEMI ;

projection : PROJECTION OF renamedViewableRef ;

join : JOIN OF renamedViewableRef (COMMA renamedViewableRef (LPAR OR NULL RPAR)?)+ ;

union : UNION OF renamedViewableRef (COMMA renamedViewableRef)+ ;

aggregation : AGGREGATION OF renamedViewableRef (ALL | EQUAL LPAR uniqueEl (COMMA uniqueEl)* RPAR) ;

inspection : AREA? INSPECTION OF renamedViewableRef (MINUS GT Name)+ ;

renamedViewableRef : (Name TILDE)? viewableRef ;

viewableRef
    : (Name | INTERLIS) (DOT (Name | NAME | URI | BOOLEAN | HALIGNMENT | VALIGNMENT | UUIDOID
      | ANYSTRUCTURE | METAOBJECT | REFSYSTEM | SIGN))*
    ;

baseExtensionDef : BASE Name EXTENDED BY renamedViewableRef (COMMA renamedViewableRef)* SEMI? ;

selection : WHERE expression SEMI ;

viewAttributes : ATTRIBUTE? viewAttribute* ;

viewAttribute
    : ALL OF Name SEMI
    | attributeDef
    | Name
      (LPAR (ABSTRACT | EXTENDED | FINAL | TRANSIENT) (COMMA (ABSTRACT | EXTENDED | FINAL | TRANSIENT))* RPAR)?
      ASSIGN expression SEMI
    ;

graphicDef
    : GRAPHIC Name (LPAR (ABSTRACT | FINAL) (COMMA (ABSTRACT | FINAL))* RPAR)?
      (EXTENDS graphicRef)? (BASED ON viewableRef)? EQ
      selection* drawingRule* END Name SEMI
    ;

graphicRef
    : (Name | INTERLIS) (DOT (Name | NAME | URI | BOOLEAN | HALIGNMENT | VALIGNMENT | UUIDOID
      | ANYSTRUCTURE | METAOBJECT | REFSYSTEM | SIGN))*
    ;

drawingRule
    : Name (LPAR (ABSTRACT | EXTENDED | FINAL) (COMMA (ABSTRACT | EXTENDED | FINAL))* RPAR)?
      (OF classRef)? COLON
      condSignParamAssignment (COMMA condSignParamAssignment)* SEMI
    ;

condSignParamAssignment : (WHERE expression)? LPAR signParamAssignment (SEMI signParamAssignment)* RPAR ;

signParamAssignment
    : Name ASSIGN
      (LCBR metaObjectRef RCBR | factor | ACCORDING attributePath LPAR enumAssignment (COMMA enumAssignment)* RPAR)
    ;

enumAssignment : (LCBR metaObjectRef RCBR | constant) WHEN IN enumRange ;

enumRange : enumerationConst (DOTDOT enumerationConst)? ;
