package qualifiers;

/** Marker annotation, as the annotated type names it; it carries no members. */
public @interface QualifierMarker {
}
