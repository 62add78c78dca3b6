/*
 * Receives the partner-area data by calling the terms, assemblies and likely-contemplated syncs in
 * that order. All three calls run while the array is built, before any result is checked. It then
 * throws IllegalStateException on the first failed Result, naming its index (0 to 2) and its
 * message.
 */
package app.sync;

/** Test support: receives what the partner area reads, as the sync's "Termos" and "Assembleias" options do. */
public final class PartnerAreaData {
    /**
     * The private constructor leaves only the static entry point.
     */
    private PartnerAreaData() { }

    public static void receive() {
        Result[] steps = {TermosSync.sync(), AssembleiaSync.syncAssembleias(), ProvaveisContempladosSync.syncProvaveisContemplados()};
        for (int i = 0; i < steps.length; i++)
            if (!steps[i].isSuccess()) throw new IllegalStateException("sync step " + i + ": " + steps[i].getMessage());
    }
}
