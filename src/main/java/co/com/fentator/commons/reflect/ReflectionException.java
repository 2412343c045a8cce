/*
 * Unchecked wrapper that carries a checked reflection exception as its cause, so callers need no
 * throws clause.
 */
package co.com.fentator.commons.reflect;

/**
 * Exception thrown when the field could not be found or fails reflection for some other way.
 */
public class ReflectionException
    extends RuntimeException
{
    public ReflectionException(Exception ex)
    {
        super(ex);
    }
}
