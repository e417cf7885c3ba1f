/*
 * Checks calls from scripts into Java: constructors, static and instance methods, fields, imports,
 * is and in tests, and try with catch and finally. It also covers function values, executors, the
 * plus.concurrent helpers and mouse listeners that call script functions. One test drives
 * AtomicNumber directly from two threads.
 */
package plus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import plus.concurrent.AtomicNumber;

/** Java from scripts, function values and concurrency. */
class JavaTest {


    @Test
    void javaFromScripts() throws Exception {
        // for-in over a Java list yields its elements. (.length in s) is 1 and (.nosuch in s) is
        // 0. For the one-element list l, (0 in l) gives 1 and (5 in l) gives 0.
        assertEquals("e x\ne y\nabcd 4\n7 2147483647\n1 1 0\n1 0 3\ncaught\nfinally\n", Run.awk("", "import java.util.ArrayList\n"
                + "BEGIN {\n list = new ArrayList(); list.add(\"x\"); list.add(\"y\")\n for (e in list) print \"e\", e\n"
                + " sb = new java.lang.StringBuilder(\"ab\"); sb.append(\"cd\"); print sb.toString(), sb.length()\n"
                + " print java.lang.Math.max(3, 7), java.lang.Integer.MAX_VALUE\n"
                + " s = \"str\"; print (s is java.lang.String), (.length in s), (.nosuch in s)\n"
                + " l = new java.util.concurrent.CopyOnWriteArrayList(); l.add(\"a\"); print (0 in l), (5 in l), \"s\".length()\n"
                + " try { java.lang.Integer.parseInt(\"q\") } catch (java.lang.NumberFormatException e) { print \"caught\" }"
                + " finally { print \"finally\" }\n}"));
        // An uncaught throw from a script reaches stderr with the exception's class and message.
        Run r = Run.plus("", "-e", "BEGIN { throw new java.lang.IllegalStateException(\"boom\") }");
        assertTrue(r.err.contains("java.lang.IllegalStateException: boom"), r.err);
    }

    @Test
    void shortClassNamesResolveThroughImports() throws Exception {
        // RegExp and RunHelper resolve by short name, though only Arrays and LinkedList are
        // imported.
        assertEquals("[1] 2 HELLO\n", Run.awk("", "import java.util.Arrays\nimport java.util.LinkedList\n"
                + "BEGIN { l = new LinkedList(); l.add(1); print l.toString(), RegExp.match(\"abc\", \"b\"), RunHelper.substr(\"hello\", 1, 5).toUpperCase() }"));
    }

    @Test
    void catchMatchesByClassAndRethrowsTheOthers() throws Exception {
        // Catch clauses are tried in order, and the multi-catch matches through RuntimeException.
        // An exception that no inner clause matches passes on to the outer try.
        assertEquals("rt\nlast\n", Run.awk("", "import java.lang.IllegalStateException\nBEGIN {\n"
                + " try { throw new IllegalStateException(\"x\") } catch (java.lang.NumberFormatException e) { print \"nfe\" }"
                + " catch (java.lang.IllegalArgumentException | java.lang.RuntimeException e) { print \"rt\" }\n"
                + " try { try { throw new java.lang.UnsupportedOperationException(\"u\") } catch (IllegalStateException e) { print \"wrong\" } }"
                + " catch (java.lang.UnsupportedOperationException e) { print \"last\" }\n}"));
    }

    @Test
    void functionValuesAndConcurrency() throws Exception {
        // .add is a function value, and .add(1, 2) binds its arguments, so g.apply() gives 3.
        // ..work(21) is submitted to the executor and yields 42, and the finished future is no
        // longer alive. Range(1, 5, 2) yields 1, 3, 5. AtomicNumber goes 5, 8, 16, while b keeps
        // 8.
        assertEquals("5 3 42 0\n1 3 5 \ns1 7 8 16 last\n", Run.awk("", "function add(a, b) { return a + b }\n"
                + "function work(n) { return n * 2 }\n"
                + "BEGIN {\n f = .add; g = .add(1, 2); x = f.apply(2, 3); y = g.apply()\n"
                + " ex = java.util.concurrent.Executors.newFixedThreadPool(2); fu = ex.submit(..work(21))\n"
                + " z = plus.concurrent.Futures.getValue(fu); plus.concurrent.Futures.join(fu); alive = plus.concurrent.Futures.isAlive(fu)\n"
                + " ex.shutdown(); print x, y, z, alive\n"
                + " for (i in new plus.concurrent.Range(1, 5, 2)) printf \"%d \", i\n print \"\"\n"
                + " q = new plus.concurrent.SimpleQueue(); q.append(\"s1\"); q.append(7); s = q.getValue(); n = q.intValue()\n"
                + " var a = new plus.concurrent.AtomicNumber(5); a.plus(3); b = a + 0; a.multiply(2)\n"
                + " q.append(\"last\"); q.close(); print s, n, b, a, q.getValue()\n}"));
        // an array through a function value; a proxy of a script function in a HashSet
        assertEquals("x\nran 1\n", Run.awk("", "function put(arr, k, v) { arr[k] = v }\nfunction run() { printf \"ran \" }\n"
                + "BEGIN { d[1] = 1; f = .put; f.apply(d, 2, \"x\"); print d[2]\n"
                + " r = plus.reflect.Reflection.implement(\"java.lang.Runnable\", .run); h = new java.util.HashSet(); h.add(r); r.run(); print h.size() }"));
    }

    @Test
    void atomicNumberKeepsEveryConcurrentUpdate() throws Exception {
        AtomicNumber n = new AtomicNumber();
        // Each run adds 1 two hundred thousand times, through calculate with the += operator.
        Runnable add = () -> { for (int i = 0; i < 200000; i++) n.calculate("+=", 1); };
        Thread t = new Thread(add);
        t.start();
        // The main thread runs the same loop while t runs, so both update one AtomicNumber at
        // once.
        add.run();
        t.join();
        // A lost update would leave the total under 400000.
        assertEquals(400000, n.intValue());
    }

    @Test
    void mouseCallsTheScriptFunctionNamedAfterTheEvent() throws Exception {
        // Each Mouse calls only the functions it was given. m has no pressed function, so
        // m.mousePressed prints nothing, while m2 prints pressed. The event sits at x 7 and y 8.
        Run r = Run.plus("", "-e", "function mouseClicked(e) { print \"clicked\", e.getX() }\n"
                + "function mouseMoved(e) { print \"moved\", e.getY() }\n"
                + "function mousePressed(e) { print \"pressed\" }\nfunction mouseReleased(e) { }\n"
                + "BEGIN { m = new plus.awt.Mouse(.mouseMoved, .mouseClicked); m2 = new plus.awt.Mouse(.mousePressed, .mouseReleased)\n"
                + " ev = new java.awt.event.MouseEvent(new java.awt.Canvas(), 500, 0, 0, 7, 8, 1, false)\n"
                + " m.mouseClicked(ev); m.mouseMoved(ev); m.mousePressed(ev); m2.mousePressed(ev) }");
        // r.err is the failure message, so a script error shows up in the report.
        assertEquals("clicked 7\nmoved 8\npressed\n", r.out, r.err);
    }
}
