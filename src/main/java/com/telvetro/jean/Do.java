/*
 * Generic callback interfaces, each with one method Do: the V types return nothing, the R types
 * return X, and the digit is the argument count from 0 to 3.
 */
package com.telvetro.jean;

public class Do {

    public interface V0 { void Do(); }
    public interface V1<R> { void Do(R r); }
    public interface V2 <R, T> { void Do(R r, T t); }
    public interface V3 <R, T, S> { void Do(R r, T t, S s); }
    
    public interface R0<X> { X Do(); }
    public interface R1<X, R> { X Do(R r); }
    public interface R2 <X, R, T> { X Do(R r, T t); }
    public interface R3 <X, R, T, S> { X Do(R r, T t, S s); }
}
