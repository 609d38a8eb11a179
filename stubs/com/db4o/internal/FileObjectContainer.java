/*
 * Stand-in for db4o's embedded file container (db4o is served by no registry). A small object
 * store: each stored object is kept as its class name and the values of its fields (String,
 * primitives and their wrappers; static and transient fields are skipped), read and written by
 * reflection, so stored classes need a no-argument constructor but need not be Serializable. The
 * committed records are written to one file in a format of this stand-in.
 * As in db4o, objects that this session stored or handed out are known by identity until close():
 * store inserts an unknown object and updates a known one, delete removes a known one (an unknown
 * one is ignored), and queries hand back the same instance for an object already loaded. Changes
 * are seen by this session at once and reach the file on commit() or close(); rollback() drops
 * them (objects in memory keep their values).
 */
package com.db4o.internal;

import com.db4o.ObjectSet;
import com.db4o.ext.ExtObjectContainer;
import com.db4o.query.Constraint;
import com.db4o.query.Predicate;
import com.db4o.query.Query;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileObjectContainer implements ExtObjectContainer {

	private static final String MAGIC = "db4o-standin";

	private static final int VERSION = 1;

	private static final Set<Class<?>> STORABLE = new HashSet<Class<?>>(Arrays.<Class<?>> asList(String.class,
			Integer.class, Long.class, Short.class, Byte.class, Double.class, Float.class, Boolean.class,
			Character.class));

	private final File file;

	/** Records as last committed, by id in storage order. */
	private Map<Long, Record> committed = new LinkedHashMap<Long, Record>();

	/** Records as this session sees them. */
	private Map<Long, Record> working;

	private long nextId = 1;

	private final Map<Object, Long> ids = new IdentityHashMap<Object, Long>();

	private final Map<Long, Object> objects = new HashMap<Long, Object>();

	private boolean closed;

	public FileObjectContainer(String path) {
		file = new File(path);
		if (file.exists()) {
			read();
		} else {
			write(committed);
		}
		working = new LinkedHashMap<Long, Record>(committed);
	}

	@Override
	public synchronized ExtObjectContainer ext() {
		return this;
	}

	@Override
	public synchronized boolean isClosed() {
		return closed;
	}

	@Override
	public synchronized <T> ObjectSet<T> query(Class<T> clazz) {
		checkOpen();
		return objectsOf(select(clazz, null));
	}

	@Override
	public synchronized <T> ObjectSet<T> queryByExample(Object template) {
		checkOpen();
		return objectsOf(select(template == null ? Object.class : template.getClass(), template));
	}

	@Override
	public synchronized Query query() {
		checkOpen();
		return new SodaQuery();
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <T> ObjectSet<T> query(Predicate<T> predicate) {
		checkOpen();
		ResultSet<T> result = new ResultSet<T>();
		ObjectSet<T> candidates = objectsOf(select(predicate.extentType(), null));
		for (T candidate : candidates) {
			if (predicate.match(candidate)) {
				result.add(candidate);
			}
		}
		return result;
	}

	@Override
	public synchronized void store(Object obj) {
		checkOpen();
		Record record = snapshot(obj);
		Long id = ids.get(obj);
		if (id == null) {
			id = nextId++;
			ids.put(obj, id);
			objects.put(id, obj);
		}
		working.put(id, record);
	}

	@Override
	public synchronized void delete(Object obj) {
		checkOpen();
		Long id = ids.remove(obj);
		if (id != null) {
			objects.remove(id);
			working.remove(id);
		}
	}

	@Override
	public synchronized void commit() {
		checkOpen();
		write(working);
		committed = new LinkedHashMap<Long, Record>(working);
	}

	@Override
	public synchronized void rollback() {
		checkOpen();
		working = new LinkedHashMap<Long, Record>(committed);
		Iterator<Map.Entry<Long, Object>> it = objects.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, Object> entry = it.next();
			if (!working.containsKey(entry.getKey())) {
				ids.remove(entry.getValue());
				it.remove();
			}
		}
	}

	@Override
	public synchronized boolean close() {
		if (closed) {
			return false;
		}
		commit();
		closed = true;
		ids.clear();
		objects.clear();
		return true;
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("the object container of " + file + " is closed");
		}
	}

	/**
	 * Ids of the records whose class is extent or a subclass of it and that match the example, if
	 * one is given, in storage order.
	 */
	private List<Long> select(Class<?> extent, Object example) {
		ClassLoader loader = loaderFor(extent);
		List<Long> result = new ArrayList<Long>();
		for (Map.Entry<Long, Record> entry : working.entrySet()) {
			Class<?> cls = classOf(entry.getValue().className, loader);
			if (cls != null && extent.isAssignableFrom(cls)
					&& (example == null || matches(example, entry.getValue()))) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	/**
	 * Every field of the example that is not null, and for primitives not zero or false, must
	 * equal the stored value.
	 */
	private static boolean matches(Object example, Record record) {
		for (Field f : fields(example.getClass())) {
			Object value = valueOf(f, example);
			if (value == null || (f.getType().isPrimitive() && isDefault(value))) {
				continue;
			}
			if (!value.equals(record.values.get(f.getName()))) {
				return false;
			}
		}
		return true;
	}

	private static boolean isDefault(Object value) {
		if (value instanceof Boolean) {
			return !((Boolean) value);
		}
		if (value instanceof Character) {
			return (Character) value == 0;
		}
		return ((Number) value).doubleValue() == 0;
	}

	@SuppressWarnings("unchecked")
	private <T> ObjectSet<T> objectsOf(List<Long> recordIds) {
		ResultSet<T> result = new ResultSet<T>();
		for (Long id : recordIds) {
			Object obj = objects.get(id);
			if (obj == null) {
				obj = instantiate(working.get(id));
				ids.put(obj, id);
				objects.put(id, obj);
			}
			result.add((T) obj);
		}
		return result;
	}

	private Object instantiate(Record record) {
		try {
			Class<?> cls = Class.forName(record.className, true, loaderFor(getClass()));
			Constructor<?> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object obj = constructor.newInstance();
			for (Field f : fields(cls)) {
				if (record.values.containsKey(f.getName())) {
					f.set(obj, record.values.get(f.getName()));
				}
			}
			return obj;
		} catch (Exception e) {
			throw new IllegalStateException("cannot load a stored " + record.className, e);
		}
	}

	private static Record snapshot(Object obj) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Field f : fields(obj.getClass())) {
			Object value = valueOf(f, obj);
			if (value != null && !STORABLE.contains(value.getClass())) {
				throw new IllegalArgumentException("only String and primitive fields can be stored: " + f);
			}
			values.put(f.getName(), value);
		}
		return new Record(obj.getClass().getName(), values);
	}

	/**
	 * Non-static, non-transient fields of the class and its superclasses; a name already found in a
	 * subclass hides the superclass field.
	 */
	private static List<Field> fields(Class<?> cls) {
		List<Field> result = new ArrayList<Field>();
		Set<String> names = new HashSet<String>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int modifiers = f.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || f.isSynthetic()
						|| !names.add(f.getName())) {
					continue;
				}
				f.setAccessible(true);
				result.add(f);
			}
		}
		return result;
	}

	private static Object valueOf(Field f, Object obj) {
		try {
			return f.get(obj);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ClassLoader loaderFor(Class<?> cls) {
		ClassLoader loader = cls.getClassLoader();
		return loader != null ? loader : FileObjectContainer.class.getClassLoader();
	}

	private static Class<?> classOf(String className, ClassLoader loader) {
		try {
			return Class.forName(className, false, loader);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private synchronized <T> ObjectSet<T> execute(SodaQuery root) {
		checkOpen();
		Class<?> extent = Object.class;
		Object example = null;
		if (root.constraint instanceof Class) {
			extent = (Class<?>) root.constraint;
		} else if (root.constraint != null) {
			extent = root.constraint.getClass();
			example = root.constraint;
		}
		List<Long> result = select(extent, example);
		for (Map.Entry<String, Object> fc : root.fieldConstraints.entrySet()) {
			Iterator<Long> it = result.iterator();
			while (it.hasNext()) {
				Object stored = working.get(it.next()).values.get(fc.getKey());
				if (fc.getValue() == null ? stored != null : !fc.getValue().equals(stored)) {
					it.remove();
				}
			}
		}
		if (root.orderField != null) {
			final String field = root.orderField;
			final boolean descending = root.descending;
			Collections.sort(result, new Comparator<Long>() {
				@Override
				public int compare(Long a, Long b) {
					Comparable x = (Comparable) working.get(a).values.get(field);
					Comparable y = (Comparable) working.get(b).values.get(field);
					int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
					return descending ? -c : c;
				}
			});
		}
		return objectsOf(result);
	}

	private void read() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				if (!MAGIC.equals(in.readUTF()) || in.readInt() != VERSION) {
					throw new IllegalStateException(file + " is not a store of this stand-in");
				}
				nextId = in.readLong();
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					long id = in.readLong();
					String className = in.readUTF();
					int fieldCount = in.readInt();
					Map<String, Object> values = new LinkedHashMap<String, Object>();
					for (int j = 0; j < fieldCount; j++) {
						String name = in.readUTF();
						values.put(name, readValue(in));
					}
					committed.put(id, new Record(className, values));
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
	}

	/**
	 * Writes to a temporary file that then replaces the store, so a failed write leaves the last
	 * commit in place.
	 */
	private void write(Map<Long, Record> records) {
		File tmp = new File(file.getPath() + ".tmp");
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
			try {
				out.writeUTF(MAGIC);
				out.writeInt(VERSION);
				out.writeLong(nextId);
				out.writeInt(records.size());
				for (Map.Entry<Long, Record> entry : records.entrySet()) {
					out.writeLong(entry.getKey());
					out.writeUTF(entry.getValue().className);
					out.writeInt(entry.getValue().values.size());
					for (Map.Entry<String, Object> value : entry.getValue().values.entrySet()) {
						out.writeUTF(value.getKey());
						writeValue(out, value.getValue());
					}
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + file, e);
		}
		if (!tmp.renameTo(file)) {
			throw new IllegalStateException("cannot replace " + file);
		}
	}

	private static void writeValue(DataOutputStream out, Object value) throws IOException {
		if (value == null) {
			out.writeByte('N');
		} else if (value instanceof String) {
			byte[] bytes = ((String) value).getBytes("UTF-8");
			out.writeByte('T');
			out.writeInt(bytes.length);
			out.write(bytes);
		} else if (value instanceof Integer) {
			out.writeByte('I');
			out.writeInt((Integer) value);
		} else if (value instanceof Long) {
			out.writeByte('J');
			out.writeLong((Long) value);
		} else if (value instanceof Short) {
			out.writeByte('S');
			out.writeShort((Short) value);
		} else if (value instanceof Byte) {
			out.writeByte('B');
			out.writeByte((Byte) value);
		} else if (value instanceof Double) {
			out.writeByte('D');
			out.writeDouble((Double) value);
		} else if (value instanceof Float) {
			out.writeByte('F');
			out.writeFloat((Float) value);
		} else if (value instanceof Boolean) {
			out.writeByte('Z');
			out.writeBoolean((Boolean) value);
		} else {
			out.writeByte('C');
			out.writeChar((Character) value);
		}
	}

	private static Object readValue(DataInputStream in) throws IOException {
		int tag = in.readByte();
		switch (tag) {
		case 'N':
			return null;
		case 'T':
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return new String(bytes, "UTF-8");
		case 'I':
			return in.readInt();
		case 'J':
			return in.readLong();
		case 'S':
			return in.readShort();
		case 'B':
			return in.readByte();
		case 'D':
			return in.readDouble();
		case 'F':
			return in.readFloat();
		case 'Z':
			return in.readBoolean();
		case 'C':
			return in.readChar();
		default:
			throw new IOException("unknown value tag " + tag);
		}
	}

	/** One stored object: its class name and field values. Never changed once made. */
	private static final class Record {
		final String className;

		final Map<String, Object> values;

		Record(String className, Map<String, Object> values) {
			this.className = className;
			this.values = values;
		}
	}

	private static final class ResultSet<T> extends ArrayList<T> implements ObjectSet<T> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * The root holds the class or example constraint, the field constraints and the ordering; a
	 * node made by descend names one field and writes into its root.
	 */
	private final class SodaQuery implements Query {
		private final SodaQuery root;

		private final String field;

		private Object constraint;

		private final Map<String, Object> fieldConstraints = new LinkedHashMap<String, Object>();

		private String orderField;

		private boolean descending;

		SodaQuery() {
			this.root = this;
			this.field = null;
		}

		SodaQuery(SodaQuery root, String field) {
			this.root = root;
			this.field = field;
		}

		@Override
		public Constraint constrain(Object value) {
			if (field == null) {
				root.constraint = value;
			} else {
				root.fieldConstraints.put(field, value);
			}
			return new Constraint() {
			};
		}

		@Override
		public Query descend(String fieldName) {
			return new SodaQuery(root, fieldName);
		}

		@Override
		public Query orderAscending() {
			root.orderField = field;
			root.descending = false;
			return this;
		}

		@Override
		public Query orderDescending() {
			root.orderField = field;
			root.descending = true;
			return this;
		}

		@Override
		public <T> ObjectSet<T> execute() {
			return FileObjectContainer.this.execute(root);
		}
	}
}
