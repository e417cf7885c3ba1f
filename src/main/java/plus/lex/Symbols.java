/*
 * Static symbol table that keeps an integer type code for each name in five scopes: functions,
 * local, closure, global and predefined. createType registers names as the lexer meets them, in
 * the local map while local definition mode is on and otherwise in the global map. setType merges
 * type bits into the first of functions, local or global that holds the name. The start and end
 * calls for functions and blocks must come in matching pairs, because they push and pop saved
 * closure and local maps on parallel stacks. All of this state is static and shared by every
 * caller.
 */
package plus.lex;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * Manage symbols and type informations.
 */
public final class Symbols {
	private static final Map<String, Integer> CLOSURE;
	/**
	 * The nil type marks a name that is declared but not yet typed; setTypeImpl replaces it and
	 * cleanGlobal leaves it out.
	 */
	private static final int DEFAULT;
	private static final Integer DEFAULT_INT;
	private static final Map<String, Integer> FUNCTIONS;
	private static final Map<String, Integer> GLOBAL;
	private static final Map<String, Integer> LOCAL;
	private static final Map<String, Integer> PREDEF;
	private static final Stack<Map<String, Integer>> STACK_CLOSURE;
	private static final Stack<String> STACK_FUNCTIONID;
	private static final Stack<Map<String, Integer>> STACK_LOCAL;
	private static boolean isLocalDefMode;
	
	static {
		DEFAULT = Flags.T26NIL;
		DEFAULT_INT = DEFAULT;
		CLOSURE = new HashMap<String, Integer>();
		FUNCTIONS = new HashMap<String, Integer>();
		GLOBAL = new HashMap<String, Integer>();
		LOCAL = new HashMap<String, Integer>();
		PREDEF = new HashMap<String, Integer>();
		STACK_CLOSURE = new Stack<Map<String, Integer>>();
		STACK_FUNCTIONID = new Stack<String>();
		STACK_LOCAL = new Stack<Map<String, Integer>>();
		PREDEF.put("$", 1059);  // ARGV alias
		PREDEF.put("ARGC", Flags.T03INT);
		PREDEF.put("ARGIND", Flags.T03INT);
		PREDEF.put("ARGV", 1059);
		PREDEF.put("CONVFMT", Flags.T07STR);
		PREDEF.put("ENVIRON", 1026);
		PREDEF.put("ERRNO", Flags.T07STR);
		PREDEF.put("FIELDWIDTHS", Flags.T07STR);
		PREDEF.put("FILENAME", Flags.T09STNUM);
		PREDEF.put("FNR", Flags.T03INT);
		PREDEF.put("FS", Flags.T07STR);
		PREDEF.put("IGNORECASE", Flags.T03INT);
		PREDEF.put("NF", Flags.T03INT);
		PREDEF.put("NR", Flags.T03INT);
		PREDEF.put("OFMT", Flags.T07STR);
		PREDEF.put("OFS", Flags.T07STR);
		PREDEF.put("ORS", Flags.T07STR);
		PREDEF.put("RLENGTH", Flags.T03INT);
		PREDEF.put("RS", Flags.T07STR);
		PREDEF.put("RSTART", Flags.T03INT);
		PREDEF.put("RT", Flags.T07STR);
		PREDEF.put("SUBSEP", Flags.T07STR);
		// RESERVED WORD
		PREDEF.put("PROCINFO", 1055);
		PREDEF.put("RESULT", Flags.T11ANY);
		PREDEF.put("true", Flags.T02BOOL);
		PREDEF.put("false", Flags.T02BOOL);
		PREDEF.put("null", Flags.T11ANY);
	}
	
	private Symbols() {
	}

	/** global types that are not the default type. */
	public static Map<String, Integer> cleanGlobal() {
		// A TreeMap, so the returned copy is sorted by name.
		final Map<String, Integer> that = new TreeMap<String, Integer>();
		for (final Map.Entry<String, Integer> e : GLOBAL.entrySet()) {
			final Integer x = e.getValue();
			// Comparing the int to the Integer unboxes x, so this is a value comparison.
			if (DEFAULT != x) {
				that.put(e.getKey(), x);
			}
		}
		return that;
	}

	/** clear global types. */
	public static void clearGlobal() {
		GLOBAL.clear();
	}

	/** create new type with `k`. */
	public static void createType(final String k) {
		// In local mode only locals and predefined names are checked, so a new local can shadow a
		// global or function name; in global mode existing globals, predefined names and functions
		// keep their current types.
		if (isLocalDefMode) {
			if (!LOCAL.containsKey(k) && !PREDEF.containsKey(k)) {
				LOCAL.put(k, DEFAULT_INT);
			}
		} else if (!GLOBAL.containsKey(k) && !PREDEF.containsKey(k) && !FUNCTIONS.containsKey(k)) {
			GLOBAL.put(k, DEFAULT_INT);
		}
	}

	/** end of block. */
	public static void endBlock() {
		endLocal();
	}

	/** end local type. */
	private static void endLocal() {
		// Restores the copies saved by the matching start call; with no earlier start, pop throws
		// EmptyStackException.
		CLOSURE.clear();
		CLOSURE.putAll(STACK_CLOSURE.pop());
		LOCAL.clear();
		LOCAL.putAll(STACK_LOCAL.pop());
	}

	/**
	 * Closes a function scope and returns the enclosing function's name, or "" once the outermost
	 * function is closed.
	 */
	public static String endLocal(final String name) {
		endLocal();
		final String x = STACK_FUNCTIONID.pop();
		// The name check runs only with assertions enabled.
		assert name.equals(x);
		return STACK_FUNCTIONID.isEmpty() ? "" : STACK_FUNCTIONID.peek();
	}

