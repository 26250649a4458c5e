/*
 * Five static attribute id arrays for styled attribute lookups. Each is in ascending order, which
 * that lookup expects, and results come back indexed by position in the array.
 */
package app.res;

// Attribute id arrays for styled attribute lookups.
public abstract class ResourceIds {

	public static final int[] frameAttrs = {
			16843173, 16843551, 16844359,
			2130903081, 2130903231
	};
	public static final int[] tintAttrs = {
			2130903202, 2130903203, 2130903204, 2130903205, 2130903206,
			2130903207, 2130903208
	};
	public static final int[] paddingAttrs = {
			16844082, 16844083, 16844095, 16844143, 16844144,
			2130903200, 2130903209,	2130903210, 2130903211, 2130903374
	};
	public static final int[] textAttrs = {
			16843165, 16843166,	16843169, 16843170, 16843171,
			16843172, 16843265,	16843275, 16844048, 16844049,
			16844050, 16844051
	};
	/**
	 * Shares its first id with frameAttrs.
	 */
	public static final int[] iconAttrs = {
			16843173, 16844052
	};

}
