/*
 * A single method, so each implementation alone decides which paths get listed.
 */
package br.newm.inspector;

/**
 * Supplies the absolute paths of the databases the inspector may open.
 */
public interface DatabaseProvider {
    String[] databasePathList();
}
