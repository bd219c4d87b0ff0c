/*
 * Sources from which AbRepoResolverHelper can resolve a remote repository root.
 */
package com.telvetro.abrepo;

public enum AbRepoRemoteType {

    ReadFromWeb,
    ReadFromCdn,
    ReadFromStreamingAssets,
}
