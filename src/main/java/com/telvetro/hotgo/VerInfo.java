/*
 * Holds a four-part version number, Inherit.App.Major.Dll, as ints. It parses the number from a
 * dotted string and prints it in short, full or aligned form. Value equality and hashing cover all
 * four parts. The static Op methods order two versions by comparing the parts left to right, so
 * Inherit outweighs App, App outweighs Major, and Major outweighs Dll.
 */
package com.telvetro.hotgo;

import com.telvetro.jean.Box;
import com.telvetro.jean.StringHelper;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class VerInfo {

    /**
     * Separator used both when printing and when Parse splits its input.
     */
    private static final char SEP = '.';

    /**
     * Format pattern from StringHelper for one field at width 3; getFullString_WithAligned repeats
     * it once per field, joined by SEP.
     */
    private static final String ALIGN_PATTERN = StringHelper.MakeIntegerAlignPattern(3);

    private int iInherit;
    private int iApp;
    private int iMajor;
    private int iDll;

    public int getInherit() {
        return this.iInherit;
    }

    public int getApp() {
        return this.iApp;
    }

    public int getMajor() {
        return this.iMajor;
    }

    public int getDll() {
        return this.iDll;
    }

    /**
     *
     * @return Inherit.App.Major
     */
    public String getShortString() {
        // Boxing the first field makes the expression start as a String. With a bare int, iInherit
        // + SEP would be int plus char and would add the numeric values instead of concatenating
        // them.
        return new Integer(this.iInherit).toString()
                        + SEP + this.iApp
                        + SEP + this.iMajor;
    }

    /**
     *
     * @return Inherit.App.Major.Dll
     */
    public String getFullString() {
        return this.getShortString() + SEP + this.iDll;
    }

    public String getFullString_WithAligned() {
        return String.format(
                ALIGN_PATTERN + SEP + ALIGN_PATTERN + SEP + ALIGN_PATTERN + SEP + ALIGN_PATTERN,
                this.iInherit
                , this.iApp
                , this.iMajor
                , this.iDll);
    }

    /**
     * Returns only the App part, so versions that differ only in Inherit, Major or Dll share a
     * version code.
     */
    public int getVersionCode() {
        return this.iApp;
    }

    /**
     *
     * @param source 4 int number in string, eg, 1.2.3.4
     */
    public static VerInfo Parse(String source) {
        // Pattern.quote keeps '.' literal, since a bare '.' in a regex matches any character.
        // Limit -1 keeps trailing empty pieces, so "1.2.3." yields an empty fourth piece and
        // parseInt throws NumberFormatException.
        String[] ss =
                source
                        .split(
                                Pattern.quote(new Character(SEP).toString()) // 可使正则表达式中，看上去像是字符的meta，变换回普通字符。
                        , -1);

        // Only pieces 0 to 3 are read: fewer than four pieces throws
        // ArrayIndexOutOfBoundsException, and extra pieces are ignored, so "1.2.3.4.5" parses as
        // 1.2.3.4.
        return new VerInfo(
                        Integer.parseInt(ss[0])
                        , Integer.parseInt(ss[1])
                        , Integer.parseInt(ss[2])
                        , Integer.parseInt(ss[3]));
    }

    public VerInfo(int iInherit, int iApp, int iMajor, int iDll) {
        super();
        this.iInherit = iInherit;
        this.iApp = iApp;
        this.iMajor = iMajor;
        this.iDll = iDll;
    }

    private VerInfo() {
    }

    @Override
    public String toString() {
        return this.getFullString();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so comparing with null gives false.
        if (!(obj instanceof VerInfo)) {
            return false;
        }

        VerInfo infoSrc = (VerInfo) obj;
        return (this.iInherit == infoSrc.iInherit)
                && (this.iApp == infoSrc.iApp)
                && (this.iMajor == infoSrc.iMajor)
                && (this.iDll == infoSrc.iDll);
    }

    @Override
    public int hashCode() {
        // Folds the four parts into one int in a fixed order. Integer.hashCode is the value itself
        // and overflow wraps. Since only the fields that equals checks are used, equal versions
        // hash alike.
        return ((((678354441) * -1521134295 + new Integer(iInherit).hashCode()) * -1521134295 + new Integer(iApp).hashCode()) * -1521134295 + new Integer(iMajor).hashCode()) * -1521134295 + new Integer(iDll).hashCode();
    }

    // region operator

    public static boolean OpEquality(VerInfo verInfo1, VerInfo verInfo2) {
        return verInfo1.equals(verInfo2);
    }

    public static boolean OpInequality(VerInfo verInfo1, VerInfo verInfo2) {
        return !OpEquality(verInfo1, verInfo2);
    }

    public static boolean OpGreaterThan(VerInfo fromVerInfo, VerInfo toVerInfo) {
        ArrayList<Box.B2<Integer, Integer>> pairs = new ArrayList<Box.B2<Integer, Integer>>();
        pairs.add(new Box.B2<Integer, Integer>(fromVerInfo.iInherit, toVerInfo.iInherit));
        pairs.add(new Box.B2<Integer, Integer>(fromVerInfo.iApp, toVerInfo.iApp));
        pairs.add(new Box.B2<Integer, Integer>(fromVerInfo.iMajor, toVerInfo.iMajor));
        pairs.add(new Box.B2<Integer, Integer>(fromVerInfo.iDll, toVerInfo.iDll));

        for (Box.B2<Integer, Integer> ver : pairs) {
            Integer fromValue = ver.a;
            Integer toValue = ver.b;
            if (fromValue > toValue) {
                return true;
            }
            else if (fromValue < toValue) {
                return false;
            }
        }

        // All four parts are equal, which counts as not greater.
        return false;
    }

    public static boolean OpGreaterThanOrEqual(VerInfo fromVerInfo, VerInfo toVerInfo) {
        return OpEquality(fromVerInfo, toVerInfo) || OpGreaterThan(fromVerInfo, toVerInfo);
    }

    public static boolean OpLessThan(VerInfo fromVerInfo, VerInfo toVerInfo) {
        // Complement of greater-or-equal; because the parts give a total order, this is a strict
        // less-than.
        return !OpGreaterThanOrEqual(fromVerInfo, toVerInfo);
    }

    public static boolean OpLessThanOrEqual(VerInfo fromVerInfo, VerInfo toVerInfo) {
        return (!OpGreaterThan(fromVerInfo, toVerInfo));
    }

    @Override
    public VerInfo clone() {
        // Uses the private no-argument constructor and copies each field; all fields are ints, so
        // the copy shares no state with the original.
        VerInfo verInfo = new VerInfo();
        verInfo.iInherit = this.iInherit;
        verInfo.iApp = this.iApp;
        verInfo.iMajor = this.iMajor;
        verInfo.iDll = this.iDll;
        return verInfo;
    }

    // endregion operator

}
