package com.jallador.m2active.client.bridge;

import com.jallador.m2active.client.b.messages.Messages;
import com.jallador.m2active.client.util.ResourceUtil;
import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.proto.ByteString;
import com.jallador.proto.CodedInput;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;

import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

/**
 * Converts script tables to and from the record format (b/messages/Messages), in which
 * FileManager keeps ".luatable" files. A table is a Batch with one Entry per key: the Entry's
 * first Options holds the key, its second the value, each in the one field of its type: enabled
 * (boolean), label (string), ratio (number), batch (nested table) or format (ByteArray bytes).
 * Keys and values of other types (functions, other script objects) are not kept.
 */
public final class Serializer {

	private static final String TAG = Serializer.class.getSimpleName();

	private Serializer() {
	}

	/**
	 * A key or value of a type with no record field drops the whole entry, so the Batch can hold
	 * fewer entries than the table has keys.
	 */
	public static Messages.Batch toRecords(LuaTable table) {
		Messages.Batch batch = new Messages.Batch();
		Object[] keys = table.keys();
		for (int i = 0; i < keys.length; i++) {
			Messages.Options key = toOptions(keys[i]);
			// rawget reads the stored value without going through metamethods.
			Messages.Options value = toOptions(table.rawget(keys[i]));
			if (key != null && value != null) {
				batch.addItem(new Messages.Entry().setFirst(key).setSecond(value));
			}
		}
		return batch;
	}

	/**
	 * The table read from the stream, which is closed; null when it cannot be read.
	 */
	public static LuaTable readTable(InputStream in) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ResourceUtil.copyWithProgress(in, bytes, 0, null);
			// copyWithProgress closes the stream whether the copy succeeds or fails. A read
			// failure arrives as UncheckedIOException and gives null.
			return toTable(Messages.Batch.parseFrom(new CodedInput(bytes.toByteArray())));
		} catch (UncheckedIOException e) {
			LogDispatcher.logError(TAG, "Cannot read table", e);
		}
		return null;
	}

	/**
	 * Null for any value with no record field. Only LuaTableImpl is taken as a nested table.
	 */
	private static Messages.Options toOptions(Object value) {
		if (value instanceof Boolean) {
			return new Messages.Options().setEnabled(((Boolean) value).booleanValue());
		} else if (value instanceof String) {
			return new Messages.Options().setLabel((String) value);
		} else if (value instanceof Double) {
			return new Messages.Options().setRatio(((Double) value).doubleValue());
		} else if (value instanceof ByteArray) {
			return new Messages.Options().setFormat(ByteString.copyFrom(((ByteArray) value).getData()));
		} else if (value instanceof LuaTableImpl) {
			return new Messages.Options().setBatch(toRecords((LuaTable) value));
		}
		return null;
	}

	/**
	 * Entries whose key has no set field are skipped. A value with no set field is stored as null.
	 */
	private static LuaTable toTable(Messages.Batch batch) {
		LuaTable table = new LuaTableImpl();
		for (int i = 0; i < batch.getItemCount(); i++) {
			Messages.Entry entry = batch.getItem(i);
			Object key = toValue(entry.getFirst());
			if (key != null) {
				table.rawset(key, toValue(entry.getSecond()));
			}
		}
		return table;
	}

	/**
	 * Checked in this order, so if more than one field is set, the earlier one wins (batch over
	 * label, label over ratio, and so on).
	 */
	private static Object toValue(Messages.Options options) {
		if (options.hasBatch()) {
			return toTable(options.getBatch());
		} else if (options.hasLabel()) {
			return options.getLabel();
		} else if (options.hasRatio()) {
			return Double.valueOf(options.getRatio());
		} else if (options.hasEnabled()) {
			return options.isEnabled() ? Boolean.TRUE : Boolean.FALSE;
		} else if (options.hasFormat()) {
			return new ByteArray(options.getFormat().toByteArray());
		}
		return null;
	}
}
