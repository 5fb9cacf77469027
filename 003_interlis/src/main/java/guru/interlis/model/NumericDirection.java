package guru.interlis.model;

/** Direction for circular numeric types; NONE where no direction exists. */
public enum NumericDirection { NONE, CLOCKWISE, COUNTERCLOCKWISE }
