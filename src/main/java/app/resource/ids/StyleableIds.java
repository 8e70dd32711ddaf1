/*
 * Holds integer constants in the shape of styleable resource data: two attribute-ID arrays and
 * named indexes into them.
 */
package app.resource.ids;

public final class StyleableIds {
    /**
     * Index into attrsArray, which has two entries.
     */
    public static final int attrOneIndex = 0;
    public static final int attrTwoIndex = 1;

    public static final int[] attrsArray = { 2130969135, 2130969501 };

    public static final int[] styleableAttrs = { 16842931, 2130969145, 2130969146, 2130969147, 2130969196, 2130969209, 2130969210 };

    /**
     * Indexes zero through six cover the seven entries of styleableAttrs, one each.
     */
    public static final int styleIndexZero = 0;
    public static final int styleIndexOne = 1;
    public static final int styleIndexTwo = 2;
    public static final int styleIndexThree = 3;
    public static final int styleIndexFour = 4;
    public static final int styleIndexFive = 5;
    public static final int styleIndexSix = 6;
}