	/** search map based collection types. */
	@SafeVarargs
	@Nullable
	private static Map<String, Integer> find(final String k, final Map<String, Integer>... con) {
		// Returns the first map in argument order that holds k, so the order of arguments sets
		// scope precedence.
		for (final Map<String, Integer> x : con) {
			if (x.containsKey(k)) return x;
		}
		return null;
	}

	public static boolean findType(final String k) {
		return -1 != search(k);
	}

	public static int getType(final String k) {
		final int x = search(k);
		if (-1 == x) {
			// Prints every scope to stderr before failing, so the error shows what was defined.
			dump();
			throw new IllegalStateException("UNDEFINED: '" + k + "'");
		}
		return x;
	}

	/**
	 * Symbol `k` in local, closure or global scope has an atomic type.
	 */
	public static boolean isAtomic(final String k) {
		// Functions and predefined names are never searched here, so they never count as atomic.
		final Map<String, Integer> x = find(k, LOCAL, CLOSURE, GLOBAL);
		return null != x && Flags.isAtomic(x.get(k));
	}

	/**
	 * Symbol `k` type is closure.
	 */
	public static boolean isClosure(final String k) {
		// A local of the same name hides the closure entry.
		return CLOSURE.containsKey(k) && !LOCAL.containsKey(k);
	}

	public static boolean isGlobal(final String k) {
		return GLOBAL.containsKey(k);
	}

	public static boolean isIntPredefVar(final String k) {
		return PREDEF.containsKey(k) && Flags.isInteger(PREDEF.get(k));
	}

	public static boolean isLocal(final String k) {
		return LOCAL.containsKey(k);
	}

	public static boolean isPredef(final String k) {
		return PREDEF.containsKey(k);
	}

	public static boolean isStringPredef(final String k) {
		return PREDEF.containsKey(k) && Flags.isString(PREDEF.get(k));
	}

	public static void markGlobal(final String k, final int x) {
		GLOBAL.put(k, x);
	}

	public static void markLocal(final String k, final int x) {
		LOCAL.put(k, x);
	}

	public static void resetFunctionType(final String k) {
		FUNCTIONS.put(k, DEFAULT_INT);
	}

	public static void resetLocalType(final String k) {
		LOCAL.put(k, DEFAULT_INT);
	}

	private static int search(final String k) {
		// Functions shadow locals, then closure, global and predefined; a name that is both local
		// and global resolves to its local type.
		final Map<String, Integer> x = find(k, FUNCTIONS, LOCAL, CLOSURE, GLOBAL, PREDEF);
		return null == x ? -1 : x.get(k);
	}

	public static void setLocalDefMode(final boolean x) {
		isLocalDefMode = x;
	}

	/**
	 * set the type of `k` in the first of functions, local or global scope that holds it.
	 */
	public static int setType(final String k, final int typ, final int orType) {
		// Closure and predefined names are never updated here; they fall through to getType, which
		// returns their type or throws for unknown names.
		if (FUNCTIONS.containsKey(k)) {
			return setTypeImpl(k, typ, orType, FUNCTIONS);
		} else if (LOCAL.containsKey(k)) {
			return setTypeImpl(k, typ, orType, LOCAL);
		} else if (GLOBAL.containsKey(k)) {
			return setTypeImpl(k, typ, orType, GLOBAL);
		}
		return getType(k);
	}

	private static int setTypeImpl(final String k, final int typ, final int orType, final Map<String, Integer> map) {
		// An untyped entry takes typ, while a typed one keeps its type and only gains orType bits;
		// e.g. a nil entry with typ T03INT and orType T20ASSIGN becomes T03INT|T20ASSIGN.
		final int x = map.get(k);
		int w = (DEFAULT == x) ? typ : x;
		if (DEFAULT != w) {
			w |= orType;
			// The map is written only when the value changed; a result still nil is never stored.
			if (x != w) map.put(k, w);
		}
		return w;
	}

	/** start block. */
	public static void startBlock() {
		// A block keeps LOCAL as it is, so outer locals stay visible, and names added inside the
		// block are dropped when endBlock restores the saved copy.
		STACK_CLOSURE.push(new HashMap<String, Integer>(CLOSURE));
		CLOSURE.putAll(LOCAL);
		STACK_LOCAL.push(new HashMap<String, Integer>(LOCAL));
	}

	/** start local type. */
	private static void startLocal() {
		STACK_CLOSURE.push(new HashMap<String, Integer>(CLOSURE));
		CLOSURE.putAll(LOCAL);
		STACK_LOCAL.push(new HashMap<String, Integer>(LOCAL));
		// Unlike a block, a function body starts with no locals; the caller's locals stay visible
		// only through CLOSURE.
		LOCAL.clear();
	}

	public static String startLocal(final String name) {
		startLocal();
		STACK_FUNCTIONID.push(name);
		// A function name is registered once; an existing type is kept when the name is entered
		// again.
		if (!FUNCTIONS.containsKey(name)) {
			FUNCTIONS.put(name, DEFAULT_INT);
		}
		return name;
	}

	public static void dump() {
		System.err.println("## Symbols ##"
			+ "\n# FUNCTIONS." + FUNCTIONS
			+ "\n# PREDEF." + PREDEF
			+ "\n# GLOBAL." + GLOBAL
			+ "\n# CLOSURE." + CLOSURE
			+ "\n# LOCAL." + LOCAL
		);
		System.err.flush();
	}
}
