package guru.interlis.projection;

/** Kind of one diagram node. */
public enum DiagramNodeKind {
  /** GRAPHIC definition. */
  GRAPHIC,
  /** DRAWING rule. */
  DRAWING_RULE,
  /** CLASS declaration. */
  CLASS,
  /** STRUCTURE declaration. */
  STRUCTURE,
  /** ASSOCIATION declaration. */
  ASSOCIATION,
  /** VIEW declaration. */
  VIEW,
  /** DOMAIN declaration. */
  DOMAIN,
  /** LINE FORM declaration. */
  LINE_FORM,
  /** Metadata basket declaration. */
  METADATA_BASKET,
  /** Metamodel metaobject. */
  METAOBJECT,
  /** Externally referenced content. */
  EXTERNAL_REFERENCE
}
