/*
 * Declares four static int arrays, three with three values and one with seven. The class is
 * abstract and has no methods.
 */
package app.cycling.callback;

public abstract class ResourceAttrs {
    public static final int[] attrSetA = {2130903087, 2130903273, 2130903282};
    public static final int[] attrSetB = {2130903131, 2130903132, 2130903375};
    public static final int[] attrSetC = {2130903222, 2130903246, 2130903247};
    public static final int[] attrSetD = {2130903095, 2130903096, 2130903181, 2130903238, 2130903239, 2130903269, 2130903280};
}
