/*
 * Static helpers that look through parse-tree nodes: they strip single-element wrappers and work
 * out a node's type code, either from the node itself or from Symbols.
 */
package plus.lex;

import plus.util.Debug;

/**
 * Node type helpers.
 */
final class Type {
	private Type() {
	}

	/**
	 * unwrap single element arrays and lists.
	 */
	static Object unWrapList(final Object e) {
		Object x = e;
		// Loops so that nested wrappers collapse fully, e.g. [[x]] becomes x; empty and
		// multi-element containers are returned unchanged.
		for (; ; ) {
			if (x instanceof Object[] && 1 == ((Object[]) x).length) {  // () => [] => T
				x = ((Object[]) x)[0];
			} else if (x instanceof LexArray && 1 == ((LexArray) x).size()) {
				x = ((LexArray) x).get(0);
			} else {
				return x;
			}
		}
	}

	/**
	 * Always returns an array: a list's contents, the array itself, or the single value wrapped in
	 * a new array.
	 */
	public static Object[] castWrapArray(final Object e) {
		final Object x = unWrapList(e);
		if (x instanceof LexArray) {
			return ((LexArray) x).toArray();
		} else if (x instanceof Object[]) {
			return (Object[]) x;
		} else {
			return new Object[]{x};
		}
	}

	/**
	 * returns inferred type of node `e`.
	 */
	public static int getNodeType(final Object e) {
		Object x = e;
		for (; ; ) {
			// An empty array is void; a non-empty one is typed by its first element.
			if (x instanceof Object[] && 0 == ((Object[]) x).length) return Flags.T00VOID;
			else if (x instanceof Node.Ass) return ((Node.Ass) x).nType;
			else if (x instanceof Node.Call) {
				final Node.Call call = (Node.Call) x;
				// For a call whose name is in the symbol table, the table's type takes precedence
				// over the node's own type.
				return (Symbols.findType(call.name)) ? Symbols.getType(call.name) : call.nType;
			} else if (x instanceof Node.Func) return ((Node.Func) x).nType;
			else if (x instanceof Node.If && Keyword.SyyQIF == ((Node.If) x).id)
				return getNodeType(((Node.If) x).left) | getNodeType(((Node.If) x).right);
			else if (x instanceof Node.Stmt) return ((Node.Stmt) x).nType;
			else if (x instanceof Node.YyCall) return ((Node.YyCall) x).nType;
			else if (x instanceof Node.YyVariable) return Symbols.getType(((Node.YyVariable) x).name);
			else if (x instanceof Node.YyeValue) return ((Node.YyeValue) x).nType;
			else if (x instanceof Term.YyValue) return ((Term.YyValue) x).nType;
			else if (x instanceof Object[]) x = ((Object[]) x)[0];
			else if (x instanceof Node.YyNop) return Flags.T00VOID;
			else if (x instanceof String || null == x) {
				// Bare strings, such as operators, and null count as void.
				return Flags.T00VOID;
			} else {
				System.err.println("Type.getNodeType: " + x.getClass() + " " + x);
				throw new IllegalStateException("unmatch: " + Debug.objectOf(x));
			}
		}
	}

	/**
	 * the unwrapped listing is empty.
	 */
	static boolean isEmpty(final Object a) {
		// A one-element list that holds an empty array unwraps to that array and counts as empty.
		return 0 == castWrapArray(a).length;
	}
}
