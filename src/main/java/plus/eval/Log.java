package plus.eval;

import plus.lex.Node;

/**
 * Records the node being evaluated, for the messages of asserts and runtime errors.
 */
final class Log {

    /**
     * Volatile so that a thread reporting an error sees the latest node.
     */
    private volatile Node.Root node;

    void log(final Node.Root e) {
        node = e;
    }

    /** the script line of the node being evaluated. */
    int getLineNumber() {
        final Node.Root x = node;
        // 0 until a node has been logged.
        return null == x ? 0 : x.linenumber;
    }

    /** that line and node. */
    String snap() {
        return "[" + getLineNumber() + "] " + node;
    }
}
