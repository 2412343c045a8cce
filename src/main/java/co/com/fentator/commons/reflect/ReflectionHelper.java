/*
 * Sets a named field on a fixed target object by reflection and turns the checked reflection
 * failures into the unchecked ReflectionException. Each setField call builds a fresh FieldSetter
 * over the target and the chosen class, so nothing is kept between calls.
 */
package co.com.fentator.commons.reflect;

import co.com.fentator.commons.reflect.fields.FieldSetter;

/**
 * Class that wraps the calls internally to modify fields using reflection.
 */
public final class ReflectionHelper
{
    private final Object target;
    private final Class<?> targetClass;

    public ReflectionHelper(Object target)
    {
        // Uses the target's runtime class. A null target still reaches the other constructor,
        // which throws.
        this(target, target == null ? null : target.getClass());
    }

    public ReflectionHelper(Object target, Class<?> targetClass)
    {
        // Only the target is null-checked; targetClass is passed on to FieldSetter as given.
        if(target == null)
        {
            throw new NullPointerException("The instance in the ReflectionHelper cannot be null");
        }
        this.target = target;
        this.targetClass = targetClass;
    }

    public void setField(String name, Object value)
    {
        try
        {
            new FieldSetter(target, targetClass).setField(name, value);
        }
        catch ( IllegalAccessException ex )
        {
            throw new ReflectionException(ex);
        }
        catch ( NoSuchFieldException ex )
        {
            throw new ReflectionException(ex);
        }
    }
}
