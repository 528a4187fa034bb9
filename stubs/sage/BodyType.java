/*
 * Small working replacement for the "sage" game engine library (which can't be had here), written
 * from its callers: the body shape a Sprite is created with.
 */
package sage;

/** Shape of a sprite's body. Only Circular is used; this small engine does no collision checks. */
public enum BodyType {
    Circular
}
