package unnamed;

/** Marker parameter of package constructors. */
final class AccessTag
{
}
