package unnamed;

/**
 * Implementations decide what passing means; the caller only sees true or false.
 */
public interface ObjectTest
{
    /**
     * Tests whether the supplied <code>Object</code> matches some
     * condition.
     * @return true if <code>obj</code> passes the test(s), false otherwise
     */
    public boolean test(Object obj);
}
