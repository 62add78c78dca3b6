/*
 * Turns each database name the context reports into that database's absolute file path.
 */
package br.newm.inspector;

import android.content.Context;

public class DefaultDatabaseProvider implements DatabaseProvider {
    private Context context;

    DefaultDatabaseProvider(Context pContext) {
        this.context = pContext;
    }

    @Override
    public String[] databasePathList() {
        String[] dbList = context.databaseList();
        for (int i = 0; i < dbList.length; ++i) {
            // Overwrites each name in place, so the same array comes back holding paths.
            dbList[i] = context.getDatabasePath(dbList[i]).getAbsolutePath();
        }

        return dbList;
    }
}
