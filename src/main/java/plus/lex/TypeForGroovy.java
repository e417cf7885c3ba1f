/*
 * Maps type names written in source annotations, both capitalised names and Groovy primitive
 * keywords, to the integer type codes used by Symbols. Callers must check hasVarType first,
 * because getVarType unboxes the map lookup directly.
 */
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
	/**
	 * Keys are case sensitive: "Integer" and "int" both map to the int code, but "integer" is
	 * unknown.
	 */
	private static final Map<String, Integer> VAR_TYPES;

	static {
		VAR_TYPES = new HashMap<String, Integer>();
		VAR_TYPES.put(T1NUMBER, Flags.T01NUM);
		VAR_TYPES.put(T2DOUBLE, Flags.T06DBL);
		VAR_TYPES.put(T2FLOAT, Flags.T05FLOAT);
		VAR_TYPES.put(T3INTEGER, Flags.T03INT);
		VAR_TYPES.put(T3LONG, Flags.T04LONG);
		// Map, List, AtomicArray and AtomicMap all share one code, so the container kind is not
		// kept in the number.
		VAR_TYPES.put(TAMAP, 1055);
		VAR_TYPES.put(TALIST, 1055);
		VAR_TYPES.put(TARRAY, 1055);
		VAR_TYPES.put(TATOMAP, 1055);
		VAR_TYPES.put(TBOOLEAN, Flags.T02BOOL);
		VAR_TYPES.put(TOBJECT, Flags.T13OBJ);
		VAR_TYPES.put(TSTRING, Flags.T07STR);
		VAR_TYPES.put(TVOID, Flags.T00VOID);
		VAR_TYPES.put(TXFUNCTION, Flags.T17FVAL);
		VAR_TYPES.put(TXREFERENCE, Flags.T18REF);
		VAR_TYPES.put(TZCLASS, Flags.T10CLAZ);
		VAR_TYPES.put(TZSTRNUM, Flags.T09STNUM);
		// groovy
		VAR_TYPES.put("boolean", Flags.T02BOOL);
		VAR_TYPES.put("double", Flags.T06DBL);
		VAR_TYPES.put("float", Flags.T05FLOAT);
		VAR_TYPES.put("int", Flags.T03INT);
		VAR_TYPES.put("long", Flags.T04LONG);
	}

	private TypeForGroovy() {
	}

	/**
	 * return type id such as Flags.
	 */
	public static int getVarType(final String k) {
		// For an unknown k, get returns null and the unboxing throws NullPointerException.
		return VAR_TYPES.get(k);
	}

	/**
	 * the type name is known.
	 */
	public static boolean hasVarType(final String k) {
		return VAR_TYPES.containsKey(k);
	}
}
