package org.eclipse.lemminx.commons.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lsp4j.ConfigurationItem;
import org.eclipse.lsp4j.ConfigurationParams;

/**
 * Represents a configuration field annotated with {@link Scope}.
 *
 * Fields can be either direct or in a nested configuration class. The section
 * path string is always simple concatenation of parent prefix + field name.
 */
public class ConfigurationField {

	/**
	 * Failures while resolving a parent object or writing a field are logged here as warnings and
	 * never rethrown.
	 */
	private static final Logger LOGGER = Logger.getLogger(ConfigurationField.class.getName());

	/**
	 * Null when the leaf is declared on the root class itself; otherwise the dotted path of field
	 * names from the root to the object that owns the leaf, e.g. "a.b".
	 */
	private final String parentFieldName;
	private final Field leafField;
	private final String section;

	private ConfigurationField(String parentFieldName, Field leafField, String section) {
		this.parentFieldName = parentFieldName;
		this.leafField = leafField;
		this.section = section;
	}

	public String getSection() {
		return section;
	}

	/**
	 * Collects all {@link Field} classes annotated with {@link Scope} from the provided class (including
	 * fields from the parent classes; non-leaf fields are navigated recursively to get the configurations
	 * that have a {@link Scope}).
	 *
	 * @param clazz class where to collect the information from.
	 * @param prefix prefix used to compute the section path.
	 * @return immutable list that contains {@link Field} classes alongside their
	 * 			configuration section
	 */
	public static List<ConfigurationField> computeConfigurationFields(Class<?> clazz, String prefix) {
		List<ConfigurationField> fields = new ArrayList<>();
		collectFields(clazz, prefix, null, fields);
		return Collections.unmodifiableList(fields);
	}

