/*
 * Turns an annotation on a class or a field into a map from element name to value. Both public
 * entry points go through one shared reflective reader, which returns null when the element lacks
 * the annotation and fills the map otherwise.
 */
package com.zaldedor.annations;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Reads the values of an annotation into a map keyed by element name. Elements left out where the
 * annotation is written come with their defaults.
 */
public class AnnotationReader {

    private AnnotationReader() {
    }

    /**
     * @return the values of the annotation on the class, or null when the class does not carry it
     */
    public static HashMap<String, Object> readAnnotionsFromClass(final Class<?> clazz,
            final Class<? extends Annotation> annotationClass) {
        return readAnnotions(clazz, annotationClass);
    }

    /**
     * @return the values of the annotation on the field, or null when the field does not carry it
     */
    public static HashMap<String, Object> readAnnotionsFromField(final Field field,
            final Class<? extends Annotation> annotationClass) {
        return readAnnotions(field, annotationClass);
    }

    private static HashMap<String, Object> readAnnotions(final AnnotatedElement element,
            final Class<? extends Annotation> annotationClass) {
        Annotation annotation = element.getAnnotation(annotationClass);
        if (annotation == null) {
            return null;
        }
        HashMap<String, Object> ret = new HashMap<String, Object>();
        // The declared methods of an annotation type are its elements. Invoking one on the
        // instance yields the written value or, if none was written, the default; an unwritten
        // element with default 0 maps to 0.
        for (Method method : annotationClass.getDeclaredMethods()) {
            try {
                ret.put(method.getName(), method.invoke(annotation));
            } catch (Exception e) {
                // A failing element is not skipped: the whole call fails, with the element name in
                // the message.
                throw new IllegalStateException("Cannot read " + method.getName() + " of " + annotation, e);
            }
        }
        return ret;
    }
}
