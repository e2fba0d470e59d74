package jp.co.telvezo.optia.model;

import android.database.Cursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Joins two cursors sorted ascending on integer key columns, as android.database.CursorJoiner does
 * with string keys. Each step says which cursor (or both) stands on the current key.
 */
public final class CursorJoinerWithIntKey implements Iterator<CursorJoinerWithIntKey.Result>,
		Iterable<CursorJoinerWithIntKey.Result> {

	public enum Result {
		LEFT, RIGHT, BOTH
	}

	private final Cursor m_left;
	private final Cursor m_right;
	private final int[] m_leftColumns;
	private final int[] m_rightColumns;
	private Result m_last = null;

	public CursorJoinerWithIntKey(Cursor left, String[] leftKeyColumns, Cursor right, String[] rightKeyColumns) {
		if (leftKeyColumns.length != rightKeyColumns.length) {
			throw new IllegalArgumentException("you must have the same number of columns on the left and right");
		}
		m_left = left;
		m_right = right;
		m_leftColumns = columnIndexes(left, leftKeyColumns);
		m_rightColumns = columnIndexes(right, rightKeyColumns);
		m_left.moveToFirst();
		m_right.moveToFirst();
	}

	private static int[] columnIndexes(Cursor cursor, String[] columnNames) {
		int[] columns = new int[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			columns[i] = cursor.getColumnIndexOrThrow(columnNames[i]);
		}
		return columns;
	}

	@Override
	public Iterator<Result> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		if (m_last == Result.LEFT || m_last == Result.BOTH) {
			m_left.moveToNext();
		}
		if (m_last == Result.RIGHT || m_last == Result.BOTH) {
			m_right.moveToNext();
		}
		m_last = null;
		return !m_left.isAfterLast() || !m_right.isAfterLast();
	}

	@Override
	public Result next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		int compare = m_left.isAfterLast() ? 1 : m_right.isAfterLast() ? -1 : compareKeys();
		m_last = compare < 0 ? Result.LEFT : compare > 0 ? Result.RIGHT : Result.BOTH;
		return m_last;
	}

	private int compareKeys() {
		for (int i = 0; i < m_leftColumns.length; i++) {
			int compare = Long.compare(m_left.getLong(m_leftColumns[i]), m_right.getLong(m_rightColumns[i]));
			if (compare != 0) {
				return compare;
			}
		}
		return 0;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("not implemented");
	}

	public Cursor getLeftCursor() {
		return m_left;
	}

	public Cursor getRightCursor() {
		return m_right;
	}
}
