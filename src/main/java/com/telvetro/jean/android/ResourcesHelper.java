/*
 * Looks up resource ids by name in the app's own package through Resources.getIdentifier, one
 * method per resource type. getIdentifier returns 0 when no resource of that type and name exists,
 * so 0 means not found. For example, GetLayoutId("main") resolves layout/main in the app package,
 * and the same name under another type is a different lookup.
 */
package com.telvetro.jean.android;

public class ResourcesHelper
{
    public static int GetLayoutId(String strResName)
    {
        return ApplicationHelper.getApp().getResources().getIdentifier(
                strResName, "layout", (ApplicationHelper.getApp().getPackageName()));
    }
    public static int GetStringId(String strResName)
    {
        return ApplicationHelper.getApp().getResources().getIdentifier(
                strResName, "string", (ApplicationHelper.getApp().getPackageName()));
    }
    public static int GetDrawableId(String strResName)
    {
        return ApplicationHelper.getApp().getResources().getIdentifier(
                strResName, "drawable", (ApplicationHelper.getApp().getPackageName()));
    }
    public static int GetStyleId(String strResName)
    {
        return ApplicationHelper.getApp().getResources().getIdentifier(
                strResName, "style", (ApplicationHelper.getApp().getPackageName()));
    }
    /**
     * The "id" type covers view ids declared in layouts.
     */
    public static int GetId(String strResName)
    {
        return ApplicationHelper.getApp().getResources().getIdentifier(
                strResName, "id", (ApplicationHelper.getApp().getPackageName()));
    }
    public static int GetColorId(String strResName)
    {
        return ApplicationHelper.getApp().getResources().getIdentifier(
                strResName, "color", (ApplicationHelper.getApp().getPackageName()));
    }
    public static int GetRawId(String strResName)
    {
        return ApplicationHelper.getApp().getResources().getIdentifier(
                strResName, "raw", (ApplicationHelper.getApp().getPackageName()));
    }
    public static int GetAnimId(String strResName)
    {
        return ApplicationHelper.getApp().getResources().getIdentifier(
                strResName, "anim", (ApplicationHelper.getApp().getPackageName()));
    }

    /**
     * Throws Resources.NotFoundException for an unknown id, including the 0 a failed GetStringId
     * returns.
     */
    public static String GetString_ById(int resId)
    {
        return ApplicationHelper.getApp().getResources().getString(resId);
    }
}
