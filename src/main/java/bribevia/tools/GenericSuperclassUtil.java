package bribevia.tools;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class GenericSuperclassUtil {
    /**
     * The class given as type argument index of clazz's generic superclass, or null where there is
     * none.
     */
    public static Class<?> getActualTypeArgument(Class<?> clazz, int index) {
        Type type = clazz.getGenericSuperclass();
        if (!(type instanceof ParameterizedType)) {
            return null;
        }
        Type[] args = ((ParameterizedType) type).getActualTypeArguments();
        if (index < 0 || index >= args.length || !(args[index] instanceof Class)) {
            return null;
        }
        return (Class<?>) args[index];
    }
}
