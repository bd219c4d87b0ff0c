package com.telvetro.hotgo;

/**
 *  check var item
 *
 */
public class CheckVarItem {

    /**
     *  variable id
     */
    public String id;

    /**
     * build time version
     */
    public String buildtime_version;

    /**
     * domain id
     */
    public String domain_id;
}
