// Stand-in for the Firebase Realtime Database (a server that can't be had here): turns what
// callers write into the tree's values (maps with sorted keys, strings, booleans, longs and
// doubles) and the tree's values back into the caller's classes, as the real client does with
// beans: public getters and fields out, setters and fields in, @Exclude left out.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {
    private Values() {
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object value) {
        return (T) value;
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && !Double.isInfinite(number) ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Character || value instanceof Enum) return value.toString();
        TreeMap<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) put(map, String.valueOf(entry.getKey()), entry.getValue());
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object item : (Collection<?>) value) put(map, String.valueOf(index++), item);
        } else {
            // An array has no getters or public fields, so it is written as null here; the real
            // client throws and asks for a List.
            for (Method method : value.getClass().getMethods()) {
                String property = property(method);
                if (property != null) put(map, property, invoke(method, value));
            }
            for (Field field : value.getClass().getFields())
                if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class))
                    put(map, field.getName(), get(field, value));
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) map.put(key, tree);
    }

    /** The property that a public getter reads, or null for any other method. */
    private static String property(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class || method.isAnnotationPresent(Exclude.class)) return null;
        String name = method.getName();
        int prefix = name.startsWith("get") ? 3 : name.startsWith("is") && method.getReturnType() == boolean.class ? 2 : 0;
        if (prefix == 0 || name.length() == prefix) return null;
        return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
    }

    static Object toPlain(Object value) {
        // A map is always given back as a Map, even when its keys are "0", "1", …; the real
        // getValue() gives a List for such array-like children.
        if (!(value instanceof Map)) return value;
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<String, Object> entry : Values.<Map<String, Object>>cast(value).entrySet())
            plain.put(entry.getKey(), toPlain(entry.getValue()));
        return plain;
    }

    static <T> T toObject(Object value, Class<T> type) {
        return cast(convert(value, type));
    }

    private static Object convert(Object value, Type type) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (value == null) return raw.isPrimitive() ? convert(0L, raw) : null;
        if (raw == Object.class) return toPlain(value);
        // Any value becomes a String or Boolean through toString(); the real mapper throws when
        // the stored type differs, such as a Long read into a String.
        if (raw == String.class) return value.toString();
        if (raw == boolean.class || raw == Boolean.class) return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        // A Long outside the int range wraps silently, and a Double is cut to a whole number; the
        // real mapper throws on a value out of the 32-bit range.
        if (raw == int.class || raw == Integer.class) return ((Number) value).intValue();
        if (raw == long.class || raw == Long.class) return ((Number) value).longValue();
        if (raw == double.class || raw == Double.class) return ((Number) value).doubleValue();
        if (raw == float.class || raw == Float.class) return ((Number) value).floatValue();
        if (raw.isEnum()) return enumValue(raw, value.toString());
        Map<String, Object> map = cast(value);
        Type[] arguments = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[] {Object.class, Object.class};
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) result.put(entry.getKey(), convert(entry.getValue(), arguments[1]));
            return result;
        }
        if (List.class.isAssignableFrom(raw)) {
            // Keys "0", "1", ... "10" are taken in number order.
            List<String> keys = new ArrayList<>(map.keySet());
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
                }
            });
            List<Object> result = new ArrayList<>();
            for (String key : keys) result.add(convert(map.get(key), arguments[0]));
            return result;
        }
        return toBean(map, raw);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    private static Object toBean(Map<String, Object> map, Class<?> type) {
        try {
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> entry : map.entrySet()) set(bean, entry.getKey(), entry.getValue());
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Class " + type.getName() + " does not define a no-argument constructor", e);
        }
    }

    private static void set(Object bean, String property, Object value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterTypes().length == 1 && !method.isAnnotationPresent(Exclude.class)) {
                method.invoke(bean, convert(value, method.getGenericParameterTypes()[0]));
                return;
            }
        }
        for (Class<?> type = bean.getClass(); type != Object.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(property);
                if (Modifier.isStatic(field.getModifiers()) || !Modifier.isPublic(field.getModifiers())) return;
                field.set(bean, convert(value, field.getGenericType()));
                return;
            } catch (NoSuchFieldException e) {
                // looked up in the superclass next
            }
        }
    }

    /** Missing values first, then booleans, numbers, strings and maps, as the real ordering. */
    static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0 || a == null) return rank;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && !(a instanceof Map)) return Values.<Comparable<Object>>cast(a).compareTo(b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    private static Object invoke(Method method, Object target) {
        try {
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
