/*
 * Defines a generic callback that takes two values and returns nothing.
 */
package functional;

public interface BiCallback<A,B> {

    void accept(A a, B b);

}
