/*
 * A held value that can be read, replaced, or combined with an operand named by an operator
 * string.
 */
package plus.concurrent;

public interface AtomicInterface {

	Object getAtom();

	void setAtom(Object value);

	double calculate(String signed, Object data);

}
