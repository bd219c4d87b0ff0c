/*
 * Holds the path segment names that AbRepoResolverHelper joins into repository paths ending in
 * repo/android.
 */
package com.telvetro.abrepo;

public class AbRepoConst {

    /**AbRepo的根目录名称*/
    public static final String SUB_ROOT_DIR = "AbRepo";

    /**当前平台的目录名称.*/
    public static final String Os = "android";

    /**AbRepo根目录下的repo目录名称.*/
    public static final String RepoDir = "repo";
}
