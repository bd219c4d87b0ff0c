/*
 * A Runnable with abstract bases: P0 takes no argument, and P1 keeps one argument in p1 for run to
 * read.
 */
package com.telvetro.jean;

public interface ParameterizedRunnable extends Runnable {
	public abstract static class P0 implements ParameterizedRunnable
	{

	}
	
	public abstract static class P1<P> implements ParameterizedRunnable
	{
		public P p1; 
		
		public P1(P p1)
		{
			this.p1=p1;
		}
	}
}
