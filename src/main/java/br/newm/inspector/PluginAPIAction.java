/*
 * An action that takes named string parameters and returns a string.
 */
package br.newm.inspector;

import java.util.Map;

public interface PluginAPIAction {
    String action(Map<String, String> params);
}
