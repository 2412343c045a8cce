/*
 * Gathers the fields of a class once, at construction: all of its own declared fields, plus the
 * non-private fields of its superclasses. The walk goes up until it reaches a platform package or
 * the top of the hierarchy. The result lives in a TreeSet ordered by FieldComparator, so getFields
 * returns the fields sorted by name and then by type.
 */
package co.com.fentator.commons.reflect.fields;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * Package-private utility class. This utility class scans available fields and
 * organizes them into a TreeSet. <br/>
 */
class FieldCollector
{
    /**
     * The set compares by name and type. A superclass field with the same name and type as one
     * already added is therefore dropped, and the subclass's own field wins because it is added
     * first.
     */
    private final Set<Field> fields = new TreeSet<>(new FieldComparator());
    private final Class clazz;


    FieldCollector(final Class clazz)
    {
        this.clazz = clazz;
        collectFields();
    }


    private
    void collectFields()
    {
        /* Collect all the declared fields */
        fields.addAll(Arrays.asList(clazz.getDeclaredFields()));

        /* Collect the non-private inherited fields, skipping "java.*" and similar classes */
        collectInheritedFields(clazz.getSuperclass());
    }


    private
    void collectInheritedFields(final Class<?> inheritedClass)
    {
        if ( inheritedClass == null )
        {
            return;
        }

        String className = inheritedClass.getName();
        // Stops the walk at the first superclass in a java, javax, sun or sunw package; no fields
        // from it or its ancestors are collected.
        if ( startsWithAny(className, "java.", "javax.", "sun.", "sunw.") )
        {
            return;
        }

        Field[] declaredFields = inheritedClass.getDeclaredFields();
        for ( Field field : declaredFields )
        {
            // Private superclass fields are skipped; package-private, protected and public ones
            // are kept.
            if ( !Modifier.isPrivate(field.getModifiers()) )
            {
                fields.add(field);
            }
        }

        collectInheritedFields(inheritedClass.getSuperclass());
    }


    private
    boolean startsWithAny(final String className, final String ... packages)
    {
        for ( String prefix : packages )
        {
            if ( className.startsWith(prefix) )
            {
                return true;
            }
        }
        return false;
    }


    Set<Field> getFields()
    {
        // Returns the live set rather than a copy, so changes made by the caller affect this
        // collector.
        return fields;
    }
}
