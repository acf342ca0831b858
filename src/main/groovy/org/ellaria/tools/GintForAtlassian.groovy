/*
 * Base for the product Gint classes: finds the product command line client and hands the
 * command generator its parameters.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding

class GintForAtlassian extends Gint {

    GintForAtlassian(GantBinding binding, Map parameters = null) {
        super(binding, parameters)
    }

    String getCli(def inCli = null) {
        return helper.getWithExtendedLookup(inCli ?: helper.getParameterValue('cli'), 'cli', 'atlassian')
    }

    def getCmdGeneratorParameters() {
        return [cli: getCli()]
    }
}
