/*
 * Runs small awk programs through Run.awk and Run.plus and checks standard output. The cases cover
 * the built-in string, math, printf, random, time and sorting functions, user functions, closures,
 * var and val, and arrays passed to functions.
 */
package plus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Year;

import org.junit.jupiter.api.Test;

/** Built-in functions and the language. */
class BuiltinsTest {


    @Test
    void builtinFunctions() throws Exception {
        // length counts 12 characters in "Hello, World". substr from 8 gives World and index finds
        // World at 8, since positions start at 1.
        assertEquals("12 World Hello 8 HELLO, WORLD hello, world\n", Run.awk("", "BEGIN { s = \"Hello, World\"; "
                + "print length(s), substr(s, 8), substr(s, 1, 5), index(s, \"World\"), toupper(s), tolower(s) }"));
        // Splitting on blanks drops the leading blanks, so m is 2. match finds "ob" at 3 with
        // length 2. gsub turns a.a. into b.b. and returns 2, and the later sub finds no o, so u ==
        // 0 prints 1.
        assertEquals("3 a c|2 x y|3 3 2|2 b.b.|1 -3 4 1 0 3.14159 0 1 2\n", Run.awk("", "BEGIN { n = split(\"a:b:c\", arr, \":\"); "
                + "m = split(\"  x  y \", b); r = match(\"foobar\", /ob+/); rs = RSTART; rl = RLENGTH; t = \"a.a.\"; "
                + "g = gsub(/a/, \"b\", t); u = sub(/o/, \"0\", t); "
                + "print n, arr[1], arr[3] \"|\" m, b[1], b[2] \"|\" r, rs, rl \"|\" g, t \"|\" "
                + "(u == 0), int(-3.9), sqrt(16), exp(0), log(1), atan2(0, -1), sin(0), cos(0), abs(-2) }"));
        // %c prints the character for 65 as A and the first character of a string argument, so
        // "hello" gives h.
        assertEquals(" 3.14|x|42|ff|Ah\n 3.14|x|42|ff|A\n",
                Run.awk("", "BEGIN { printf \"%5.2f|%s|%d|%x|%c%c\\n\", 3.14159, \"x\", 42, 255, 65, \"hello\"; "
                        + "print sprintf(\"%5.2f|%s|%d|%x|%c\", 3.14159, \"x\", 42, 255, 65) }"));
        // Reseeding with 1 repeats the same rand value. The first word is therefore "11": a == b
        // and 0 <= a < 1 joined without a blank.
        String[] w = Run.awk("", "BEGIN { srand(1); a = rand(); srand(1); b = rand(); "
                + "print (a == b) (0 <= a && a < 1), systime(), strftime(\"yyyy\") }").trim().split(" ");
        assertEquals("11", w[0]);
        // systime counts seconds, so it is checked to within a minute of the test's own clock.
        assertTrue(Math.abs(Long.parseLong(w[1]) - System.currentTimeMillis() / 1000) < 60, w[1]);
        // The pattern yyyy given to strftime yields the current year.
        assertEquals(Year.now().toString(), w[2]);
        // asort puts the sorted values at keys 1..n, and asorti puts the sorted keys p, q into z.
        // fflush writes the printf text before system runs echo, so hi follows it and r is 0.
        assertEquals("3 a b c|2 p q|hi\n0 3\n", Run.awk("", "BEGIN { x[1] = \"c\"; x[2] = \"a\"; x[3] = \"b\"; n = asort(x); "
                + "y[\"q\"] = 1; y[\"p\"] = 2; k = asorti(y, z); printf \"%d %s %s %s|%d %s %s|\", n, x[1], x[2], x[3], k, z[1], z[2]; "
                + "fflush(); r = system(\"echo hi\"); print r, length(x) }"));
        // length without parentheses and length() both measure $0, 5 for hello. sub without a
        // target changes $0 itself.
        assertEquals("5 5 a\n", Run.plus("hello\n", "-e", "{ a = length; b = length(); sub(/hello/, \"a\"); print a, b, $0 }").out);
        // asort keeps equal values and puts numbers before strings
        assertEquals("3 1 2 2|3 9 10 b\n", Run.awk("", "BEGIN { d[1] = 2; d[2] = 2; d[3] = 1; n = asort(d); "
                + "m[1] = 10; m[2] = \"b\"; m[3] = 9; k = asort(m); print n, d[1], d[2], d[3] \"|\" k, m[1], m[2], m[3] }"));
        // $ in a replacement beside &, and a record that ends with a backslash
        assertEquals("a$.b x$y\n", Run.awk("", "BEGIN { t = \"a.b\"; gsub(/\\./, \"$&\", t); u = \"xy\"; sub(/x/, \"&$\", u); print t, u }"));
        // The record "ab\" keeps its trailing backslash, so after gsub it prints as ac\.
        assertEquals("1 ac\\\n", Run.plus("ab\\\n", "-e", "{ n = gsub(/b/, \"c\"); print n, $0 }").out);
    }

