/*
 * Generic holders for one, two or three values in public mutable fields, with value-based equals
 * and hashCode; the two- and three-value forms also have a toString. Each holder lists its fields
 * through getAllParamList, which the shared getParam_ByClass scans to return the first value of an
 * exact class. Equality needs the same holder class and pairwise equal fields, with two nulls
 * counted as equal.
 */
package com.telvetro.jean;

import java.util.Arrays;
import java.util.List;

public class Box {

    /**
     * Base class that lets any holder be searched by value type through getAllParamList.
     */
    public abstract static class BoxAbstract {

        abstract public List<Object> getAllParamList();

        @SuppressWarnings("unchecked")
        public <P> P getParam_ByClass(Class<P> cls) {
            List<Object> objectList = this.getAllParamList();
            for (Object o : objectList) {
                // Matches the exact runtime class only, so a subclass instance does not match a
                // search for its parent class. The first match in field order wins, and a null
                // value reached before a match throws NullPointerException from getClass.
                if (o.getClass().equals(cls)) {
                    return (P) o;
                }
            }

            // No held value has exactly that class.
            return null;
        }

    }

    public static final class B1<R>
            extends BoxAbstract {
        public B1() {
        }

        public B1(R a) {
            this.content = a;
        }

        public R content;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // 31-based hash with null counted as 0, so a B1 with null content hashes to 31.
            result = prime * result + ((content == null) ? 0 : content.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // getClass rather than instanceof, so holders of different sizes are never equal.
            if (getClass() != obj.getClass())
                return false;
            B1 other = (B1) obj;
            if (content == null) {
                if (other.content != null)
                    return false;
            } else if (!content.equals(other.content))
                return false;
            return true;
        }

        @Override
        public List<Object> getAllParamList() {
            // Arrays.asList gives a fixed-size list of the field values at call time; later
            // changes to the field are not reflected in it.
            return Arrays.asList(
                    this.content);
        }
    }

    public static final class B2<R, S>
            extends BoxAbstract {
        public B2() {
        }

        public B2(R a, S b) {
            this.a = a;
            this.b = b;
        }

        /**
         * Reassigning a or b after the holder is used as a hash key changes its hashCode.
         */
        public R a;
        public S b;

        public String toString() {
            return "a: " + a + ", b: " + b;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // For example, a = Integer 1 and b = null gives (31 + 1) * 31 + 0 = 992.
            result = prime * result + ((a == null) ? 0 : a.hashCode());
            result = prime * result + ((b == null) ? 0 : b.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            B2 other = (B2) obj;
            if (a == null) {
                if (other.a != null)
                    return false;
            } else if (!a.equals(other.a))
                return false;
            if (b == null) {
                if (other.b != null)
                    return false;
            } else if (!b.equals(other.b))
                return false;
            return true;
        }

        @Override
        public List<Object> getAllParamList() {
            // The order a, b is the order in which getParam_ByClass searches.
            return Arrays.asList(
                    this.a
                    , this.b);
        }
    }

    public static final class B3<R, S, T>
            extends BoxAbstract {
        public B3() {
        }

        public B3(R a, S b, T c) {
            this.a = a;
            this.b = b;
            this.c = c;
        }

        public R a;
        public S b;
        public T c;

        public String toString() {
            return "a: " + a + ", b: " + b + ", c: " + c;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((a == null) ? 0 : a.hashCode());
            result = prime * result + ((b == null) ? 0 : b.hashCode());
            // Same scheme as B2, extended by one step for c.
            result = prime * result + ((c == null) ? 0 : c.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            B3 other = (B3) obj;
            if (a == null) {
                if (other.a != null)
                    return false;
            } else if (!a.equals(other.a))
                return false;
            if (b == null) {
                if (other.b != null)
                    return false;
            } else if (!b.equals(other.b))
                return false;
            if (c == null) {
                if (other.c != null)
                    return false;
            } else if (!c.equals(other.c))
                return false;
            return true;
        }

        @Override
        public List<Object> getAllParamList() {
            return Arrays.asList(
                    this.a
                    , this.b
                    , this.c);
        }
    }

}
