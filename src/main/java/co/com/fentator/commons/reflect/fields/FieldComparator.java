/*
 * Orders Field objects by name, then by the fully qualified name of their type. This gives
 * FieldCollector's TreeSet a total order in which two fields count as equal only when both match.
 */
package co.com.fentator.commons.reflect.fields;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
 * Compares two fields based on their name and type. <br/>
 * <h3>Dependencies</h3>
 * java.lang.reflect.Field
 *
 */
class FieldComparator
    implements Comparator
{
    public
    int compare(final Object obj1, final Object obj2)
    {
        // Raw Comparator entry point; a non-Field argument fails with ClassCastException.
        return compareFields((Field)obj1, (Field)obj2);
    }


    public
    int compareFields(final Field field1, final Field field2)
    {
        int result = field1.getName().compareTo(field2.getName());
        if ( result != 0 )
        {
            return result;
        }

        return field1.getType().getName().compareTo(field2.getType().getName());
    }
}