    @Test
    void language() throws Exception {
        // Checks recursion, an array changed inside a callee, and tmp staying local so it prints
        // empty. Also checks a nested function reading the outer parameter, and compound
        // assignment, where j goes 10, 7, 14, 2, 2. "2" < "10" gives 0 because the two constants
        // compare as strings.
        assertEquals("120 6 21| 42 7 yes 1 0 0 1024 6 2 1 0 ab1 1 0 1\n", Run.awk("", ""
                + "function fact(n) { return n <= 1 ? 1 : n * fact(n - 1) }\n"
                + "function fill(arr, k) { arr[k] = k * 2 }\n"
                + "function loc(a,   tmp) { tmp = a * 10; return tmp + 1 }\n"
                + "function outer(x) {\n function inner() { return x + 1 }\n return inner()\n}\n"
                + "BEGIN {\n"
                + " fill(data, 3); var v = 5; v += 2; val w = 7; q[\"k\"] = 1; hk = (\"k\" in q); hz = (\"z\" in q)\n"
                + " delete q[\"k\"]; i = 5; i++; ++i; i--; j = 10; j -= 3; j *= 2; j /= 7; j %= 3\n"
                + " print fact(5), data[3], loc(2) \"|\" tmp, outer(41), v, (w == 7 ? \"yes\" : \"no\"), hk, hz, (\"k\" in q),"
                + " 2 ** 10, i, j, (\"abc\" ~ /b/), (\"abc\" !~ /b/), \"a\" \"b\" 1, (2 < 10), (\"2\" < \"10\"), (\"b\" > \"a\")\n"
                + "}"));
        // closures see k++, n-- and array stores of a nested function; &=, |= and ^= assign
        assertEquals("3 3 5,1|2 7 5\n", Run.awk("", ""
                + "function counter() { var k = 0; function inc() { k++; return k }; inc(); inc(); return inc() }\n"
                + "function down() { var n = 5; function dec() { n-- }; dec(); dec(); return n }\n"
                + "function store(  a) { a[1] = 0; function put() { a[1] = 5; a[2]++ }; put(); return a[1] \",\" a[2] }\n"
                + "BEGIN { x = 6; x &= 3; y = 6; y |= 1; z = 6; z ^= 3; print counter(), down(), store() \"|\" x, y, z }"));
        // an empty /**/ comment, two triple-quoted strings on one line, the second ending in \\
        assertEquals("ab\\\n", Run.awk("", "/**/ BEGIN { x = \"\"\"a\"\"\" \"\"\"b\\\\\"\"\"; print x }"));
        // a function left by an exception does not leave its locals behind
        assertEquals("5\n", Run.awk("", "function thrower(v) { throw new java.lang.IllegalStateException(\"x\") }\n"
                + "BEGIN { v = 5; try { thrower(1) } catch (java.lang.IllegalStateException e) { }; print v }"));
        // Assigning to a val ends with a nonzero status and a message that names x.
        Run r = Run.plus("", "-e", "BEGIN { val x:Integer = 1; x = 2 }");
        assertNotEquals(0, r.status);
        assertTrue(r.err.contains("reassignment to val `x`"), r.err);
    }

    @Test
    void optionalArgumentsOfVarargsFunctions() throws Exception {
        // substr(12, 1, 0) is empty, so "ello" follows the second bar directly.
        assertEquals("llo|ll|ello\n", Run.awk("", "BEGIN { print substr(\"hello\", 3) \"|\" substr(\"hello\", 3, 2) \"|\" substr(12, 1, 0) substr(\"hello\", 2) }"));
        // srand returns the previous seed: t is the seed set by srand(), within a second of
        // systime, and u is 7.
        assertEquals("1 1\n", Run.awk("", "BEGIN { srand(); t = srand(7); u = srand(); d = systime() - t; print (u == 7), (-2 < d && d < 2) }"));
    }

    @Test
    void arraysPassByReference() throws Exception {
        // The array is passed by reference whether or not the parameter is typed Map: add grows
        // parts to 3 entries and count sees all of them.
        assertEquals("2 x y 3\n", Run.awk("", "function add(a:Map, k, v) { a[k] = v }\n"
                + "function count(a, n) { n = 0; for (k in a) n++; return n }\n"
                + "BEGIN { n = split(\"x,y\", parts, \",\"); add(parts, 3, \"z\"); print n, parts[1], parts[2], count(parts) }"));
    }
}
