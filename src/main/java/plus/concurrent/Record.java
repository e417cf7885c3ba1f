/*
 * Holds the current input record as an array: index 0 is $0 and indexes 1..n are fields. It sits
 * in an AtomicStampedReference whose stamp 1 marks fields changed since $0 was built. Assigning $0
 * splits it into fields with RunHelper.split2Array. Assigning $n widens the array if needed and
 * sets the stamp. Reading $0 rebuilds it from the fields joined by OFS, each formatted with
 * CONVFMT, when the stamp is set or NF differs from the field count. Every put ends by setting NF
 * to the field count.
 */
package plus.concurrent;

import java.util.concurrent.atomic.AtomicStampedReference;

import org.jetbrains.annotations.NotNull;

import plus.runtime.BuiltInVar;
import plus.runtime.RunHelper;
import plus.util.NumHelper;

public final class Record implements ArrayAccessor<Object, Object> {

	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	private final AtomicStampedReference<Object[]> atom = new AtomicStampedReference<>(EMPTY_STRING_ARRAY, 0);

	/**
	 * $0 keeps the original value; fields go to indexes 1..n.
	 */
	private static Object[] rebuild(Object first) {
		String x = RunHelper.toString(null, first);
		String[] a = RunHelper.split2Array(x, null);
		int len = a.length;
		Object[] arr = new Object[len + 1];
		for (int i = 0; len > i; i ++) {
			arr[i + 1] = NumHelper.toStringNumber(a[i]);
		}
		arr[0] = NumHelper.toStringNumber(first);
		return arr;
	}

	/**
	 * Fields ["", "a", "b"] with OFS "-" give "a-b"; an array of length 1 gives "".
	 */
	private static Object rebuild(Object[] arr) {
		int len = arr.length;
		if (1 < len) {
			String ofs = BuiltInVar.OFS.toString();
			String convfmt = BuiltInVar.CONVFMT.toString();
			StringBuilder sb = new StringBuilder();
			for (int i = 1; len > i; i ++) {
				String x = RunHelper.toString(convfmt, arr[i]);
				sb.append(1 < i ? ofs : "").append(x);
			}
			return NumHelper.toStringNumber(sb.toString());
		}
		return "";
	}

	private static int arrayKey(Object index) {
		if (index instanceof Number) {
			return ((Number) index).intValue();
		}
		return NumHelper.intValue(index);
	}

	/*
	 * フィールドが変更されたかNFが変わった場合、$0をフィールドから再構築する
	 */
	private synchronized Object get(int index) {
		Object[] record, arr;
		int[] holder = new int[1];
		do {
			record = atom.get(holder);
			// A negative NF counts as 0.
			int reclen = record.length, len = 1 + Math.max(BuiltInVar.NF.intValue(), 0);
			// Field reads and an unchanged $0 return directly; an index past the array reads "".
			if (0 != index || 0 == holder[0] && reclen == len) {
				return (reclen > index)? record[index]: "";
			}
			// Resizing to NF+1 drops fields when NF was lowered. For example ["a b c","a","b","c"]
			// with NF 2 rebuilds $0 as "a b" when OFS is " ".
			arr = new Object[len];
			System.arraycopy(record, 0, arr, 0, Math.min(reclen, len));
			arr[0] = rebuild(arr);
		} while (!atom.compareAndSet(record, arr, holder[0], 0));
		return arr[0];
	}

	/*
	 * $0 への代入はフィールドに分割し、$n への代入は変更済みの印を付ける
	 */
	private void put(int index, @NotNull Object value) {
		Object[] record, arr;
		int[] holder = new int[1];
		int isModRecord;
		do {
			record = atom.get(holder);
			isModRecord = 0;
			if (0 == index) {
				arr = rebuild(value);
			} else {//$n
				int len = 1 + Math.max(BuiltInVar.NF.intValue(), 0);
				// With NF 3, assigning $5 makes an array of length 6 with $4 left null, and NF
				// becomes 5.
				arr = new Object[Math.max(len, index + 1)];
				System.arraycopy(record, 0, arr, 0, Math.min(record.length, arr.length));
				isModRecord = 1;
				arr[index] = value;
			}
		} while (!atom.compareAndSet(record, arr, holder[0], isModRecord));
		// Repeats until NF matches the stored array, in case the record changes between the read
		// and the NF update.
		for (int nf = -1; nf != BuiltInVar.NF.intValue();) {//NFをフィールド数に合わせる
			nf = atom.getReference().length - 1;
			BuiltInVar.NF.put(nf);
		}
	}

	@Override
	public String toString() {
		return get(0).toString();
	}

	@Override
	public Object getAt(Object index) {
		return get(arrayKey(index));
	}

	@Override
	public void putAt(Object index, Object value) {
		Object x = NumHelper.toStringNumber(value);
		put(arrayKey(index), x);
	}

}
