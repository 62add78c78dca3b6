/*
 * Holds only public static final int constants and int arrays, with no methods or state. The
 * arrays mix values from two numeric ranges, and some values repeat across arrays: attrsFirst and
 * attrsSeventh share their first value.
 */
package app.res;

/**
 * Useful constants that provide access to the contents of styleable resources
 * in the "res" folder.
 */
public final class StyleableIds {
  public static final int indexZero = 0;
  public static final int indexOne = 1;
  public static final int indexTwo = 2;
  public static final int altIndexZero = 0;
  public static final int altIndexOne = 1;
  public static final int[] attrsFirst = { 16843173, 16843551, 2130968621 };
  public static final int[] attrsSecond = { 2130968731, 2130968732, 2130968733, 2130968734, 2130968735, 2130968736, 2130968737 };
  public static final int[] attrsThird = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968729, 2130968738, 2130968739, 2130968740, 2130968908 };
  /**
   * Both values of attrsFifth also appear in attrsFourth, in the same order, without its middle
   * value.
   */
  public static final int[] attrsFourth = { 16842755, 16842960, 16842961 };
  public static final int[] attrsFifth = { 16842755, 16842961 };
  public static final int[] attrsSixth = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
  public static final int[] attrsSeventh = { 16843173, 16844052 };
}
