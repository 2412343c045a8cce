/*
 * Sets a field of a target object by name, private fields included. The field is looked up among
 * the fields that FieldCollector gathers for the target class.
 */
package co.com.fentator.commons.reflect.fields;

import java.lang.reflect.Field;

public class FieldSetter
{
    private final Object target;
    private final Class<?> targetClass;

    public FieldSetter(final Object target, final Class<?> targetClass)
    {
        this.target = target;
        this.targetClass = targetClass;
    }

    public void setField(final String name, final Object value)
        throws IllegalAccessException, NoSuchFieldException
    {
        for ( Field field : new FieldCollector(targetClass).getFields() )
        {
            if ( field.getName().equals(name) )
            {
                field.setAccessible(true);
                field.set(target, value);
                return;
            }
        }
        throw new NoSuchFieldException(name);
    }
}
