/*
 * Runs CidadeSyncJob through DbTransaction.runNamedOnThread under the name getCidades.
 */
package app.sync;

class CidadeSync {
    static Result sync() {
        return DbTransaction.runNamedOnThread("getCidades", new CidadeSyncJob());
    }
}
