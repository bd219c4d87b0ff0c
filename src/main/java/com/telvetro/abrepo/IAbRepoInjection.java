/*
 * Supplies the host-specific roots that AbRepoResolverHelper uses to build repository paths.
 */
package com.telvetro.abrepo;

public interface IAbRepoInjection {

    String getWebUrl();

    String getCdnUrl();

    String getLowSdkDomainId();
}
