package app.res;

/**
 * Useful constants that reference the ID of resources in the "res" folder.
 */
public final class ResourceIds {
  /**
   * These ids are compared with resource ids at runtime and must match the generated values.
   */
  public static final int firstId = 2131296581;
  public static final int secondId = 2131296815;
  public static final int thirdId = 2131297073;
}
