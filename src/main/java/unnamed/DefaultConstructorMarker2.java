package unnamed;

/** Marks a constructor overload apart from the plain one; it carries nothing. */
public final class DefaultConstructorMarker2 {
  private DefaultConstructorMarker2() {}
}
