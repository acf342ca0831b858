/*
 * Selenium helper for the product servers: knows the product's base url and reads its server
 * information through the product Gint class and its command line client.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding

class SeleniumHelperForAtlassian extends SeleniumHelper {
    protected Map serverInfo

    SeleniumHelperForAtlassian(GantBinding binding = null, Map parameters = null) {
        super(binding, parameters)
    }

    Map getServerInfo() {
        if (serverInfo == null && helper.isNotBlank(parameters.cli ?: helper.getParameterValue('cli'))) {
            serverInfo = new GintForConfluence(binding).getServerInfo(parameters.cli)
        }
        serverInfo
    }
}
