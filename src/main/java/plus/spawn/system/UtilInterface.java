package plus.spawn.system;

import java.io.Closeable;
import java.io.Flushable;

/**
 * Javaアプリケーションのスレッド間の出入力部品のインターフェース
 */
public interface UtilInterface extends Closeable, Flushable {
	/**
	 * Interface fields are implicitly public static final, so this is a compile-time constant.
	 */
	final static boolean IS_VERBOSE = true;
/**
 * 終了コード
 * @return 終了コード
 */
	int exitValue();
/**
 * 入力の有無
 * @return 入力があれば true
 */
	boolean hasInput();
}
