/*
 * Receives the lists of a full sync by calling each sync step in array order. All 21 steps run
 * while the array is built, so a failure does not stop the later ones. Afterwards it throws
 * IllegalStateException on the first failed Result, giving its position and message.
 */
package app.sync;

/** Test support: receives the lists of a full sync (SyncManager.runFullSync's steps) from the replacement. */
public final class ReceivedData {
    private ReceivedData() { }

    public static void syncAll() {
        // The position in the message counts from 0 for ConfigSync to 20 for PedidoDocumentoSync.
        // The false arguments to the two loaders are passed as they stand.
        Result[] steps = {ConfigSync.sync(), TiposEnderecosSync.sync(), PhoneTypeSync.syncPhoneTypes(),
                CivilStatusSync.syncCivilStatus(), BancoSync.syncBancos(), ProfissaoSync.sync(), TiposDocumentosSync.sync(), CidadeSync.sync(),
                BrandSync.syncBrands(), ProductTypeSync.syncProductTypes(), ProdutoSync.sync(), ClienteSync.sync(),
                PlanoSync.sync(), SaleTypeSync.syncSaleTypes(), FacilitiesSync.syncFacilities(), VendasLoader.fetchVendas(false),
                FormasContatoSync.syncFormasContato(), ComprovanteRendaSync.sync(), DetalhePlanoLoader.fetchDetalhePlano(false),
                PedidoSync.syncPedidos(), PedidoDocumentoSync.getDocumentosPedidos()};
        // Only the first failure is reported, so later failed steps stay unnamed until it passes.
        for (int i = 0; i < steps.length; i++)
            if (!steps[i].isSuccess()) throw new IllegalStateException("sync step " + i + ": " + steps[i].getMessage());
    }
}
