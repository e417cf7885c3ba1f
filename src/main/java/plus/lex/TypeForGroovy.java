package plus.lex;

import java.util.HashMap;
import java.util.Map;

public final class TypeForGroovy {
	private static final String T1NUMBER = "Number";
	private static final String T2DOUBLE = "Double";
	private static final String T2FLOAT = "Float";
	private static final String T3INTEGER = "Integer";
	private static final String T3LONG = "Long";
	private static final String TAMAP = "Map";
	private static final String TALIST = "List";
	private static final String TARRAY = "AtomicArray";
	private static final String TATOMAP = "AtomicMap";
	private static final String TBOOLEAN = "Boolean";
	private static final String TOBJECT = "Object";
	private static final String TSTRING = "String";
	private static final String TVOID = "Void";
	private static final String TXFUNCTION = "Function";
	private static final String TXREFERENCE = "Reference";
	private static final String TZCLASS = "Class";
	private static final String TZSTRNUM = "StrNum";
	private static final Map<String, Integer> VAR_TYPES;

	static {
		VAR_TYPES = new HashMap<String, Integer>();
		VAR_TYPES.put(T1NUMBER, 1);
		VAR_TYPES.put(T2DOUBLE, 257);
		VAR_TYPES.put(T2FLOAT, 129);
		VAR_TYPES.put(T3INTEGER, 33);
		VAR_TYPES.put(T3LONG, 65);
		VAR_TYPES.put(TAMAP, 1055);
		VAR_TYPES.put(TALIST, 1055);
		VAR_TYPES.put(TARRAY, 1055);
		VAR_TYPES.put(TATOMAP, 1055);
		VAR_TYPES.put(TBOOLEAN, 17);
		VAR_TYPES.put(TOBJECT, 287);
		VAR_TYPES.put(TSTRING, 2);
		VAR_TYPES.put(TVOID, 16);
		VAR_TYPES.put(TXFUNCTION, 2048);
		VAR_TYPES.put(TXREFERENCE, 4096);
		VAR_TYPES.put(TZCLASS, 8);
		VAR_TYPES.put(TZSTRNUM, 35);
		// groovy
		VAR_TYPES.put("boolean", 17);
		VAR_TYPES.put("double", 257);
		VAR_TYPES.put("float", 129);
		VAR_TYPES.put("int", 33);
		VAR_TYPES.put("long", 65);
	}

	private TypeForGroovy() {
	}

	/**
	 * return type id such as Flags.
	 */
	public static int getVarType(final String k) {
		return VAR_TYPES.get(k);
	}

	/**
	 * the type name is known.
	 */
	public static boolean hasVarType(final String k) {
		return VAR_TYPES.containsKey(k);
	}
}