	private static void collectFields(Class<?> clazz, String prefix, String parentFieldName, List<ConfigurationField> result) {
		Class<?> c = clazz;
		// Walks the superclass chain so inherited fields count too, stopping before Object.
		while (c != null && c != Object.class) {
			for (Field field : c.getDeclaredFields()) {
				// Static and transient fields are neither collected nor descended into.
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
					continue;
				}
				// Made accessible once here, so later get and set calls on private fields succeed
				// without repeating it.
				field.setAccessible(true);
				if (field.isAnnotationPresent(Scope.class)) {
					// The prefix already ends with a dot for nested fields, e.g. prefix "a." and
					// field "b" give section "a.b".
					result.add(new ConfigurationField(parentFieldName, field, prefix + field.getName()));
				} else if (!isLeafType(field.getType())) {
					// Any unannotated field of a non-leaf type is treated as a nested
					// configuration object and scanned with its path as parent.
					collectFields(field.getType(), prefix + field.getName() + ".",
							parentFieldName == null ? field.getName() : parentFieldName + "." + field.getName(), result);
				}
			}
			c = c.getSuperclass();
		}
	}

	/**
	 * Types treated as plain values; every other type is descended into when it carries no Scope
	 * annotation.
	 */
	private static boolean isLeafType(Class<?> type) {
		return type.isPrimitive()
				|| type == String.class
				|| type == Boolean.class
				|| type == Integer.class
				|| type == List.class
				|| type.isEnum();
	}

	/**
	 * Creates the {@link ConfigurationParams} with one {@link ConfigurationItem} per
	 * {@link ConfigurationField}, scoped to the given resource URI.
	 */
	public static ConfigurationParams createConfigurationParams(String scopeUri, List<ConfigurationField> fields) {
		// Items keep the order of the fields, which applyConfigurationResults relies on to pair
		// each result with its field by index.
		List<ConfigurationItem> items = new ArrayList<>(fields.size());
		for (ConfigurationField cf : fields) {
			ConfigurationItem item = new ConfigurationItem();
			item.setScopeUri(scopeUri);
			item.setSection(cf.section);
			items.add(item);
		}
		return new ConfigurationParams(items);

	}

	/**
	 * Applies the {@link ConfigurationField} classes by using the results of the
	 * {@link ConfigurationParams} computed in {@link #createConfigurationParams}.
	 *
	 * @param root root object containing the fields
	 * @param fields list of configuration fields
	 * @param results results from client (same ordering of the fields)
	 */
	public static void applyConfigurationResults(Object root, List<ConfigurationField> fields, List<Object> results) {
		// Holds each nested object so it is read from root once per call. A null from the lookup
		// is not stored, so a failing parent is retried for each of its fields.
		Map<String, Object> targetCache = new HashMap<>();
		// Stops at the shorter list; extra results or fields are ignored.
		for (int i = 0; i < fields.size() && i < results.size(); i++) {
			Object value = results.get(i);
			// A null result leaves the field's current value untouched.
			if (value == null) {
				continue;
			}
			ConfigurationField cf = fields.get(i);
			try {
				Object target = root;
				if (cf.parentFieldName != null) {
					target = targetCache.computeIfAbsent(cf.parentFieldName, name -> {
						try {
							return getParent(root, name);
						} catch (Exception e) {
							LOGGER.log(Level.WARNING, "Cannot find parent field '" + name + "'.", e);
							return null;
						}
					});
					// The parent is missing or holds null, so there is no object to set the leaf
					// on.
					if (target == null) {
						continue;
					}
				}
				setFieldValue(target, cf.leafField, value);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Error setting configuration field '" + cf.section + "'.", e);
			}
		}
	}

	/**
	 * Checks whether two objects have the same values for the given configuration fields.
	 *
	 * @param a first object
	 * @param b second object
	 * @param fields list of configuration fields to compare
	 * @return true if all fields have the same values
	 */
	public static boolean haveSameValues(Object a, Object b, List<ConfigurationField> fields) {
		// Each entry holds the nested object of a at index 0 and of b at index 1.
		Map<String, Object[]> targetCache = new HashMap<>();
		for (ConfigurationField cf : fields) {
			try {
				Object targetA = a;
				Object targetB = b;
				if (cf.parentFieldName != null) {
					Object[] cached = targetCache.computeIfAbsent(cf.parentFieldName, name -> {
						try {
							return new Object[]{getParent(a, name), getParent(b, name)};
						} catch (Exception e) {
							return null;
						}
					});
					// Any failure to resolve a parent counts as a difference.
					if (cached == null) {
						return false;
					}
					targetA = cached[0];
					targetB = cached[1];
				}
				Object v1 = cf.leafField.get(targetA);
				Object v2 = cf.leafField.get(targetB);
				// Objects.equals treats two nulls as equal; for lists this compares element by
				// element.
				if (!Objects.equals(v1, v2)) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the object at the given dotted path of field names below the root, or null when a
	 * field on the way holds null.
	 */
	private static Object getParent(Object root, String path) throws Exception {
		Object target = root;
		for (String name : path.split("\\.")) {
			if (target == null) {
				return null;
			}
			Field f = findField(target.getClass(), name);
			f.setAccessible(true);
			target = f.get(target);
		}
		return target;
	}

	/**
	 * Finds a field by name in the given class or its superclasses.
	 */
	private static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
		// The nearest declaration wins, so a subclass field hides a superclass field of the same
		// name.
		Class<?> c = clazz;
		while (c != null && c != Object.class) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Set the value of the field of the target object with the given value.
	 *
	 * @param target owner of the field
	 * @param field field to set (must already be accessible)
	 * @param value value to set (JsonPrimitive, JsonArray, or native type)
	 */
	private static void setFieldValue(Object target, Field field, Object value) throws Exception {
		Class<?> type = field.getType();
		// Converted according to the field's declared type; a field of any other type is left
		// unchanged. A value that cannot convert throws, and the caller logs it.
		if (value instanceof JsonPrimitive) {
			JsonPrimitive jp = (JsonPrimitive) value;
			if (type == boolean.class) {
				field.setBoolean(target, jp.getAsBoolean());
			} else if (type == Boolean.class) {
				field.set(target, jp.getAsBoolean());
			} else if (type == int.class) {
				field.setInt(target, jp.getAsInt());
			} else if (type == Integer.class) {
				field.set(target, jp.getAsInt());
			} else if (type == String.class) {
				field.set(target, jp.getAsString());
			}
		} else if (value instanceof JsonArray && type == List.class) {
			JsonArray arr = (JsonArray) value;
			// Every element becomes a String whatever the list's declared element type; a nested
			// array or object element makes getAsString throw.
			List<String> list = new ArrayList<>(arr.size());
			for (int j = 0; j < arr.size(); j++) {
				list.add(arr.get(j).getAsString());
			}
			field.set(target, list);
		} else if (value instanceof Boolean && (type == boolean.class || type == Boolean.class)) {
			field.set(target, value);
		} else if (value instanceof Number && (type == int.class || type == Integer.class)) {
			// Narrowed with intValue, so 2.9 becomes 2.
			field.set(target, ((Number) value).intValue());
		} else if (value instanceof String && type == String.class) {
			field.set(target, value);
		} else if (value instanceof List && type == List.class) {
			// The list is stored as given.
			field.set(target, value);
		}
	}
}
